/*
 * Records a bank card payment state change on the matching local order. For states 2 and 3 it
 * shows a notification dialog on the main thread.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.data.BankCardPaymentStateData;
import com.cynorio.ui.activity.NotificationActivity;

public class BankCardPaymentStateHandler extends AbstractPacketHandler<BankCardPaymentStateData> {

    public BankCardPaymentStateHandler(App app) {
        super(app, BankCardPaymentStateData.class);
    }

    @Override
    public void handle(BankCardPaymentStateData packet) {
        int id = packet.orderId;
        byte state = packet.state;

        Order order = Order.getOrderById(id);

        // The dialog below is shown even when no local order matches the id.
        if(order != null) {
            order.bankCardPaymentState = Order.BankCardPaymentState.get(state);
            order.save();
        }

        // Any other state value only updates the stored order.
        switch (state) {
            case 2:
                notifyPaymentProcessed();
                break;
            case 3:
                notifyPaymentFailed();
                break;
        }
    }

    private void notifyPaymentFailed(){
        String title = getString(android.R.string.dialog_alert_title);
        String msg = getString(R.string.failed_bank_card_payment);

        runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, msg));
    }

    private void notifyPaymentProcessed(){
        String title = getString(R.string.order_paid);
        String msg = getString(R.string.success_bank_card_payment);

        // Unlike the failure dialog, this one passes an extra argument of 1 to the runner.
        runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, msg, 1));
    }

}
