/*
 * Shows one broadcast-order notification, either as a toast or as the accept-order screen
 * depending on the preference type. It then raises the order's notification count and stamps the
 * time. These fields are the ones BroadcastNotification checks against its limits before the next
 * run.
 */
package com.cynorio.reminder;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.OrderNotification;
import com.cynorio.ui.activity.AcceptOrderActivity;
import com.cynorio.ui.activity.InboundMessageActivity;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.util.Date;
import java.util.Timer;

public class BroadcastNotificationRunner implements Runnable {

    private App app;
    private Order order;

    /**
     * Opens the accept screen and starts a timer that runs the accept-order runner with the
     * lifetime every 1000 ms, beginning immediately.
     */
    private void showNotification(Order order, int lifetime) {
        AcceptOrderActivity.start(app, order.orderId);
        AcceptOrderActivity.AcceptOrderActivityRunner runner = new AcceptOrderActivity.AcceptOrderActivityRunner(app, order, lifetime);
        new Timer().scheduleAtFixedRate(runner, 0, 1000);
    }


    /**
     * Builds text such as "From -> To (price) (time)". The destination part appears only when it
     * is non-empty, and the price only when it is above 0.
     */
    private void showToast(Order order) {
        String routesString = order.address;
        if (order.destinationAddress != null && order.destinationAddress.length() > 0) {
            routesString += " -> ";
            routesString += order.destinationAddress;
        }
        if (order.price > 0) {
            String currency = app.getPreferences().getCurrency();
            routesString += String.format(" (%s)", Format.formatDouble(order.price, currency));
        }
        final String notificationText = String.format("%s (%s)", routesString, TimeUtils.getTimeFormat().format(order.date));
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.makeToast(app, notificationText);
            }
        });
    }


    /**
     * Registers on the event bus so that a FinishEvent unregisters this runner.
     */
    public BroadcastNotificationRunner(App app, Order order) {
        this.app = app;
        this.order = order;
        app.getEventBus().register(this);
    }

    @Override
    public void run() {
        if(app.getPreferences().broadcastOrderNotificationIsActive())
            return;

        OrderNotification orderNot = OrderNotification.getById(order.orderId);
        if(orderNot == null){
            orderNot = new OrderNotification(order.orderId, 0);
            orderNot.save(false);
        }

        // 1 - toast, 2 - accept order screen
        int type = app.getPreferences().getTypeNotificationsForBroadcastOrder();
        if (type == 1) {
            showToast(order);
        } else if (type == 2) {
            showNotification(order, app.getPreferences().getLifetimeNotificationsForBroadcastOrder());
        }

        // The counter row is reloaded by its row id before being incremented, then saved with the
        // new count and date.
        OrderNotification notification =  OrderNotification.load(OrderNotification.class, orderNot.getId());
        notification.countNotifications++;
        notification.lastNotification = new Date();
        notification.save();
    }

    public void onEvent(InboundMessageActivity.FinishEvent event) {
        stop();
    }

    private void stop() {
        app.getEventBus().unregister(this);
    }
}
