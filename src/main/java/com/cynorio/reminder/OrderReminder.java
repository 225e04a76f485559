/*
 * Polls every 10 seconds, starting 30 seconds after authentication. On each poll it reminds about
 * at most one reserved order that can start, and triggers at most one broadcast notification per
 * order tab. notifiedOrders stops an order from being reminded twice until the connection state
 * changes, which also stops the polling until the next authentication.
 */
package com.cynorio.reminder;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.OrderTab;
import com.cynorio.order.OrderHelper;
import com.cynorio.socket.SocketEvents;
import com.cynorio.ui.activity.OrderReminderActivity;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class OrderReminder {

    private static final String TAG = "OrderReminder";

    private App app;
    private Timer timer;
    private OrderRemindCheckTask orderRemindCheckTask;

    final Set<Order> notifiedOrders = new HashSet<>();

    private class OrderRemindCheckTask extends TimerTask {
        @Override
        public void run() {
            orderRemindCheck();
        }
    }

    public OrderReminder(App app) {
        this.app = app;
        app.getEventBus().register(this);
        timer = new Timer();
    }

    public void onEvent(SocketEvents.AuthEvent event) {
        scheduleOrderRemind();
    }

    /**
     * Any earlier task is cancelled first, so repeated auth events never leave two polling tasks
     * running.
     */
    public void scheduleOrderRemind() {
        cancelOrderRemind();
        orderRemindCheckTask = new OrderRemindCheckTask();
        timer.schedule(orderRemindCheckTask, TimeUtils.secondsToMilliseconds(30), TimeUtils.secondsToMilliseconds(10));
    }

    public void cancelOrderRemind() {
        if (orderRemindCheckTask != null) {
            orderRemindCheckTask.cancel();
        }
    }

    /**
     * Clearing the set lets every reserved order be reminded again after the next authentication.
     */
    public void onEvent(SocketEvents.ConnectionStateEvent event) {
        notifiedOrders.clear();
        cancelOrderRemind();
    }

    /**
     * Runs on the Timer thread and posts the UI work to the main thread. It returns early while an
     * order is current or the session is closed. The break statements limit each poll to one
     * reminder and one notification per tab.
     */
    public void orderRemindCheck() {
        if (app.getPreferences().getCurrentOrderId() > 0 || !app.getPreferences().isSessionOpened()) {
            return;
        }
        List<Order> orderList = Order.getReservedOrdersQuery().execute();
        for (Order order : orderList) {
            if (OrderHelper.canStartPerforming(order) && !notifiedOrders.contains(order)) {
                startRemind(order);
                notifiedOrders.add(order);
                break;
            }
        }

        List<OrderTab> tabs = OrderTab.selectAll().execute();
        for (OrderTab tab : tabs) {
            List<Order> orders = Order.getOrdersByTabQuery(tab.tabId).execute();
            for (Order order : orders) {
                BroadcastNotification notification = new BroadcastNotification(app, order);
                if (notification.canRunNotification()) {
                    Utils.runOnUiThread(new BroadcastNotificationRunner(app, order));
                    break;
                }
            }
        }
    }

    private void startRemind(Order order) {
        Utils.runOnUiThread(new OrderReminderActivity.OrderRemindActivityRunner(app, order));
    }
}
