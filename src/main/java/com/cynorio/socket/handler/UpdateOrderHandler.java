/*
 * Reuses OrderDetailsHandler's saving of order details and, whenever a saved order comes back,
 * tells the driver the order changed through a NotificationActivity posted on the UI thread.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.data.OrderDetailsData;
import com.cynorio.ui.activity.NotificationActivity;

public class UpdateOrderHandler extends OrderDetailsHandler {

    public UpdateOrderHandler(App app) {
        super(app);
    }

    @Override
    Order saveOrderDetails(OrderDetailsData data) {
        Order order = super.saveOrderDetails(data);
        if (order != null) {
            notifyOrderChanged(order);
        }

        return order;
    }

    private void notifyOrderChanged(Order order) {
        String title = getString(android.R.string.dialog_alert_title);
        // The order address fills the order_changed format, and the title is the platform's
        // generic alert title.
        String message = String.format(getString(R.string.order_changed), order.address);

        runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, message));
    }

}
