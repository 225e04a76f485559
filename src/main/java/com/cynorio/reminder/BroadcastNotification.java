/*
 * Decides whether a broadcast-order notification may be shown for one order. It checks
 * preferences, a per-order counter row and the time since the most recent notification of any
 * order.
 */
package com.cynorio.reminder;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.OrderNotification;

import java.util.Date;

public class BroadcastNotification {
    private App app;
    private Order order;

    public BroadcastNotification(App app, Order order) {
        this.app = app;
        this.order = order;
    }

    /**
     * Returns false if a notification is already active, or if the current order exists but is not
     * on route. Any exception also yields false. A counter row with count 0 is created when the
     * order has none.
     */
    public boolean canRunNotification() {
        boolean canNotify = false;

        try {
            if(app.getPreferences().broadcastOrderNotificationIsActive())
                return false;

            int maxNotifications = app.getPreferences().getMaxNotificationsForBroadcastOrder();
            int minIntervalNotification = app.getPreferences().getPauseNotificationsForBroadcastOrder();

            OrderNotification orderNot = OrderNotification.getById(order.orderId);
            if(orderNot == null){
                orderNot = new OrderNotification(order.orderId, 0);
                orderNot.save(false);
            }

            int interval = 0;
            OrderNotification lastNotification = OrderNotification.getLastNotification();
            if(lastNotification != null){
                Date lastDate = lastNotification.lastNotification != null ? lastNotification.lastNotification : new Date();
                // Interval is in seconds. A last record without a date uses now, which gives 0,
                // and 0 always passes the pause check.
                interval = (int)((new Date().getTime() - lastDate.getTime())/1000);
            }

            if(app.getPreferences().getCurrentOrderId() > 0){
                Order currentOrder = Order.get(app.getPreferences().getCurrentOrderId());
                if(!currentOrder.isOnRouteState())
                    return false;
            }

            boolean checkMaxCount = (orderNot.countNotifications < maxNotifications);
            // Example: with a pause of 60 and the last notification 45 s ago, the check fails. At
            // 60 s or more it passes, provided the count is below the maximum.
            boolean checkIfInterval = (interval == 0 || minIntervalNotification == 0 || interval >= minIntervalNotification);

            if(checkMaxCount && checkIfInterval)
                canNotify = true;

        }catch(Exception e){
            canNotify = false;
        }

        return canNotify;
    }
}
