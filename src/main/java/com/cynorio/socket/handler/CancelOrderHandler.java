package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.RejectReason;
import com.cynorio.socket.data.CancelOrderData;
import com.cynorio.ui.activity.NotificationActivity;

/**
 * An order was cancelled, by the dispatcher or as the answer to the driver's CancelOrderPacket.
 * The order is marked CANCELED, which closes its screens; if it was the current order, the current
 * order is cleared and the taximeter stopped. The driver is told the reason when it is a known one,
 * otherwise the address.
 */
public class CancelOrderHandler extends AbstractPacketHandler<CancelOrderData> {

    public CancelOrderHandler(App app) {
        super(app, CancelOrderData.class);
    }

    @Override
    public void handle(CancelOrderData data) {
        Order order = Order.getOrderById(data.orderId);

        // Orders the driver rejected on the offer screen are already deleted locally.
        if (order == null) {
            return;
        }

        // The current order is cleared first, stored as -1, so nothing keeps pointing at a
        // cancelled order.
        if (order.getId() == app.getPreferences().getCurrentOrderId()) {
            app.getPreferences().setCurrentOrderId(-1L);

            // The taximeter is stopped only when running, and reset so the next order starts from
            // zero.
            if (app.getTaximeter().isRunning()) {
                app.getTaximeter().stopAndReset();
            }
        }

        order.status = Order.Status.CANCELED;
        // Kind NONE takes it out of the broadcast and reserved lists.
        order.kind = Order.Kind.NONE;
        order.save();

        // A reason id with no local row gives null, and the notice then shows the address instead.
        notifyCanceled(order, RejectReason.getByReasonId(data.reasonId));
    }

    private void notifyCanceled(Order order, RejectReason reason) {
        String title = getString(R.string.order_canceling);
        String text = reason != null ? reason.reasonText : order.address;

        // Posted to the UI thread because the notice opens a screen.
        runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, text));
    }
}
