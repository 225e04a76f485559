/*
 * Checks broadcast orders as they reach the main screen from the dispatch server's pushes. Each
 * source has its own push code, and its own code to withdraw an order. Code 29 with no body
 * removes whatever orders are left. Most tests log in, open the session, select tab 1 and push
 * orders, then wait on the listed addresses, because pushes are handled asynchronously. Other
 * tests check the toast and vibration that announce a single new order, the limits on repeated
 * announcements, and the full-screen offer chosen in the preferences.
 */
package com.cynorio.order;

import android.content.Context;
import android.os.Vibrator;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.db.Order;
import com.cynorio.preferences.Preferences;
import com.cynorio.socket.data.CommonOrderData;
import com.cynorio.ui.activity.AcceptOrderActivity;
import com.cynorio.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Broadcast orders as the driver meets them on the main screen: the orders of every source the
 * server offers, their sort, the notice and sound of a new order, and their removal by the server.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastOrdersTest {

    /**
     * Runs after every test and closes the order screens and the main screens.
     */
    @After
    public void tearDown() {
        OrderPackets.closeScreens();
        Screens.close();
    }

    @Test
    public void ordersOfEverySourceAreListedInTheirTabByTime() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        // The list shows orders only while the session is open, as
        // theListIsEmptyWhileTheSessionIsClosed shows, so the session is opened before any push.
        OrderPackets.sessionOpened();
        OrderPackets.showTab(main, 1);

        // Each source has its own code: 8 for own orders, 51 for upUp, 56 for rbt, 36 for exchange
        // and 65 for multiTaxi.
        StandIns.dispatch().push(8, Collections.singletonList(OrderPackets.own(1, "Lenina 1", 50)));
        StandIns.dispatch().push(51, Collections.singletonList(OrderPackets.upUp(2, "Mira 2", 10)));
        StandIns.dispatch().push(56, Collections.singletonList(OrderPackets.rbt(3, "Gorkogo 3", 40)));
        StandIns.dispatch().push(36, Collections.singletonList(OrderPackets.exchange(4, "Pushkina 4", 20)));
        StandIns.dispatch().push(65, Collections.singletonList(OrderPackets.multiTaxi(5, "Sadovaya 5", 30)));

        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).size() == 5);
        // Sorted by the last builder argument in ascending order: Mira 2 (10), Pushkina 4 (20),
        // Sadovaya 5 (30), Gorkogo 3 (40), Lenina 1 (50), whatever the push order was.
        assertEquals(Arrays.asList("Mira 2", "Pushkina 4", "Sadovaya 5", "Gorkogo 3", "Lenina 1"),
                OrderPackets.listedAddresses(main));
        assertTrue(Screens.visibleText(main).contains("500 RUB"));
        assertEquals(Order.Source.UPUP, Order.getOrderById(2).source);
        assertEquals(Order.Source.RBT, Order.getOrderById(3).source);
        assertEquals(Order.Source.EXCHANGE, Order.getOrderById(4).source);
        assertEquals(Order.Source.MULTI_TAXI, Order.getOrderById(5).source);
        // An order pushed under code 8 is stored with source unchanged and with kind BROADCAST.
        assertEquals(Order.Kind.BROADCAST, Order.getOrderById(1).kind);
    }

    @Test
    public void anOrderWithoutADestinationShowsNone() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        OrderPackets.sessionOpened();
        OrderPackets.showTab(main, 1);
        CommonOrderData order = OrderPackets.own(1, "Lenina 1", 50);
        order.destinationAddress = null;
        StandIns.dispatch().push(8, Collections.singletonList(order));

        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).size() == 1);
        // A null destination from the server is stored as an empty string, so the row never prints
        // "null".
        assertEquals("", Order.getOrderById(1).destinationAddress);
        assertFalse(Screens.visibleText(main).contains("null"));
    }

    @Test
    public void theServerWithdrawsOrdersByTheirSourcesCodeAndCleansTheRest() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        OrderPackets.sessionOpened();
        OrderPackets.showTab(main, 1);
        StandIns.dispatch().push(8, Arrays.asList(OrderPackets.own(1, "Lenina 1", 10),
                OrderPackets.own(6, "Lenina 6", 60)));
        StandIns.dispatch().push(51, Collections.singletonList(OrderPackets.upUp(2, "Mira 2", 20)));
        StandIns.dispatch().push(56, Collections.singletonList(OrderPackets.rbt(3, "Gorkogo 3", 30)));
        StandIns.dispatch().push(36, Collections.singletonList(OrderPackets.exchange(4, "Pushkina 4", 40)));
        StandIns.dispatch().push(65, Collections.singletonList(OrderPackets.multiTaxi(5, "Sadovaya 5", 50)));
        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).size() == 6);

        // Each withdrawal code matches its source, and the body is the order id: 12 for own, 55
        // for upUp, 60 for rbt, 38 for exchange, 68 for multiTaxi.
        StandIns.dispatch().push(12, 1);
        StandIns.dispatch().push(55, 2);
        StandIns.dispatch().push(60, 3);
        StandIns.dispatch().push(38, 4);
        StandIns.dispatch().push(68, 5);
        // Order 6 was never withdrawn, so it is the only one left.
        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).equals(Collections.singletonList("Lenina 6")));

        // Code 29 with no body clears every remaining broadcast order.
        StandIns.dispatch().push(29, null);
        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).isEmpty());
        // The orders are gone from the database as well as from the list.
        assertTrue(Order.getBroadcastOrdersQuery().execute().isEmpty());
    }

    /** While the session is closed the list stays empty, also when the main screen starts again. */
    @Test
    public void theListIsEmptyWhileTheSessionIsClosed() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        OrderPackets.showTab(main, 1);
        StandIns.dispatch().push(8, Collections.singletonList(OrderPackets.own(1, "Lenina 1", 10)));
        // Order 1 is stored, but the session was never opened in this test.
        Screens.waitUntil(() -> Order.getOrderById(1) != null);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        Screens.waitUntil(() -> true);
        // Restarting the screen does not show the stored order while the session is closed.
        assertTrue(OrderPackets.listedAddresses(main).isEmpty());

        OrderPackets.sessionOpened();
        // Opening the session shows the order that was stored earlier.
        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).equals(Collections.singletonList("Lenina 1")));
    }

    /** A withdrawal reaches only orders still on offer, not one the driver already holds. */
    @Test
    public void aWithdrawalLeavesTheDriversOwnOrder() throws Exception {
        Screens.logIn("101", "1111");
        // Code 30 gives the driver order 21 as the current order in state 2, and a withdrawal of
        // id 21 follows.
        StandIns.dispatch().push(30, OrderPackets.current(21, "Lenina 21", 2));
        StandIns.dispatch().push(12, 21);
        // This later push is a marker: once order 1 is stored, the earlier withdrawal has been
        // handled too.
        StandIns.dispatch().push(8, Collections.singletonList(OrderPackets.own(1, "Lenina 1", 10)));
        Screens.waitUntil(() -> Order.getOrderById(1) != null);

        // The driver's own order keeps its PERFORMING status despite the withdrawal.
        assertEquals(Order.Status.PERFORMING, Order.getOrderById(21).status);
    }

    @Test
    public void sortingByDistancePutsTheNearestOrderFirst() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        OrderPackets.sessionOpened();
        OrderPackets.standAt(OrderPackets.LAT, OrderPackets.LNG);
        OrderPackets.showTab(main, 1);
        // The orders are moved north by 0.05, 0.001 and 0.02 degrees, while their times run 10, 20
        // and 30.
        List<Object> orders = Arrays.asList(at(OrderPackets.own(1, "Far 1", 10), 0.05),
                at(OrderPackets.own(2, "Near 2", 20), 0.001), at(OrderPackets.own(3, "Middle 3", 30), 0.02));
        StandIns.dispatch().push(8, orders);
        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).size() == 3);
        // The default sort is by time, so the list reads Far, Near, Middle.
        assertEquals(Arrays.asList("Far 1", "Near 2", "Middle 3"), OrderPackets.listedAddresses(main));

        main.findViewById(R.id.orders_header_textView_sort).performClick();
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        assertEquals(main.getString(R.string.sort_by_time), choices.getAdapter().getItem(0).toString());
        // Item 0 is sort by time, so this picks the next choice, which the last wait shows to be
        // distance; it is confirmed with the positive button.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // By distance the order becomes 0.001, 0.02, 0.05, that is Near, Middle, Far.
        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).equals(Arrays.asList("Near 2", "Middle 3", "Far 1")));
    }

    @Test
    public void aNewOrderIsAnnouncedWithItsRouteAndASignal() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        ShadowToast.reset();

        StandIns.dispatch().push(8, Collections.singletonList(OrderPackets.own(1, "Lenina 1", 10)));

        Screens.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        String notice = ShadowToast.getTextOfLatestToast();
        // The toast reads "address -> destination (price) (" and then more text, which is why only
        // its start is checked.
        assertTrue(notice, notice.startsWith("Lenina 1 -> Airport terminal (600 RUB) ("));
        // The broadcast sound's vibration, looping until it stops a second later; it comes after
        // the notice.
        Screens.waitUntil(() -> shadowOf(vibrator).getPattern() != null);
        // A repeat index of 0 replays the pattern from its first element.
        assertEquals(0, shadowOf(vibrator).getRepeat());
    }

    /**
     * Only an order that comes alone is announced, and each order only as often as the settings
     * allow (once by default).
     */
    @Test
    public void batchesAndRepeatsAreNotAnnouncedAgain() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        OrderPackets.sessionOpened();
        OrderPackets.showTab(main, 1);
        StandIns.dispatch().push(8, Collections.singletonList(OrderPackets.own(1, "Lenina 1", 10)));
        // Waits for the first announcement, then resets the toasts so that any later toast would
        // show up as non-null.
        Screens.waitUntil(() -> "Lenina 1".equals(firstWord(ShadowToast.getTextOfLatestToast())));
        ShadowToast.reset();

        // The same order 1 again; it was already announced, which uses up the default single
        // announcement.
        StandIns.dispatch().push(8, Collections.singletonList(OrderPackets.own(1, "Lenina 1", 10)));
        // Two orders in one push make a batch, which is never announced.
        StandIns.dispatch().push(8, Arrays.asList(OrderPackets.own(2, "Mira 2", 20), OrderPackets.own(3, "Gorkogo 3", 30)));
        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).size() == 3);
        // Gives a late toast time to appear before the check that none did.
        Thread.sleep(200);
        Screens.waitUntil(() -> true);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * With full-screen notices chosen in the settings, a new order opens its offer screen instead
     * of the short notice; the screen closes itself after the notice's lifetime (5 s by default).
     */
    @Test
    public void aFullScreenNoticeOpensTheOfferForItsLifetime() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        ((com.cynorio.App) RuntimeEnvironment.getApplication()).getPreferences().getSharedPreferences().edit()
                .putString(Preferences.PREF_TYPE_NOTIFICATIONS_FOR_BROADCAST_ORDER, main.getString(R.string.notification_activity))
                .commit();
        StandIns.dispatch().push(8, Collections.singletonList(OrderPackets.own(1, "Lenina 1", 10)));

        AcceptOrderActivity offer = OrderPackets.openOffer();
        assertTrue(Screens.visibleText(offer).contains("Lenina 1"));
        TextView close = offer.findViewById(R.id.order_button_reject);
        // The close button counts down as "Close(n)"; any n from 1 to 4 shows that the 5 s
        // lifetime is running.
        Screens.waitUntil(() -> close.getText().toString().matches("Close\\([1-4]\\)"));
        Screens.waitUntil(offer::isFinishing);
        // The full-screen offer replaces the toast, so no toast was shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private static String firstWord(String text) {
        // Returns the text before " ->", so "Lenina 1 -> Airport…" gives "Lenina 1". A null toast
        // gives null, which keeps the wait false. Text without " ->" makes substring(0, -1) throw.
        return text == null ? null : text.substring(0, text.indexOf(" ->"));
    }

    private static Object at(com.cynorio.socket.data.CommonOrderData order, double north) {
        // Sets the latitude on the same object and returns it as Object, so it fits the
        // List<Object> that push takes.
        order.lat = OrderPackets.LAT + north;
        return order;
    }
}
