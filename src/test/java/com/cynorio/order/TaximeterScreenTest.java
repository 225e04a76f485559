/*
 * Runs the taximeter through the app's screens. Most tests use taximeterTab, which logs in, puts
 * the driver at the pickup point, makes an order on a chosen tariff current with status 4, waits
 * for the meter to start and selects the order screen's taximeter tab; the tests then read its
 * views through text and shown. The server answers code 10 with a taximeter state and pushes
 * zones, orders and sessions, and packets the app sends are read back through sent. Other tests
 * open the standalone TaximeterActivity from the main menu through taximeterScreen, or take a
 * client for each outside source and wait for the tariff that source sends.
 */
package com.cynorio.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.db.Order;
import com.cynorio.socket.data.OrderDetailsData;
import com.cynorio.socket.data.TaximeterData;
import com.cynorio.socket.data.TaximeterStatementData;
import com.cynorio.socket.handler.SessionOpenedHandler;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.ui.activity.TaximeterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.type.Value;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.cynorio.order.Trip.app;
import static com.cynorio.order.Trip.sent;
import static com.cynorio.order.Trip.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The taximeter as the driver runs it: on the tariff of the order on route, in the zone and with
 * the state the server sends, paused for the receipt and back after a restart; on its own screen
 * with a tariff the driver picks, among them the one the server adds after an accept; on the tariff
 * an outside source sends for its order.
 */
@RunWith(RobolectricTestRunner.class)
public class TaximeterScreenTest {

    @After
    public void tearDown() {
        OrderPackets.closeScreens();
        Screens.close();
        // The meter is reset after the screens close, so no test leaves it running.
        app().getTaximeter().stopAndReset();
    }

    @Test
    public void anOrderOnRouteRunsTheTaximeterOnItsTariffWithTheStateTheServerHolds() throws Exception {
        TaximeterData state = new TaximeterData();
        state.orderId = 5101;
        state.waitingMinutes = 4;
        // 5000 m with 3000 paid and 600 s with 300 paid, on tariff 1 in no zone.
        state.statements = Arrays.asList(statement(5000, 3000, 600, 300, 1, -1));
        // The answer to code 10 is queued before the order arrives, so it is ready when the app
        // asks for this order's state.
        server().answerNext(10, state);
        OrderActivity activity = taximeterTab(5101, 1);
        // The request under code 10 carries only the order id.
        assertEquals("5101", sent(10).value().toString());
        assertEquals("City", text(activity, R.id.taximeter_textView_tariff));
        // The minimum of 150 and the rate of 20 a km come from tariff 1 as the server sends it.
        assertEquals("150 RUB", text(activity, R.id.taximeter_textView_min_price));
        assertEquals("20 RUB", text(activity, R.id.taximeter_textView_price_per_km));
        // A running meter offers the receipt rather than the start button.
        assertTrue(shown(activity, R.id.taximeter_button_receipt));
        assertFalse(shown(activity, R.id.taximeter_button_start));
        // a time and distance tariff has no idle switch
        assertFalse(shown(activity, R.id.taximeter_button_idle));

        // The 5000 m show as 5.00 km, and the time reads 00:10:0 because 600 s is ten minutes,
        // with the seconds still running.
        Screens.waitUntil(() -> "5.00".equals(text(activity, R.id.taximeter_textView_distance)));
        assertTrue(text(activity, R.id.taximeter_textView_time).startsWith("00:10:0"));
        // The state's waiting minutes are stored on the order.
        assertEquals(4, Order.getOrderById(5101).waitTime);
    }

    @Test
    public void theZoneTheServerReportsSetsThePrices() throws Exception {
        OrderActivity activity = taximeterTab(5102, 1);

        // Zone 1 is pushed under code 42; the zone's name and its own rates replace the tariff's.
        server().push(42, 1);

        Screens.waitUntil(() -> "Centre".equals(text(activity, R.id.taximeter_TextView_zone)));
        assertEquals("30 RUB", text(activity, R.id.taximeter_textView_price_per_km));
        assertEquals("6 RUB", text(activity, R.id.taximeter_textView_price_per_minute));
        // The zone's start charge of 50 is taken over as well.
        assertEquals(50f, app().getTaximeter().getStartCharge(), 0);
    }

    @Test
    public void theReceiptPausesTheTaximeterAndPushesItsStateUntilTheTripContinues() throws Exception {
        // the server counted 4 minutes of waiting for the client
        TaximeterData state = new TaximeterData();
        state.orderId = 5103;
        state.waitingMinutes = 4;
        // Five seconds, all of them paid, on tariff 1.
        state.statements = Arrays.asList(statement(0, 0, 5, 5, 1, -1));
        server().answerNext(10, state);
        OrderActivity activity = taximeterTab(5103, 1);
        // The waiting minutes must be stored before the receipt opens, so that the receipt
        // includes them.
        Screens.waitUntil(() -> Order.getOrderById(5103).waitTime == 4);
        // Cleared so that sent(9) reads the push the receipt causes.
        server().clearReceived();

        activity.findViewById(R.id.taximeter_button_receipt).performClick();
        Screens.waitUntil(() -> Trip.dialog() instanceof AlertDialog && Trip.dialog().isShowing());
        AlertDialog receipt = (AlertDialog) Trip.dialog();
        assertTrue(app().getTaximeter().isPause());
        List<String> lines = Trip.texts(receipt.getWindow().getDecorView());
        // 4 waiting minutes at 4 each make 16, and with the minimum of 150 the total is 166.
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("Tariff: City", "4 x 4", "16 RUB", "166 RUB")));

        // Opening the receipt pushes the meter's state under code 9: the order id, the waiting
        // minutes, and at index 3 the list of statements.
        Value pushed = sent(9).value();
        assertEquals(5103, pushed.asArrayValue().get(0).asIntegerValue().getInt());
        assertEquals(4, pushed.asArrayValue().get(1).asIntegerValue().getInt());
        // one statement, on tariff 1 and in no zone
        Value statement = pushed.asArrayValue().get(3).asArrayValue().get(0);
        // In each statement, index 4 holds the tariff and index 5 the zone.
        assertEquals(1, statement.asArrayValue().get(4).asIntegerValue().getInt());
        assertEquals(-1, statement.asArrayValue().get(5).asIntegerValue().getInt());

        // The negative button closes the receipt and sets the meter running again.
        Trip.press(receipt, DialogInterface.BUTTON_NEGATIVE);
        Screens.waitUntil(() -> !receipt.isShowing());
        assertTrue(app().getTaximeter().isStarted());
    }

    @Test
    public void aRestartedAppBringsBackThePausedTaximeter() throws Exception {
        OrderActivity activity = taximeterTab(5104, 1);
        activity.findViewById(R.id.taximeter_button_receipt).performClick();
        // The pause is written to the preferences; the wait ends once the saved status reads
        // PAUSED.
        Screens.waitUntil(() -> app().getPreferences().getTaximeterState() != null
                && app().getPreferences().getTaximeterState().status == Taximeter.Status.PAUSED);

        // what App does when it starts again
        Taximeter restored = new Taximeter(app(), app().getLocationManager());
        restored.restore();
        // The tariff shows up only after a wait, so restore does not set it at once.
        Screens.waitUntil(() -> restored.getTariff() != null);

        assertTrue(restored.isPause());
        assertEquals("City", restored.getTariff().name);
        // The trip's one statement comes back with the tariff.
        assertEquals(1, restored.getStatements().size());
    }

    @Test
    public void theIdleSwitchOfADistanceOrManualTimeTariffCountsTheWaiting() throws Exception {
        OrderActivity activity = taximeterTab(5105, 3);
        // Tariff 3 is the one named Hourly on the test server.
        assertEquals("Hourly", text(activity, R.id.taximeter_textView_tariff));
        // Unlike tariff 1, this tariff shows the idle switch.
        Screens.waitUntil(() -> shown(activity, R.id.taximeter_button_idle));
        // the meter has run for as long as the fixes below are apart, as on the road
        Screens.waitUntil(() -> app().getTaximeter().getTime() >= 2);
        // standing at the client's door is not paid ...
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        // Two fixes at the same point leave the paid time at 0.
        assertEquals(0, app().getTaximeter().getPaidTime());

        // ... until the driver switches to waiting: then each second between the fixes is paid
        activity.findViewById(R.id.taximeter_button_idle).performClick();
        assertTrue(app().getTaximeter().isIdle());
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        // The two fixes after the switch add 2 to the paid time.
        assertEquals(2, app().getTaximeter().getPaidTime());
    }

    @Test
    public void anOrderFromAnOutsideSourceRunsOnTheTariffItsSourceSends() throws Exception {
        MainActivity main = Trip.logIn();
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        // source, the code of its tariff packet, the name and minimum price the server gives
        Object[][] sources = {{3, 54, "UpUp city", 180}, {2, 59, "RBT city", 190}, {9, 39, "Exchange city", 220},
                {10, 69, "MultiTaxi city", 210}};
        int orderId = 5110;
        for (Object[] source : sources) {
            // A fresh order id for each source, 5111 to 5114, so orders from earlier rounds do not
            // match.
            orderId++;
            OrderDetailsData details = Trip.order(orderId);
            details.source = (Integer) source[0];
            // -1 sends the order with no tariff of its own, so the tariff has to come from the
            // source.
            details.tariff = -1;
            // the server hands over the order taken, and the driver puts the client on board
            Trip.current(details, 2);
            OrderActivity activity = Trip.open(main);
            // Cleared each round so that sent reads this round's request.
            server().clearReceived();
            activity.findViewById(R.id.toolbar_button_take_client).performClick();
            // Taking the client sends the order id under the source's own code.
            assertEquals(String.valueOf(orderId), sent((Integer) source[1]).value().toString());

            // The wait ends only when the meter is running and the screen shows the source's
            // tariff name.
            Screens.waitUntil(() -> app().getTaximeter().isStarted() && shown(activity, R.id.taximeter_textView_tariff)
                    && source[2].equals(text(activity, R.id.taximeter_textView_tariff)));
            assertEquals(source[3] + " RUB", text(activity, R.id.taximeter_textView_min_price));
            // The tariff received is also stored on the order.
            assertEquals(source[2], Order.getOrderById(orderId).tariff.name);
        }
    }

    @Test
    public void aTariffTheServerAddsAfterAnAcceptIsOfferedOnTheTaximeterScreenAndRuns() throws Exception {
        MainActivity main = Trip.logIn();
        // A session is opened so the order list can be shown and accepted.
        openSession();
        // an order taken from the list: the offer screen asks the server for its added tariff
        OrderPackets.standAt(OrderPackets.LAT, OrderPackets.LNG);
        OrderPackets.showTab(main, 1);
        // Code 8 pushes one own order to the list on tab 1.
        server().push(8, Collections.singletonList(OrderPackets.own(5120, "Mira 20", 30)));
        Screens.waitUntil(() -> OrderPackets.row(main, "Mira 20") != null);
        OrderPackets.row(main, "Mira 20").performClick();
        OrderPackets.openOffer().findViewById(R.id.order_button_accept).performClick();
        // Tariff 4 is the one the server adds after the accept.
        Screens.waitUntil(() -> com.cynorio.db.Tariff.getTariff(4) != null);

        TaximeterActivity screen = taximeterScreen(main);
        screen.findViewById(R.id.taximeter_textView_tariff).performClick();
        Screens.waitUntil(() -> Trip.dialog() instanceof AlertDialog && Trip.dialog().isShowing());
        AlertDialog tariffs = (AlertDialog) Trip.dialog();
        // The picker lists City and the added Airport, and the item at index 1 is Airport.
        assertEquals(Arrays.asList("City", "Airport"), Trip.texts(tariffs.getListView()));
        shadowOf(tariffs.getListView()).performItemClick(1);
        Screens.waitUntil(() -> "Airport".equals(text(screen, R.id.taximeter_textView_tariff)));

        // Starting from the standalone screen runs the meter on the picked tariff and swaps in the
        // receipt button.
        screen.findViewById(R.id.taximeter_button_start).performClick();
        Screens.waitUntil(() -> shown(screen, R.id.taximeter_button_receipt));
        assertTrue(app().getTaximeter().isStarted());
        assertEquals("Airport", app().getTaximeter().getTariff().name);
    }

    @Test
    public void startingTheTaximeterWithoutATariffAsksForOne() throws Exception {
        MainActivity main = Trip.logIn();
        // no session, so no car type and no tariff for it
        TaximeterActivity screen = taximeterScreen(main);

        screen.findViewById(R.id.taximeter_button_start).performClick();

        // Without a tariff, start only shows a toast, and the meter is not running.
        Screens.waitUntil(() -> "Choose a tariff".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app().getTaximeter().isRunning());
    }

    // ---- helpers ----

    /** Logs in with an order on route on the tariff and opens its taximeter tab. */
    private static OrderActivity taximeterTab(int orderId, int tariff) throws Exception {
        MainActivity main = Trip.logIn();
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        OrderDetailsData details = Trip.order(orderId);
        details.tariff = tariff;
        // The meter starts on its own once the order is current, so the wait comes before the
        // screen opens.
        Trip.current(details, 4);
        Screens.waitUntil(() -> app().getTaximeter().isStarted());
        OrderActivity activity = Trip.open(main);
        // The tab at TAXIMETER_TAB_INDEX must be the taximeter before it is selected.
        assertEquals("Taximeter", activity.getSupportActionBar().getTabAt(OrderActivity.TAXIMETER_TAB_INDEX).getText());
        activity.getSupportActionBar().setSelectedNavigationItem(OrderActivity.TAXIMETER_TAB_INDEX);
        // The tab's views may not exist yet, so the wait checks in turn that the tariff view is
        // present, shown and not empty.
        Screens.waitUntil(() -> activity.findViewById(R.id.taximeter_textView_tariff) != null
                && shown(activity, R.id.taximeter_textView_tariff)
                && text(activity, R.id.taximeter_textView_tariff).length() > 0);
        return activity;
    }

    /** Opens the taximeter from the main screen's menu. */
    private static TaximeterActivity taximeterScreen(MainActivity main) throws Exception {
        main.findViewById(R.id.toolbar_button_menu).performClick();
        Trip.dialog().findViewById(R.id.sheet_item_taximeter).performClick();
        // Under Robolectric a started activity is not launched, so the intent is read from the
        // shadow and the activity built from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        TaximeterActivity screen = Robolectric.buildActivity(TaximeterActivity.class, intent).setup().get();
        Screens.waitUntil(() -> shown(screen, R.id.taximeter_button_start));
        return screen;
    }

    private static void openSession() throws Exception {
        // Opens a session with car type 1 by pushing code 24, and waits until the preferences
        // record it.
        SessionOpenedHandler.Data session = new SessionOpenedHandler.Data();
        session.date = "2024-01-01 09:00:00";
        session.autoType = 1;
        server().push(24, session);
        Screens.waitUntil(() -> app().getPreferences().isSessionOpened());
    }

    /**
     * Arguments in the order the statement holds them: distance and paid distance in metres, time
     * and paid time in seconds, tariff, and zone (-1 for none).
     */
    private static TaximeterStatementData statement(int distance, int paidDistance, int time, int paidTime,
                                                    int tariff, int zone) {
        TaximeterStatementData s = new TaximeterStatementData();
        s.distance = distance;
        s.paidDistance = paidDistance;
        s.time = time;
        s.paidTime = paidTime;
        s.tariff = tariff;
        s.tariffZone = zone;
        return s;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A view missing from the layout counts as not shown, so waits can poll before a tab is built.
     */
    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }
}
