/*
 * Robolectric tests that log a driver in through Screens and push order packets by code into the
 * dispatch from StandIns. Each test then waits on Screens.waitUntil until the app reflects the
 * packet in its screens, stored Order rows, preferences or taximeter. OrderPackets builds the
 * packet bodies, so every order here heads to "Airport terminal" for 600. The own-order tests
 * share askForOwnOrder, which drives the menu and confirmation dialog. tearDown resets the screens
 * and the taximeter that the tests change.
 */
package com.cynorio.order;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.db.Order;
import com.cynorio.db.Transfer;
import com.cynorio.socket.data.CancelOrderData;
import com.cynorio.socket.data.CurrentOrderData;
import com.cynorio.socket.data.IllegitimateOrderData;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What the server changes in the driver's orders: the current order (30), a restored (48) and an
 * updated (47) order, an own order the driver asks for (50), a transfer (61) and a cancel (17).
 */
@RunWith(RobolectricTestRunner.class)
public class OrderChangesTest {

    @After
    public void tearDown() {
        // Screens opened through OrderPackets.open are ended first, so their loaders stop watching
        // the tables before later tests run.
        OrderPackets.closeScreens();
        Screens.close();
        // The transfer test starts the taximeter, so it is stopped and reset here rather than left
        // running.
        app().getTaximeter().stopAndReset();
    }

    @Test
    public void theCurrentOrderFromTheServerBecomesTheDriversOrder() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        // Tab 3 is "My orders", the only list on which the current order is expected.
        OrderPackets.showTab(main, 3);
        // Server state 2 in packet 30 is expected to end as PERFORMING below.
        StandIns.dispatch().push(30, OrderPackets.current(21, "Lenina 21", 2));

        Screens.waitUntil(() -> main.findViewById(R.id.toolbar_button_order).isShown());
        // listedAddresses binds every row, including those off screen, so a singleton list means
        // this order is the only row.
        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).equals(Collections.singletonList("Lenina 21")));
        Order order = Order.getOrderById(21);
        assertEquals(Order.Status.PERFORMING, order.status);
        assertEquals(order.getId().longValue(), app().getPreferences().getCurrentOrderId());
        assertEquals("Airport terminal", order.destinations().get(0).address);
    }

    @Test
    public void aRestoredOrderReopensWithANotice() throws Exception {
        Screens.logIn("101", "1111");
        // Packet 48 with server state 3 is expected to store the order as ARRIVED.
        StandIns.dispatch().push(48, OrderPackets.current(22, "Mira 22", 3));

        Intent order = OrderPackets.waitForStart(OrderActivity.class);
        // The order is looked up by its server id, 22, and the intent must carry that stored
        // order's id.
        assertEquals(Order.getOrderById(22).getId().longValue(), order.getLongExtra("extra_order_id", -1));
        assertEquals(Order.Status.ARRIVED, Order.getOrderById(22).status);
        // waitForStart keeps intents it passed over, so the notice is found whether it started
        // before or after the order screen.
        Intent notice = OrderPackets.waitForStart(NotificationActivity.class);
        assertEquals("Order restored: Mira 22", notice.getStringExtra(NotificationActivity.MESSAGE_EXTRA));
    }

    @Test
    public void anUpdatedOrderIsStoredAndTheDriverIsTold() throws Exception {
        Screens.logIn("101", "1111");
        // The order must exist through packet 30 before packet 47 can change its address.
        StandIns.dispatch().push(30, OrderPackets.current(21, "Lenina 21", 2));
        StandIns.dispatch().push(47, OrderPackets.details(21, "Lenina 21, entrance 2", 5));

        Intent notice = OrderPackets.waitForStart(NotificationActivity.class);
        assertEquals("Order changed: Lenina 21, entrance 2", notice.getStringExtra(NotificationActivity.MESSAGE_EXTRA));
        // open registers the screen so that tearDown ends it.
        NotificationActivity shown = OrderPackets.open(NotificationActivity.class, notice);
        assertTrue(Screens.visibleText(shown).contains("Order changed: Lenina 21, entrance 2"));
        assertEquals("Lenina 21, entrance 2", Order.getOrderById(21).address);
    }

    @Test
    public void anOwnOrderConfirmedByTheDriverOpensWhenTheServerAllowsIt() throws Exception {
        askForOwnOrder();
        // Packet 50 goes out with an empty body once the driver confirms.
        assertEquals(0, OrderPackets.sent(50).body.length);

        // the server allows it (0) and hands over the new order
        Intent order = OrderPackets.waitForStart(OrderActivity.class);
        assertEquals(2, order.getIntExtra("extra_tab", -1));
        // The opened order becomes the current order in preferences.
        assertEquals(order.getLongExtra("extra_order_id", -1), app().getPreferences().getCurrentOrderId());
    }

    @Test
    public void anOwnOrderTheServerRefusesIsShownAsNotAllowed() throws Exception {
        IllegitimateOrderData refused = new IllegitimateOrderData();
        refused.result = 1;
        // The refusal is queued before asking, so it answers this test's packet 50.
        StandIns.dispatch().answerNext(50, refused);
        // The reset makes the toast read below belong to this test.
        ShadowToast.reset();
        askForOwnOrder();
        Screens.waitUntil(() -> "This action is not allowed now".equals(ShadowToast.getTextOfLatestToast()));
        // -1 means no current order was set.
        assertEquals(-1, app().getPreferences().getCurrentOrderId());
    }

    @Test
    public void aTransferOrderOnRouteGetsItsTransferAndTheTaximeterRuns() throws Exception {
        Screens.logIn("101", "1111");
        // Clearing earlier packets makes sent(61) match only the one this push causes.
        StandIns.dispatch().clearReceived();
        CurrentOrderData current = OrderPackets.current(24, "Station 24", 4);
        current.orderDetailsData.transfer = true;
        StandIns.dispatch().push(30, current);
        // The transfer request carries the server order id 24.
        assertEquals(24, OrderPackets.sent(61).value().asIntegerValue().getInt());

        // the server's transfer: the order's price to its destination
        Screens.waitUntil(() -> app().getTaximeter().isRunning());
        Transfer transfer = Transfer.getByOrder(Order.getOrderById(24));
        assertEquals("Airport terminal", transfer.name);
        // 600 is the details price, compared with no tolerance.
        assertEquals(600, transfer.price, 0);
    }

    @Test
    public void aCancelledOrderIsNoLongerTheDriversAndTheReasonIsShown() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        StandIns.dispatch().push(30, OrderPackets.current(21, "Lenina 21", 2));
        Screens.waitUntil(() -> main.findViewById(R.id.toolbar_button_order).isShown());

        CancelOrderData cancel = new CancelOrderData();
        cancel.orderId = 21;
        // Reason 1 is expected to show as "Too far".
        cancel.reasonId = 1;
        StandIns.dispatch().push(17, cancel);

        Intent notice = OrderPackets.waitForStart(NotificationActivity.class);
        assertEquals("Too far", notice.getStringExtra(NotificationActivity.MESSAGE_EXTRA));
        assertEquals("Cancel the order", notice.getStringExtra(NotificationActivity.TITLE_EXTRA));
        assertEquals(Order.Status.CANCELED, Order.getOrderById(21).status);
        Screens.waitUntil(() -> !main.findViewById(R.id.toolbar_button_order).isShown());
        // Cancelling clears the current order and stops the taximeter.
        assertEquals(-1, app().getPreferences().getCurrentOrderId());
        assertFalse(app().getTaximeter().isRunning());
    }

    /** Logs in, opens the session and asks for an own order from the menu, as the company allows. */
    private static void askForOwnOrder() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        // The session must be open before the own-order request.
        OrderPackets.sessionOpened();
        // The company's config allows own orders.
        app().getPreferences().setIllegitimateOrderEnabled(true);
        // The preference is set before the menu opens so the own-order item is shown.
        main.findViewById(R.id.toolbar_button_menu).performClick();
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.findViewById(R.id.sheet_item_illegitimate_order).isShown());
        menu.findViewById(R.id.sheet_item_illegitimate_order).performClick();
        // The menu sheet is also the latest dialog, so the wait is for the AlertDialog
        // confirmation.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Packets received so far are dropped so that sent(50) sees only the one this click sends.
        StandIns.dispatch().clearReceived();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }
}
