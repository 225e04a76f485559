/*
 * Works the current-order screen the way the driver does, using Trip helpers. Each test logs in,
 * places the driver, makes an order current at a given state, and opens OrderActivity. After a
 * button press, the test reads the frame the client sent to the server. Frames are identified by
 * code: 13 for state steps, 14 to ask for details, 17 to cancel, 33 for a server call, 73 for
 * client info, 74 to call the dispatcher, 75 and 76 for extras. The test then waits for the screen
 * to follow the server's answer. Checks that refuse a step show a toast and send no code 13 frame.
 * Helpers at the end read the toolbar buttons, tabs, list rows, menu items and map overlays.
 */
package com.cynorio.order;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.db.Order;
import com.cynorio.db.WebApp;
import com.cynorio.socket.data.ConfigData;
import com.cynorio.socket.data.OrderDetailsData;
import com.cynorio.socket.data.OrderStateData;
import com.cynorio.socket.data.ReservedOrderData;
import com.cynorio.socket.data.WebAppData;
import com.cynorio.socket.handler.SessionOpenedHandler;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.ui.fragment.ReservedOrdersFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.type.Value;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.cynorio.order.Trip.app;
import static com.cynorio.order.Trip.sent;
import static com.cynorio.order.Trip.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The current order screen (OrderActivity) as the driver works it: its tabs, the state steps and
 * the checks before them, calls, navigation, client information, extras and cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentOrderScreenTest {

    @After
    public void tearDown() {
        // The taximeter belongs to the app object, not to the screen, so it is stopped and reset
        // to keep one test's running trip out of the next test.
        Screens.close();
        app().getTaximeter().stopAndReset();
    }

    @Test
    public void theOrderButtonOpensTheOrderWithItsDetailsAndItsRouteOnTheMap() throws Exception {
        MainActivity main = Trip.logIn();
        Trip.driverAt(55.7580, 37.6150);
        // The order is made current at state 2, and Trip.open reaches it through the main screen's
        // order button.
        Trip.current(Trip.order(5001), 2);

        OrderActivity activity = Trip.open(main);

        List<String> seen = Screens.visibleText(activity);
        // Payment types are joined as "Cash ,Bank card", with the comma after the space, so this
        // exact text is expected.
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("Order", "Map", "Lenina 1", "Airport",
                "City", "Economy", "450 RUB", "Cash ,Bank card", "Client: Anna", "Gate 3")));

        activity.getSupportActionBar().setSelectedNavigationItem(OrderActivity.MAP_TAB_INDEX);
        MapView map = find(activity.getWindow().getDecorView(), MapView.class);
        // the order's path from the web server, after the road from the driver to the client
        Screens.waitUntil(() -> route(map).size() > 4);
        // The map shows two markers.
        assertEquals(2, count(map, Marker.class));
        // Reports a route length of 25 km.
        assertTrue(Screens.visibleText(activity).contains("25 km"));
        // The navigator button is shown while the map tab is selected.
        assertTrue(activity.findViewById(R.id.toolbar_button_navigator).isShown());
    }

    @Test
    public void aReservedOrderIsStartedFromMyOrders() throws Exception {
        MainActivity main = Trip.logIn();
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        SessionOpenedHandler.Data session = new SessionOpenedHandler.Data();
        // Code 24 opens the session, and code 25 then delivers the reserved order list.
        session.date = "2024-01-01 09:00:00";
        session.autoType = 1;
        server().push(24, session);
        ReservedOrderData reserved = new ReservedOrderData();
        reserved.orderId = 5012;
        reserved.orderType = 2;
        reserved.address = "Lenina 1";
        reserved.date = "2024-01-01 10:00:00";
        reserved.autoTypeId = 1;
        reserved.parkingId = 1;
        server().push(25, Arrays.asList(reserved));
        // Both must be true before the list tab can show the row: the order is stored and the
        // session is open.
        Screens.waitUntil(() -> Order.getOrderById(5012) != null && app().getPreferences().isSessionOpened());

        TabLayout tabs = find(main.getWindow().getDecorView(), TabLayout.class);
        // The last tab holds the ReservedOrdersFragment, the one the row helper searches.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        Screens.waitUntil(() -> row(main, "Lenina 1") != null);
        row(main, "Lenina 1").performClick();
        // the order has no details yet: they are asked for, and the screen fills when they come
        assertEquals("5012", sent(14).value().toString());
        // Robolectric only records the started intent, so the order screen is built from it by
        // hand.
        OrderActivity activity = org.robolectric.Robolectric.buildActivity(OrderActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // the server has no destination for it
        Screens.waitUntil(() -> Screens.visibleText(activity).contains("Route by the client's words"));
        // A reserved order that is not yet started offers only the start button.
        assertEquals(Arrays.asList(R.id.toolbar_button_start_performing), buttons(activity));

        activity.findViewById(R.id.toolbar_button_start_performing).performClick();
        // Starting sends state 2, and the order becomes the driver's current order.
        assertState(5012, 2);
        Screens.waitUntil(() -> buttons(activity).equals(Arrays.asList(R.id.toolbar_button_arrived,
                R.id.toolbar_button_take_client)));
        assertEquals((long) Order.getOrderById(5012).getId(), app().getPreferences().getCurrentOrderId());
    }

    @Test
    public void theServerStartingAnOrderWhoseRouteIsKnownOpensItsScreen() throws Exception {
        Trip.logIn();
        server().push(25, Arrays.asList(OrderPackets.reserved(5014, 2, "Lenina 1", 60)));
        Screens.waitUntil(() -> Order.getOrderById(5014) != null);
        server().push(14, Trip.order(5014));
        // The route must be known before the state push, so that the server's start opens the
        // screen at once.
        Screens.waitUntil(() -> Order.getOrderById(5014).destinations().size() == 1);
        OrderStateData started = new OrderStateData();
        started.orderId = 5014;
        started.state = 2;
        // Code 13 with state 2 from the server starts the order with no tap by the driver.
        server().push(13, started);

        Intent opened = OrderPackets.waitForStart(OrderActivity.class);
        assertEquals(Order.getOrderById(5014).getId().longValue(), opened.getLongExtra("extra_order_id", -1));
    }

    @Test
    public void theStateStepsReachTheServerAndTheButtonsFollowItsAnswers() throws Exception {
        MainActivity main = Trip.logIn();
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        Order order = Trip.current(Trip.order(5002), 2);
        OrderActivity activity = Trip.open(main);
        // At state 2 the driver may either mark arrival or take the client directly.
        assertEquals(Arrays.asList(R.id.toolbar_button_arrived, R.id.toolbar_button_take_client), buttons(activity));

        activity.findViewById(R.id.toolbar_button_arrived).performClick();
        // Arrival sends state 3 and leaves only the take-client step.
        assertState(5002, 3);
        Screens.waitUntil(() -> buttons(activity).equals(Arrays.asList(R.id.toolbar_button_take_client)));

        // with confirmations on, the step asks first, naming the button
        app().getPreferences().getSharedPreferences().edit().putBoolean("pref_action_confirm", true).commit();
        // Cleared so that the next code 13 frame read is the one from this step.
        server().clearReceived();
        activity.findViewById(R.id.toolbar_button_take_client).performClick();
        Screens.waitUntil(() -> Trip.dialog() instanceof AlertDialog && Trip.dialog().isShowing());
        AlertDialog confirm = (AlertDialog) Trip.dialog();
        assertTrue(Trip.texts(confirm.getWindow().getDecorView()).contains("Change the order status: Client on board?"));
        Trip.press(confirm, DialogInterface.BUTTON_POSITIVE);
        // Confirming sends state 4.
        assertState(5002, 4);
        Screens.waitUntil(() -> buttons(activity).equals(Arrays.asList(R.id.toolbar_button_done)));
        // The answer selects the taximeter tab and stores the order as ON_ROUTE.
        assertEquals(OrderActivity.TAXIMETER_TAB_INDEX, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(Order.Status.ON_ROUTE, Order.get(order.getId()).status);
    }

    @Test
    public void theTaximeterTabStandsBeforeTheOrderTabWebApps() throws Exception {
        MainActivity main = Trip.logIn();
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        ConfigData config = Trip.config();
        // A web app of type 3 is stored as an ORDER_TAB web app, and the wait condition checks
        // exactly that.
        WebAppData notes = new WebAppData();
        notes.id = 3;
        notes.name = "Route notes";
        notes.url = "http://127.0.0.1:18080/webapp/notes/";
        notes.type = 3;
        config.webApps.add(notes);
        Trip.pushConfig(config, () -> !WebApp.getByTypeQuery(WebApp.Type.ORDER_TAB).execute().isEmpty());
        Trip.current(Trip.order(5013), 2);
        OrderActivity activity = Trip.open(main);
        // Before the trip starts there is no Taximeter tab, so the web app sits at index 2.
        Screens.waitUntil(() -> tabs(activity).equals(Arrays.asList("Order", "Map", "Route notes")));
        // Selects the web-app tab, to show that the state change moves the selection away from it.
        activity.getSupportActionBar().setSelectedNavigationItem(2);

        activity.findViewById(R.id.toolbar_button_take_client).performClick();
        assertState(5013, 4);
        Screens.waitUntil(() -> buttons(activity).equals(Arrays.asList(R.id.toolbar_button_done)));
        // At state 4 the Taximeter tab is inserted before the web app, pushing it to index 3.
        assertEquals(Arrays.asList("Order", "Map", "Taximeter", "Route notes"), tabs(activity));
        assertEquals(OrderActivity.TAXIMETER_TAB_INDEX, activity.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void arrivingOrTakingTheClientFarFromThePickupIsRefused() throws Exception {
        MainActivity main = Trip.logIn();
        // 0.02 degrees north of the pickup point at 55.75, 37.61, about 2.2 km away.
        Trip.driverAt(55.7700, 37.6100);
        Trip.current(Trip.order(5003), 2);
        OrderActivity activity = Trip.open(main);

        activity.findViewById(R.id.toolbar_button_arrived).performClick();
        Screens.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You are too far from the client", ShadowToast.getTextOfLatestToast());

        // the company checks the distance before taking the client on board too
        ShadowToast.reset();
        activity.findViewById(R.id.toolbar_button_take_client).performClick();
        Screens.waitUntil(() -> "You are too far from the client".equals(ShadowToast.getTextOfLatestToast()));
        // No code 13 frame within 300, so neither step reached the server.
        assertNull(server().waitFor(13, 300));
    }

    @Test
    public void doneIsRefusedFarFromTheDestinationAndTooSoonAfterTakingTheClient() throws Exception {
        MainActivity main = Trip.logIn();
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        // State 3 is used because it shows the take-client button.
        Trip.current(Trip.order(5004), 3);
        OrderActivity activity = Trip.open(main);
        activity.findViewById(R.id.toolbar_button_take_client).performClick();
        Screens.waitUntil(() -> activity.findViewById(R.id.toolbar_button_done).isShown());

        // At the pickup point, far from the airport destination.
        activity.findViewById(R.id.toolbar_button_done).performClick();
        Screens.waitUntil(() -> "You are too far from the destination".equals(ShadowToast.getTextOfLatestToast()));

        // at the airport, but the trip began just now and must last an hour
        Trip.driverAt(Trip.TO_LAT, Trip.TO_LNG);
        activity.findViewById(R.id.toolbar_button_done).performClick();
        Screens.waitUntil(() -> "The trip is too short".equals(ShadowToast.getTextOfLatestToast()));
        // A refusal shows a toast only, with no dialog.
        assertEquals(0, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof androidx.fragment.app.DialogFragment).count());
    }

    @Test
    public void theServerCallsTheClientWhenTheOrderTypeSaysSo() throws Exception {
        // the city type of the server's config lets the server call
        MainActivity main = Trip.logIn();
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        Trip.current(Trip.order(5005), 2);
        OrderActivity activity = Trip.open(main);

        menuItem(activity, R.id.order_sheet_item_call_to_client).performClick();

        // The code 33 body is just the order id.
        assertEquals(5005, sent(33).value().asIntegerValue().getInt());
        Screens.waitUntil(() -> "The dispatcher will connect you with the client soon".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theDriverCallsTheClientFromThePhoneWhenTheOrderTypeSaysSo() throws Exception {
        MainActivity main = Trip.logIn();
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        OrderDetailsData preOrder = Trip.order(5006);
        // the pre-order type lets the driver call
        preOrder.orderType = 2;
        preOrder.phoneNumber = "+79001234567";
        Trip.current(preOrder, 2);
        OrderActivity activity = Trip.open(main);
        assertTrue(Screens.visibleText(activity).contains("+79001234567"));
        // The call permission and the telephony feature are granted so that a direct ACTION_CALL
        // can be started.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);

        menuItem(activity, R.id.order_sheet_item_call_to_client).performClick();

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+79001234567", call.getDataString());
        assertNull(server().waitFor(33, 200));
    }

    @Test
    public void theDispatcherIsAskedToCallAndHisAnswerIsShown() throws Exception {
        MainActivity main = Trip.logIn();
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        Trip.current(Trip.order(5007), 2);
        OrderActivity activity = Trip.open(main);

        activity.findViewById(R.id.order_button_call_to_dispatcher).performClick();
        Value body = sent(74).value();
        // The body is an array whose first element is the order id.
        assertEquals(5007, body.asArrayValue().get(0).asIntegerValue().getInt());
        Screens.waitUntil(() -> "Wait for the dispatcher's call".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tappingTheAddressNavigatesThereWithTheChosenNavigator() throws Exception {
        MainActivity main = Trip.logIn();
        // chosen in the settings
        app().getPreferences().getSharedPreferences().edit().putString("pref_navigator", "Waze").commit();
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        Trip.current(Trip.order(5008), 2);
        OrderActivity activity = Trip.open(main);

        activity.findViewById(R.id.order_details_textView_addressFrom).performClick();
        // Tapping the address first shows a dialog naming it, and the positive button launches the
        // navigator.
        Screens.waitUntil(() -> Trip.dialog() != null && Trip.dialog().isShowing());
        AlertDialog dialog = (AlertDialog) Trip.dialog();
        assertTrue(Trip.texts(dialog.getWindow().getDecorView()).contains("Lenina 1"));
        Trip.press(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.waze", intent.getPackage());
        // Coordinates are written with six decimals after "geo: ", with a space after the colon.
        assertEquals("geo: 55.750000, 37.610000", intent.getDataString());
    }

    @Test
    public void clientInformationIsTypedIntoThePhoneMaskAndSent() throws Exception {
        MainActivity main = Trip.logIn();
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        Trip.current(Trip.order(5009), 2);
        OrderActivity activity = Trip.open(main);

        activity.findViewById(R.id.toolbar_button_client_info).performClick();
        Dialog sheet = Trip.dialog();
        EditText phone = sheet.findViewById(R.id.add_client_info_phone_edit_text);
        View save = sheet.findViewById(R.id.add_info_save_client_button);
        // Digits are appended one at a time so the mask formats on each change. After five digits,
        // the places still open show as X.
        for (char digit : "90012".toCharArray()) {
            phone.append(String.valueOf(digit));
        }
        assertEquals("(900) 12X-XX-XX", phone.getText().toString());
        // an unfinished number cannot be saved
        assertFalse(save.isEnabled());
        // Five more digits make ten, which fills the mask.
        for (char digit : "34567".toCharArray()) {
            phone.append(String.valueOf(digit));
        }
        ((EditText) sheet.findViewById(R.id.add_client_info_name_edit_text)).setText("Anna");
        save.performClick();

        Value body = sent(73).value();
        // The code 73 body is [order id, masked phone, name].
        assertEquals("[5009,\"(900) 123-45-67\",\"Anna\"]", body.toString());
    }

    @Test
    public void theOrderExtrasOfferedByTheServerAreEditedAndSent() throws Exception {
        MainActivity main = Trip.logIn();
        ConfigData config = Trip.config();
        // Sets the first order type's edit flag to 2, which makes the extras item show in the
        // menu.
        config.orderTypes.get(0).driverCanEditOrderExtras = 2;
        Trip.pushConfig(config, () -> com.cynorio.db.OrderType.getOrderType(1).driverCanEditOrderExtras == 2);
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        OrderDetailsData details = Trip.order(5010);
        // Extra 1 is already on the order before any edit.
        details.carExtras = new ArrayList<>(Arrays.asList(1));
        Trip.current(details, 4);
        OrderActivity activity = Trip.open(main);

        menuItem(activity, R.id.order_sheet_item_edit_order_extras).performClick();
        // Opening the editor first asks the server with code 76 and the order id.
        assertEquals("[5010]", sent(76).value().toString());
        // the extras of tariff City
        Screens.waitUntil(() -> Trip.dialog().findViewById(R.id.edit_order_extras_recycler_view) != null);
        Dialog sheet = Trip.dialog();
        RecyclerView list = sheet.findViewById(R.id.edit_order_extras_recycler_view);
        // Waits for all three extras to be bound as rows.
        Screens.waitUntil(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("Child seat: 50.0 RUB, 0.0%", "Roof rack: 0.0 RUB, 10.0%",
                "English speaking: 30.0 RUB, 0.0%"), Trip.texts(list));
        // Taps the second row, Roof rack, to add it.
        list.getChildAt(1).performClick();
        sheet.findViewById(R.id.edit_order_extras_save_button).performClick();

        // Code 75 sends [order id, chosen extras, and a list that is empty here]; the extras are
        // now 1 and 2.
        assertEquals("[5010,[1,2],[]]", sent(75).value().toString());
    }

    @Test
    public void cancellingWithAReasonReachesTheServerAndItsAnswerClosesTheOrder() throws Exception {
        MainActivity main = Trip.logIn();
        Trip.driverAt(Trip.FROM_LAT, Trip.FROM_LNG);
        Trip.current(Trip.order(5011), 2);
        OrderActivity activity = Trip.open(main);

        menuItem(activity, R.id.order_sheet_item_cancel_order).performClick();
        // Waits until both reasons are listed, since they may arrive after the dialog opens.
        Screens.waitUntil(() -> Trip.dialog() instanceof AlertDialog
                && ((AlertDialog) Trip.dialog()).getListView().getCount() == 2);
        ListView reasons = ((AlertDialog) Trip.dialog()).getListView();
        assertEquals("Car breakdown", reasons.getAdapter().getItem(1).toString());
        shadowOf(reasons).performItemClick(1);
        // Picking list position 1 sends reason id 2 with the order id.
        assertEquals("[5011,2]", sent(17).value().toString());
        Screens.waitUntil(activity::isFinishing);
        // The server's answer clears the current order id to -1 and closes the screen.
        assertEquals(-1, app().getPreferences().getCurrentOrderId());
        Intent notice = shadowOf(app()).getNextStartedActivity();
        // Skips any other started screens until the NotificationActivity one is reached; the next
        // line requires one to be found.
        while (notice != null && !NotificationActivity.class.getName().equals(notice.getComponent().getClassName())) {
            notice = shadowOf(app()).getNextStartedActivity();
        }
        assertEquals("Car breakdown", notice.getStringExtra(NotificationActivity.MESSAGE_EXTRA));
    }

    // ---- helpers ----

    private static void assertState(int orderId, int state) throws Exception {
        // Compares the whole code 13 body, for example "[5002,3]" for arrival.
        assertEquals("[" + orderId + "," + state + "]", sent(13).value().toString());
    }

    /** The state buttons the driver sees, in toolbar order. */
    private static List<String> tabs(OrderActivity activity) {
        // Collects the action bar's tab titles in index order. After the client is taken with a
        // web app configured, this gives Order, Map, Taximeter, Route notes.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.getSupportActionBar().getTabCount(); i++) {
            titles.add(activity.getSupportActionBar().getTabAt(i).getText().toString());
        }
        return titles;
    }

    private static List<Integer> buttons(OrderActivity activity) {
        // Checks the five state buttons in this fixed order and keeps those that are VISIBLE. At
        // state 2 this gives [arrived, take_client].
        List<Integer> shown = new ArrayList<>();
        for (int id : new int[]{R.id.toolbar_button_start_performing, R.id.toolbar_button_arrived,
                R.id.toolbar_button_take_client, R.id.toolbar_button_on_route, R.id.toolbar_button_done}) {
            // INVISIBLE and GONE both count as hidden. Every id must exist in the layout, or
            // findViewById returns null here.
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.add(id);
            }
        }
        return shown;
    }

    /** The row of the driver's list that shows this text, or null. */
    private static View row(MainActivity main, String text) {
        // Searches only ReservedOrdersFragment instances, and skips any whose view is not created
        // yet.
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReservedOrdersFragment && fragment.getView() != null) {
                RecyclerView list = find(fragment.getView(), RecyclerView.class);
                // Only the row views the RecyclerView has laid out are searched, so a row off
                // screen is not found.
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (Trip.texts(list.getChildAt(i)).contains(text)) {
                        return list.getChildAt(i);
                    }
                }
            }
        }
        // Returns null when no row matches, which keeps the wait in
        // aReservedOrderIsStartedFromMyOrders false.
        return null;
    }

    /** Opens the order's menu sheet and returns one of its items, which must be shown. */
    private static View menuItem(OrderActivity activity, int id) {
        // The menu button opens a sheet, and Trip.dialog() returns that sheet.
        activity.findViewById(R.id.toolbar_button_menu).performClick();
        View item = Trip.dialog().findViewById(id);
        // Fails the test if the item exists but is hidden for this order type or state.
        assertTrue(item.getVisibility() == View.VISIBLE);
        return item;
    }

    private static List<org.osmdroid.util.GeoPoint> route(MapView map) {
        // Returns the points of the first Polyline overlay, or an empty list if there is none.
        // Before any line is drawn, route(map).size() > 4 stays false.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Polyline) {
                return ((Polyline) overlay).getPoints();
            }
        }
        return new ArrayList<>();
    }

    private static int count(MapView map, Class<?> type) {
        // Counts the overlays that are instances of the given type, subclasses included.
        int n = 0;
        for (Overlay overlay : map.getOverlays()) {
            if (type.isInstance(overlay)) {
                n++;
            }
        }
        return n;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // A depth-first search that checks the view itself before its children. It returns the
        // first match in layout order, or null if none matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
