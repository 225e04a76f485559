package com.cynorio.order;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.db.Order;
import com.cynorio.db.OrderType;
import com.cynorio.socket.data.AddressData;
import com.cynorio.socket.data.ConfigData;
import com.cynorio.socket.data.CurrentOrderData;
import com.cynorio.socket.data.OrderDetailsData;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.OrderActivity;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DispatchStandIn;
import standin.StandIns;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the current order: the order the dispatch stand-in hands to the logged-in
 * driver, the driver's position, and what reaches the stand-in.
 */
final class Trip {

    /** Pickup "Lenina 1" and destination "Airport" of the orders below. */
    static final double FROM_LAT = 55.7500, FROM_LNG = 37.6100;
    static final double TO_LAT = 55.9700, TO_LNG = 37.4100;

    private Trip() {
    }

    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    static DispatchStandIn server() {
        return StandIns.dispatch();
    }

    /** Logs in as driver 101 and waits until the server's configuration is stored. */
    static MainActivity logIn() throws Exception {
        // Fix times start from now, and each later fix is exactly one second newer than the one
        // before.
        fixTime = System.currentTimeMillis();
        MainActivity main = Screens.logIn("101", "1111");
        // Order type 1 in the database shows that the configuration from the log-in has been
        // stored.
        Screens.waitUntil(() -> OrderType.getOrderType(1) != null);
        // Cleared so that sent() sees only what the test causes after log-in.
        server().clearReceived();
        return main;
    }

    /**
     * A city order (type 1, tariff "City") from Lenina 1 to the Airport for 450, paid in cash or
     * by card, with no client phone.
     */
    static OrderDetailsData order(int orderId) {
        OrderDetailsData d = new OrderDetailsData();
        d.orderId = orderId;
        d.client = "Anna";
        d.addressFrom = "Lenina 1";
        d.parkingFrom = 1;
        d.latFrom = FROM_LAT;
        d.lngFrom = FROM_LNG;
        AddressData to = new AddressData();
        to.address = "Airport";
        to.lat = TO_LAT;
        to.lng = TO_LNG;
        to.parking = 2;
        d.destinationAddresses = new ArrayList<>(Arrays.asList(to));
        d.price = 450;
        d.note = "Gate 3";
        d.date = "2024-01-01 10:00:00";
        d.source = 1;
        d.tariff = 1;
        d.driverExtras = new ArrayList<>();
        d.carExtras = new ArrayList<>();
        d.phoneNumber = "";
        d.orderType = 1;
        d.distance = 25000;
        d.clientBonusBalance = 0d;
        d.paymentTypes = new ArrayList<>(Arrays.asList(1, 2));
        return d;
    }

    /**
     * The server hands the driver his current order (CURRENT_ORDER, 30) in the given state: 2
     * performing, 3 arrived, 4 on route.
     */
    static Order current(OrderDetailsData details, int state) throws Exception {
        CurrentOrderData data = new CurrentOrderData();
        data.orderStatus = (byte) state;
        data.autoType = 1;
        data.orderDetailsData = details;
        server().push(30, data);
        // Waits until the order is stored and set as current. The preference holds the database
        // id, not the order's own id.
        Screens.waitUntil(() -> {
            Order order = Order.getOrderById(details.orderId);
            return order != null && app().getPreferences().getCurrentOrderId() == order.getId();
        });
        return Order.getOrderById(details.orderId);
    }

    /** Opens the current order as the driver does, with the order button of the main screen. */
    static OrderActivity open(MainActivity main) throws Exception {
        main.findViewById(R.id.toolbar_button_order).performClick();
        // Robolectric only records the start, so the screen is built from the intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        // Lenina 1 is the pickup address in order(), so this waits until the order's details are
        // drawn.
        Screens.waitUntil(() -> Screens.visibleText(activity).contains("Lenina 1"));
        return activity;
    }

    /** The time of the phone's fixes, a second apart. */
    private static long fixTime;

    /** The driver's phone reports this position. */
    static void driverAt(double lat, double lng) throws Exception {
        ShadowLocationManager providers = shadowOf((android.location.LocationManager)
                app().getSystemService(Context.LOCATION_SERVICE));
        // The provider is enabled and updates are started on every call, so even a test's first
        // fix reaches the app.
        providers.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        app().getLocationManager().startUpdates();
        // the app asks for a fix at most once a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Every fix is stamped one second after the last, so the taximeter counts one second per
        // call.
        fixTime += 1000;
        location.setTime(fixTime);
        // The elapsed time comes from the shadow clock that the idle above has just moved on.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        providers.simulateLocation(location);
        Screens.waitUntil(() -> {
            Location last = app().getLocationManager().getLastLocation();
            // Exact comparison works because the fix was set from these same doubles.
            return last != null && last.getLatitude() == lat && last.getLongitude() == lng;
        });
    }

    /** The first packet with this code the app sent since the last clear, waiting up to 5 s. */
    static DispatchStandIn.Frame sent(int code) throws Exception {
        // waitFor gives null after 5000 ms, and the assert turns that into a failure naming the
        // code.
        DispatchStandIn.Frame frame = server().waitFor(code, 5000);
        assertNotNull("no packet " + code + " reached the server", frame);
        return frame;
    }

    /** The server's configuration from stubs/standin/data/config.json, to change and push again. */
    static ConfigData config() throws IOException {
        // The path is relative to the directory the tests run from.
        try (Reader reader = new FileReader("stubs/standin/data/config.json")) {
            return new Gson().fromJson(reader, ConfigData.class);
        }
    }

    /** The server sends a new configuration (CONFIG, 1); the app has stored it once stored holds. */
    static void pushConfig(ConfigData config, BooleanSupplier stored) throws Exception {
        server().push(1, config);
        Screens.waitUntil(stored);
    }

    /** The latest dialog shown, as the driver sees it. */
    static Dialog dialog() {
        // This may be a dialog that has already been dismissed, so callers check isShowing().
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of an alert dialog, as the driver taps it: not twice within a second. */
    static void press(AlertDialog dialog, int button) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.getButton(button).performClick();
        // Runs the click's follow-up on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown text views under a view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides everything under it, so the walk stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out of the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
