/*
 * Walks through accepting orders from the list on the main screen, using OrderPackets helpers and
 * StandIns.dispatch() as the server. listed logs in, opens a session, places the driver at a fixed
 * point, switches to tab 1 and pushes a single order under a given packet code, then waits until
 * its row appears. Each test then taps that row or opens the accept dialog, reads the accept
 * packet the app sent and checks the screens started and the stored Order. tearDown closes the
 * order screens before Screens.close.
 */
package com.cynorio.order;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.db.Order;
import com.cynorio.socket.data.CommonOrderData;
import com.cynorio.socket.packet.AbstractAcceptOrderPacket;
import com.cynorio.ui.activity.AcceptOrderActivity;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.ui.fragment.dialog.AcceptOrderDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Taking an order from the broadcast list: an order of an outside source (UpUp), which the server
 * first acknowledges and then hands over as accepted, an exchange order, and the orders the
 * driver may not take.
 */
@RunWith(RobolectricTestRunner.class)
public class AcceptFromListTest {

    @After
    public void tearDown() {
        OrderPackets.closeScreens();
        Screens.close();
    }

    @Test
    public void anUpUpOrderTakenFromTheListIsAcknowledgedThenHandedOver() throws Exception {
        // The outside-source order is pushed with code 51, and its row is found by address.
        MainActivity main = listed(51, OrderPackets.upUp(2, "Mira 2", 5));
        OrderPackets.row(main, "Mira 2").performClick();
        AcceptOrderActivity offer = OrderPackets.openOffer();
        assertTrue(Screens.visibleText(offer).contains("Close"));
        // Both are cleared so that the packet and the toast seen next come only from the accept
        // tap.
        StandIns.dispatch().clearReceived();
        ShadowToast.reset();
        offer.findViewById(R.id.order_button_accept).performClick();

        // The accept goes out with code 52, carrying order id 2 and a delivery time of -1.
        AbstractAcceptOrderPacket.AcceptData accept = OrderPackets.sent(52)
                .read(AbstractAcceptOrderPacket.AcceptData.class);
        assertEquals(2, accept.orderId);
        assertEquals(-1, accept.deliveryTime);

        // The acknowledgement toast comes first; the order screen and the notice follow.
        Screens.waitUntil(() -> "Your request is accepted".equals(ShadowToast.getTextOfLatestToast()));
        Intent order = OrderPackets.waitForStart(OrderActivity.class);
        // extra_order_id holds the stored row's id, found by looking up server order 2.
        assertEquals(Order.getOrderById(2).getId().longValue(), order.getLongExtra("extra_order_id", -1));
        // The handed-over order is stored with the outside source and as already performing.
        assertEquals(Order.Source.UPUP, Order.getOrderById(2).source);
        assertEquals(Order.Status.PERFORMING, Order.getOrderById(2).status);
        Intent notice = OrderPackets.waitForStart(NotificationActivity.class);
        assertEquals("External order accepted: Mira 2", notice.getStringExtra(NotificationActivity.MESSAGE_EXTRA));
    }

    @Test
    public void anExchangeOrderTakenFromTheListOpensOnTheServersYes() throws Exception {
        // An exchange order is pushed with code 36; its accept must go out with code 37.
        MainActivity main = listed(36, OrderPackets.exchange(4, "Pushkina 4", 30));
        OrderPackets.row(main, "Pushkina 4").performClick();
        AcceptOrderActivity offer = OrderPackets.openOffer();
        StandIns.dispatch().clearReceived();
        offer.findViewById(R.id.order_button_accept).performClick();

        assertEquals(4, OrderPackets.sent(37).read(AbstractAcceptOrderPacket.AcceptData.class).orderId);
        Intent order = OrderPackets.waitForStart(OrderActivity.class);
        assertEquals(Order.getOrderById(4).getId().longValue(), order.getLongExtra("extra_order_id", -1));
        // The exchange order is stored as ACCEPTED and RESERVED rather than performing.
        assertEquals(Order.Status.ACCEPTED, Order.getOrderById(4).status);
        assertEquals(Order.Kind.RESERVED, Order.getOrderById(4).kind);
    }

    /** An order the server marks as not acceptable, or any new one while the driver is busy. */
    @Test
    public void ordersTheDriverMayNotTakeAreRefusedOnTap() throws Exception {
        CommonOrderData closed = OrderPackets.own(1, "Lenina 1", 30);
        // acceptable set to false makes a tap show a toast instead of opening the offer.
        closed.acceptable = false;
        MainActivity main = listed(8, closed);
        ShadowToast.reset();
        OrderPackets.row(main, "Lenina 1").performClick();
        Screens.waitUntil(() -> "You can not accept orders now".equals(ShadowToast.getTextOfLatestToast()));

        // Packet 30 gives the driver a current order, which makes him busy.
        StandIns.dispatch().push(30, OrderPackets.current(9, "Busy 9", 2));
        StandIns.dispatch().push(8, Collections.singletonList(OrderPackets.own(2, "Mira 2", 40)));
        // The second list push is shown before its row is tapped.
        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).contains("Mira 2"));
        OrderPackets.row(main, "Mira 2").performClick();
        Screens.waitUntil(() -> "You can not reserve this order".equals(ShadowToast.getTextOfLatestToast()));
        Intent next;
        // Drains every intent started so far; none may be the offer screen.
        while ((next = OrderPackets.nextStarted()) != null) {
            assertTrue(!next.getComponent().getClassName().equals(AcceptOrderActivity.class.getName()));
        }
    }

    /** AcceptOrderDialogFragment builds its accept packet as the offer screen does. */
    @Test
    public void theAcceptDialogSendsTheAccept() throws Exception {
        MainActivity main = listed(8, OrderPackets.own(1, "Lenina 1", 30));
        // The dialog is shown for the stored id of order 1, not the server id.
        AcceptOrderDialogFragment.show(Order.getOrderById(1).getId(), main);
        // The negative button reads "Cancel" once the order has loaded into the dialog.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Cancel".contentEquals(((AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(DialogInterface.BUTTON_NEGATIVE).getText()));
        // Cleared so that sent(11) reads only the packet from the positive button.
        StandIns.dispatch().clearReceived();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The dialog sends code 11 with order id 1 and a delivery time of -1.
        AbstractAcceptOrderPacket.AcceptData accept = OrderPackets.sent(11)
                .read(AbstractAcceptOrderPacket.AcceptData.class);
        assertEquals(1, accept.orderId);
        assertEquals(-1, accept.deliveryTime);
    }

    /** Logs in and waits until the order the server offers with this code is on the "City" list. */
    private static MainActivity listed(int code, Object order) throws Exception {
        // Driver 101 logs in, the session opens and the driver is placed at the fixed point before
        // the list tab is shown.
        MainActivity main = Screens.logIn("101", "1111");
        OrderPackets.sessionOpened();
        OrderPackets.standAt(OrderPackets.LAT, OrderPackets.LNG);
        OrderPackets.showTab(main, 1);
        StandIns.dispatch().push(code, Collections.singletonList(order));
        // Waits until exactly one address is listed and a row view for it exists, so callers can
        // tap it at once.
        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).size() == 1
                && OrderPackets.row(main, OrderPackets.listedAddresses(main).get(0)) != null);
        return main;
    }
}
