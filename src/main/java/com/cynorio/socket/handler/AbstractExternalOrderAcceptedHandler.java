/*
 * Turns a CurrentOrderData packet that reports an accepted order into a stored Order and brings it
 * to the driver's attention. handle builds the order through OrderManager, lets it set status and
 * kind, stamps the source that a subclass supplies, and saves it. It then posts an OrderActivity
 * launch and a notification dialog to the main thread.
 */
package com.cynorio.socket.handler;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.CurrentOrderData;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;

public abstract class AbstractExternalOrderAcceptedHandler extends AbstractPacketHandler<CurrentOrderData> {

    public AbstractExternalOrderAcceptedHandler(App app) {
        super(app, CurrentOrderData.class);
    }

    @Override
    public void handle(CurrentOrderData data) {
        Order order = OrderManager.createOrder(app, data);
        // The source is assigned after updateOrderStatusAndKind and before save, so the saved row
        // carries the subclass's source.
        OrderManager.updateOrderStatusAndKind(app, order);
        order.source = getOrderSource();
        order.save();
        startOrderActivity(order);
        notifyAccepted(order);
    }

    public abstract Order.Source getOrderSource();

    private void startOrderActivity(final Order order) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(app, OrderActivity.class);
                intent.putExtra("extra_order_id", order.getId());
                // NEW_TASK is required here because the activity is started from the application
                // context rather than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
            }
        });
    }

    private void notifyAccepted(Order order) {
        String title = getString(android.R.string.dialog_alert_title);
        // The order's address is the argument substituted into the format string.
        String text = String.format(getString(R.string.upup_order_accepted), order.address);

        runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, text));
    }

}
