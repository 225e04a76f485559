/*
 * Applies the server's result for an order acceptance request to the local order. Result 1 goes to
 * handleOkResult, which clears the break flag, updates and saves the order, opens OrderActivity,
 * and shows a notification if the order was being auto-accepted. Result 2 goes to
 * handleFailResult. Either way accept is called on the accept manager afterwards.
 */
package com.cynorio.socket.handler;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.preferences.Preferences;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.utils.Utils;

public class AcceptOrderDelegate {

    private App app;

    public AcceptOrderDelegate(App app) {
        this.app = app;
    }

    /**
     * Returns null for result 2, for unknown codes, and when a confirmed order is not found
     * locally.
     */
    public Order handle(int orderId, int result) {
        Order order = null;

        switch (result) {
            case 1:
                order = handleOkResult(orderId);
                break;
            case 2:
                handleFailResult(orderId);
                break;
        }

        // start orders accept manager
        app.getOrderAcceptManager().accept();

        return order;
    }

    Order handleOkResult(int orderId) {
        Preferences preferences = app.getPreferences();
        // The break flag is cleared before the lookup, so it is cleared even when the order turns
        // out to be missing.
        preferences.setTakeBreak(false);

        Order order = Order.getOrderById(orderId);

        if (order == null) {
            // If the server confirms an order the device does not hold, the client reconnects
            // instead of opening anything.
            app.getClient().reconn();
            return null;
        }

        // Captured before updateOrderStatusAndKind runs, because that call may replace the status
        // the check depends on.
        boolean notify = order.status == Order.Status.AUTO_ACCEPTING;
        OrderManager.updateOrderStatusAndKind(app, order);
        order.save();
        startOrderActivity(order);
        if (notify) {
            notifyAccepted(order);
        }

        return order;
    }

    private void handleFailResult(int orderId) {
        Order order = Order.getOrderById(orderId);

        if(order == null) {
            return;
        }

        // A failed auto-accept quietly returns the order to NEW; only a failed manual attempt
        // shows the toast.
        if(order.status == Order.Status.AUTO_ACCEPTING) {
            order.status = Order.Status.NEW;
            order.save();
        } else {
            Utils.makeToast(app, app.getString(R.string.not_allowed_accept_order));
        }
    }

    private void startOrderActivity(final Order order) {
        // Uses Utils.runOnUiThread because this delegate does not extend AbstractPacketHandler and
        // lacks its helper.
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(app, OrderActivity.class);
                intent.putExtra("extra_order_id", order.getId());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
            }
        });
    }

    private void notifyAccepted(Order order) {
        String title = app.getString(android.R.string.dialog_alert_title);
        String text = String.format(app.getString(R.string.order_auto_accepted), order.address);

        Utils.runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, text));
    }

}
