/*
 * Stores an order state change from the server through OrderManager.updateStatus, then reacts to
 * three states. Completion reconnects or runs the reminder check, on-route starts the taximeter,
 * and start-performing opens the order screen. Any other state only updates the stored status.
 */
package com.cynorio.socket.handler;

import android.content.Context;
import android.content.Intent;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.OrderStateData;
import com.cynorio.socket.packet.OrderDetailsPacket;
import com.cynorio.socket.packet.OrderStatePacket;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.ui.activity.OrderActivity;

public class OrderStateHandler extends AbstractPacketHandler<OrderStateData> {

    private static final String TAG = "OrderStateHandler";

    public OrderStateHandler(App app) {
        super(app, OrderStateData.class);
    }

    @Override
    public void handle(OrderStateData data) {
        int orderId = data.orderId;
        byte state = data.state;

        // updateStatus may return null; only the START_PERFORMING branch checks the order for
        // null.
        Order order = OrderManager.updateStatus(app, orderId, state);

        switch (state) {
            case OrderStatePacket.STATE_DONE:
                // After completion, a negative stored version makes the client reconnect;
                // otherwise only the order reminder check runs.
                if (app.getPreferences().getVersion() < 0) {
                    app.getClient().reconn();
                }
                else {
                    app.getOrderReminder().orderRemindCheck();
                }
                break;
            case OrderStatePacket.STATE_ON_ROUTE:
                TaximeterHelper.startTaximeter(app, order);
                break;
            case OrderStatePacket.STATE_START_PERFORMING:
                if(order != null) {
                    // An order with no stored destinations asks the server for its details, but
                    // the order screen opens right away without waiting for the reply.
                    if(order.destinations().size() == 0) {
                        app.getClient().send(new OrderDetailsPacket(orderId));
                    }
                    startOrderActivity(app, order);
                }
                break;
        }
    }

    private void startOrderActivity(final Context context, final Order order) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, OrderActivity.class);
                intent.putExtra("extra_order_id", order.getId());
                // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in is the
                // application, not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }
}
