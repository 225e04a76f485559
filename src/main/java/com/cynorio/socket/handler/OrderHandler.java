/*
 * Turns each incoming order offer into a local order, opens the accept screen, and schedules a
 * once-per-second task for it on a Timer shared by all offers. The acceptTask field holds only the
 * most recently scheduled task, and its counter decides whether the next offer opens the screen.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.CommonOrderData;
import com.cynorio.ui.activity.AcceptOrderActivity;

import java.util.Timer;

public class OrderHandler extends AbstractPacketHandler<CommonOrderData> {

    /**
     * One Timer thread runs all scheduled accept tasks of this handler one after another.
     */
    private final Timer timer = new Timer();
    private AcceptOrderActivity.AcceptOrderActivityRunner acceptTask;

    public OrderHandler(App app) {
        super(app, CommonOrderData.class);
    }

    @Override
    public void handle(CommonOrderData data) {
        Order order = OrderManager.createOrder(app, data, Order.Kind.NONE);

        // The screen opens when no task exists yet or the latest task's counter is 0. While an
        // earlier offer's counter is still running, the new order is created and scheduled but no
        // screen opens.
        if (acceptTask == null || acceptTask.getCounter() == 0) {
            startActivity(order.orderId);
        }

        // The field is replaced by the new task even when no screen was opened; earlier tasks stay
        // scheduled on the timer.
        startTask(order);
        app.getPreferences().setTakeBreak(false);
    }

    private void startActivity(final long orderId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AcceptOrderActivity.start(app, orderId);
            }
        });
    }

    private void startTask(Order order) {
        acceptTask = new AcceptOrderActivity.AcceptOrderActivityRunner(app, order);
        // Runs the task immediately, then every 1000 ms at a fixed rate.
        timer.scheduleAtFixedRate(acceptTask, 0, 1000);
    }

    /**
     * Immutable pair of an order id and a counter value; both are set in the constructor and only
     * read afterwards.
     */
    public static class OrderRejectTickEvent {
        private long orderId;
        private int counter;

        public OrderRejectTickEvent(long orderId, int counter) {
            this.orderId = orderId;
            this.counter = counter;
        }

        public long getOrderId() {
            return orderId;
        }

        public int getCounter() {
            return counter;
        }
    }
}
