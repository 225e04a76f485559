/*
 * Handles the server's answer to accepting an external order. It shows a toast for result 1 or 2,
 * deletes the local order with that id if one exists, then calls accept on the order accept
 * manager.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.data.AcceptOrderData;
import com.cynorio.utils.Utils;

public class AcceptExternalOrderHandler extends AbstractPacketHandler<AcceptOrderData> {

    public AcceptExternalOrderHandler(App app) {
        super(app, AcceptOrderData.class);
    }

    @Override
    public void handle(AcceptOrderData packet) {
        // Other result codes show no toast but still reach the deletion and the accept call below.
        switch (packet.result) {
            case 1:
                Utils.makeToast(app, getString(R.string.your_application_accepted));
                break;
            case 2:
                Utils.makeToast(app, getString(R.string.not_allowed_accept_order));
                break;
        }

        Order order = Order.getOrderById(packet.orderId);

        if(order != null) {
            order.delete();
        }

        // start orders accept manager
        app.getOrderAcceptManager().accept();
    }

}
