package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.CurrentOrderData;
import com.cynorio.taximeter.TaximeterHelper;

/**
 * The order the driver is performing, as the server knows it (sent after login). It becomes the
 * current order; when it is on route and no taximeter was restored for it, the taximeter is
 * started. An empty packet means there is no current order.
 */
public class CurrentOrderHandler extends AbstractPacketHandler<CurrentOrderData> {

    /**
     * The order stored by the last packet, null when there was none.
     */
    Order order;

    public CurrentOrderHandler(App app) {
        super(app, CurrentOrderData.class);
    }

    @Override
    public void handle(CurrentOrderData data) {
        // This is reset first, so an empty packet leaves no order from an earlier login.
        order = null;

        if (data == null) {
            return;
        }

        // The order is created and stored before its status is checked below.
        order = OrderManager.createCurrentOrder(app, data);

        // As on the ON_ROUTE state change; a taximeter restored for this order keeps running.
        if (order.status == Order.Status.ON_ROUTE && !app.getTaximeter().isRunning()) {
            TaximeterHelper.startTaximeter(app, order);
        }
    }
}
