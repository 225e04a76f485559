/*
 * Extends current-order handling: after the parent processes the data, the resulting order is
 * reopened in OrderActivity and the driver gets a notification naming its address.
 */
package com.cynorio.socket.handler;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.data.CurrentOrderData;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;

public class RestoreOrderHandler extends CurrentOrderHandler {

    public RestoreOrderHandler(App app) {
        super(app);
    }

    @Override
    public void handle(CurrentOrderData data) {
        super.handle(data);

        // order is the field left by CurrentOrderHandler.handle; when it is null nothing is opened
        // or announced.
        if (order != null) {
            startOrderActivity(order);
            notifyOrderRestored(order);
        }
    }

    private void startOrderActivity(final Order order) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(app, OrderActivity.class);
                intent.putExtra("extra_order_id", order.getId());
                // Starting an activity from the application context rather than from an activity
                // requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
            }
        });
    }

    private void notifyOrderRestored(Order order) {
        String title = getString(android.R.string.dialog_alert_title);
        // The order address fills the order_restored format, and the title is the platform's
        // generic alert title.
        String message = String.format(getString(R.string.order_restored), order.address);

        runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, message));
    }

}
