package com.cynorio.order;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.socket.data.AddressData;
import com.cynorio.socket.data.CommonOrderData;
import com.cynorio.socket.data.CurrentOrderData;
import com.cynorio.socket.data.ExchangeOrderData;
import com.cynorio.socket.data.MultiTaxiOrderData;
import com.cynorio.socket.data.OrderDetailsData;
import com.cynorio.socket.data.RbtOrderData;
import com.cynorio.socket.data.ReservedOrderData;
import com.cynorio.socket.data.UpUpOrderData;
import com.cynorio.socket.handler.SessionOpenedHandler;
import com.cynorio.ui.activity.AcceptOrderActivity;
import com.cynorio.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.DispatchStandIn;
import standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: server bodies of the order packets, in the form the dispatch server sends them, and
 * the order lists of the main screen. The stand-in's company has the order types 1 (tab 1 "City",
 * reminder 10 min) and 2 (tab 2 "Pre-orders") and the parkings 1 to 3.
 */
public final class OrderPackets {

    /** The first driver of the stand-in (call sign 101) stands here. */
    public static final double LAT = 55.7601;
    /**
     * Together with LAT, this is the driver's position. The own, upUp, rbt, exchange and multiTaxi
     * orders are put 0.01 degrees north of it, about 1.1 km.
     */
    public static final double LNG = 37.6180;

    /**
     * Intents already taken off the shadow application's start queue but not yet claimed by
     * waitForStart. The field is static, so entries wait here for a later call.
     */
    private static final List<Intent> started = new ArrayList<>();
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The application the started list belongs to. Robolectric builds a new application for each
     * test, so a change here means a new test.
     */
    private static Object startedBy;

    private OrderPackets() {
    }

    /** A date {@code minutes} from now in the server's form. */
    public static String inMinutes(int minutes) {
        // Locale.US keeps the digits ASCII whatever the default locale is. The 60000L makes the
        // product a long: 40000 minutes is 2.4e9 ms, which would overflow an int. Negative minutes
        // give a past date.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    /** An own order of type 1 near the driver (0.01 degrees north), due in {@code minutes}. */
    public static CommonOrderData own(int orderId, String address, int minutes) {
        CommonOrderData order = new CommonOrderData();
        order.orderId = orderId;
        order.orderType = 1;
        order.address = address;
        order.lat = LAT + 0.01;
        order.lng = LNG;
        order.date = inMinutes(minutes);
        order.destinationAddress = "Airport terminal";
        order.destinationParkingId = 2;
        order.price = 600;
        order.driverExtras = new ArrayList<>();
        order.carExtras = new ArrayList<>();
        order.note = "";
        return order;
    }

    /**
     * Same as own(), except the price is 500, there is no destination parking, and the seller name
     * marks the order's source.
     */
    public static UpUpOrderData upUp(int orderId, String address, int minutes) {
        UpUpOrderData order = new UpUpOrderData();
        order.orderId = orderId;
        order.orderType = 1;
        order.address = address;
        order.lat = LAT + 0.01;
        order.lng = LNG;
        order.date = inMinutes(minutes);
        order.destinationAddress = "Airport terminal";
        order.price = 500;
        order.driverExtras = new ArrayList<>();
        order.carExtras = new ArrayList<>();
        order.note = "";
        order.sellerName = "UpUp";
        return order;
    }

    public static RbtOrderData rbt(int orderId, String address, int minutes) {
        RbtOrderData order = new RbtOrderData();
        order.orderId = orderId;
        order.orderType = 1;
        order.address = address;
        order.lat = LAT + 0.01;
        order.lng = LNG;
        order.date = inMinutes(minutes);
        order.destinationAddress = "Airport terminal";
        order.price = 500;
        order.driverExtras = new ArrayList<>();
        order.carExtras = new ArrayList<>();
        order.note = "";
        order.sellerName = "RBT";
        return order;
    }

    public static ExchangeOrderData exchange(int orderId, String address, int minutes) {
        ExchangeOrderData order = new ExchangeOrderData();
        order.orderId = orderId;
        order.orderType = 1;
        order.address = address;
        order.lat = LAT + 0.01;
        order.lng = LNG;
        order.date = inMinutes(minutes);
        order.destinationAddress = "Airport terminal";
        order.price = 500;
        order.driverExtras = new ArrayList<>();
        order.carExtras = new ArrayList<>();
        order.note = "";
        order.sellerName = "Exchange";
        return order;
    }

    /**
     * Unlike the other builders, this one leaves driverExtras and carExtras unset.
     */
    public static MultiTaxiOrderData multiTaxi(int orderId, String address, int minutes) {
        MultiTaxiOrderData order = new MultiTaxiOrderData();
        order.orderId = orderId;
        order.orderType = 1;
        order.address = address;
        order.lat = LAT + 0.01;
        order.lng = LNG;
        order.date = inMinutes(minutes);
        order.destinationAddress = "Airport terminal";
        order.price = 500;
        order.note = "";
        return order;
    }

    /** A GPS fix where the driver stands, as the phone reports it. */
    public static void standAt(double lat, double lng) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Time, elapsed realtime and accuracy are set so the fix reads as fresh and precise to any
        // code that checks them.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // The app's own location manager gets the fix through its listener, so wait until it holds
        // one before returning.
        Screens.waitUntil(() -> ((App) RuntimeEnvironment.getApplication()).getLocationManager().getLastLocation() != null);
    }

    /** A reserved order of the driver (25) of this type. */
    public static ReservedOrderData reserved(int orderId, int orderType, String address, int minutes) {
        ReservedOrderData order = new ReservedOrderData();
        order.orderId = orderId;
        order.orderType = orderType;
        order.address = address;
        order.date = inMinutes(minutes);
        order.autoTypeId = 1;
        order.parkingId = 1;
        return order;
    }

    /** The server opens the driver's session (24), as after the driver's OpenSessionPacket. */
    public static void sessionOpened() throws Exception {
        SessionOpenedHandler.Data data = new SessionOpenedHandler.Data();
        // The session opens now.
        data.date = inMinutes(0);
        data.autoType = 1;
        StandIns.dispatch().push(24, data);
        App app = (App) RuntimeEnvironment.getApplication();
        Screens.waitUntil(() -> app.getPreferences().isSessionOpened());
    }

    /** The details of an own order of type 1 with tariff 1, paid in cash, to the airport. */
    public static OrderDetailsData details(int orderId, String address, int minutes) {
        OrderDetailsData details = new OrderDetailsData();
        details.orderId = orderId;
        details.client = "Maria";
        details.addressFrom = address;
        details.parkingFrom = 1;
        details.latFrom = LAT + 0.01;
        details.lngFrom = LNG;
        AddressData to = new AddressData();
        to.address = "Airport terminal";
        to.lat = LAT - 0.05;
        to.lng = LNG + 0.05;
        to.parking = 2;
        details.destinationAddresses = Collections.singletonList(to);
        details.price = 600;
        details.note = "";
        details.date = inMinutes(minutes);
        details.source = 1;
        details.tariff = 1;
        details.driverExtras = new ArrayList<>();
        details.carExtras = new ArrayList<>();
        details.phoneNumber = "+79001234567";
        details.orderType = 1;
        details.distance = 12000;
        details.clientBonusBalance = 0.0;
        details.paymentTypes = Collections.singletonList(1);
        return details;
    }

    /** The driver's order as the server sends it (30, 48, 53 ...), in the given server state. */
    public static CurrentOrderData current(int orderId, String address, int state) {
        CurrentOrderData data = new CurrentOrderData();
        // The state is narrowed to a byte, so values above 127 wrap to negative.
        data.orderStatus = (byte) state;
        data.autoType = 1;
        data.orderDetailsData = details(orderId, address, 5);
        return data;
    }

    /** Shows the page of the main screen at {@code position} (0 parkings, 1 "City", 2 "Pre-orders", 3 "My orders"). */
    public static void showTab(MainActivity main, int position) throws InterruptedException {
        ViewPager2 pager = main.findViewById(R.id.main_viewPager);
        // Wait until all four pages exist. A position past the adapter's count could not be
        // reached.
        Screens.waitUntil(() -> pager.getAdapter().getItemCount() == 4);
        // false skips the smooth scroll, so the page changes at once.
        pager.setCurrentItem(position, false);
        // This condition is already true. The call only gives Screens.waitUntil a turn so the page
        // switch settles.
        Screens.waitUntil(() -> true);
    }

    /**
     * The addresses of the order rows of the list the main screen shows, top to bottom, each as
     * its row shows it (rows below the screen's edge included).
     */
    public static List<String> listedAddresses(Activity activity) {
        List<String> addresses = new ArrayList<>();
        RecyclerView list = shownList(activity.getWindow().getDecorView());
        // With no list shown, the result is empty, never null.
        if (list == null) {
            return addresses;
        }
        RecyclerView.Adapter adapter = list.getAdapter();
        // Each position gets a fresh holder bound to it rather than a laid-out child. That way
        // rows scrolled out of view, which have no attached view, still count.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, type);
            adapter.bindViewHolder(holder, i);
            TextView address = holder.itemView.findViewById(R.id.order_textView_address);
            // Rows without an address view, such as headers or other view types, are skipped.
            if (address != null) {
                addresses.add(address.getText().toString());
            }
        }
        return addresses;
    }

    /** The order list on the page the driver looks at. */
    private static RecyclerView shownList(View view) {
        // Hidden subtrees are skipped. isShown is false if the view or any ancestor is not
        // visible, which leaves out pages kept attached but not shown.
        if (!view.isShown()) {
            return null;
        }
        // The list must also have some part on screen. getGlobalVisibleRect is false for a page
        // laid out beside the current one. The search is depth-first and the first match wins.
        if ((view.getId() == R.id.broadcast_orders_recyclerView || view.getId() == R.id.fragment_recyclerView)
                && view.getGlobalVisibleRect(new Rect())) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = shownList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The order row showing this address on the screen. */
    public static View row(Activity activity, String address) {
        View found = find(activity.getWindow().getDecorView(), address);
        // The row is the grandparent of the address TextView, so this depends on how the row
        // layout nests. Returns null when no shown row has the address.
        return found != null ? (View) found.getParent().getParent() : null;
    }

    private static View find(View view, String address) {
        // The id is checked before the cast, so only views with the address id are read as
        // TextView.
        if (view.isShown() && view.getId() == R.id.order_textView_address
                && ((TextView) view).getText().toString().equals(address)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), address);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits until the app starts this activity and returns the intent; the other activities
     * started meanwhile stay for later calls.
     */
    public static Intent waitForStart(Class<?> activity) throws InterruptedException {
        // A new application means a new test, so intents left from the previous one are dropped.
        if (startedBy != RuntimeEnvironment.getApplication()) {
            startedBy = RuntimeEnvironment.getApplication();
            started.clear();
        }
        Intent[] found = new Intent[1];
        Screens.waitUntil(() -> {
            Intent next;
            // getNextStartedActivity consumes the queue, so every intent drained is kept here.
            // Intents for other activities stay for later calls.
            while ((next = nextStarted()) != null) {
                started.add(next);
            }
            for (Intent intent : started) {
                // Intents without a component are never matched but stay in the list.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = intent;
                    // Removing inside the for-each is followed at once by return, so iteration
                    // never continues over the changed list.
                    started.remove(intent);
                    return true;
                }
            }
            return false;
        });
        // The lambda cannot assign a local, hence the one-element array. This is null if the wait
        // ends without a match.
        return found[0];
    }

    /**
     * Waits until the packet with this code reaches the dispatch stand-in, running the app's main
     * looper meanwhile (dialog buttons act through it), and returns it.
     */
    public static DispatchStandIn.Frame sent(int code) throws InterruptedException {
        DispatchStandIn.Frame[] frame = new DispatchStandIn.Frame[1];
        Screens.waitUntil(() -> {
            try {
                frame[0] = StandIns.dispatch().waitFor(code, 0);
            } catch (InterruptedException e) {
                // The lambda cannot throw the checked exception, so it is wrapped.
                throw new IllegalStateException(e);
            }
            return frame[0] != null;
        });
        return frame[0];
    }

    /**
     * Opens the offer screen the app started, on a locked phone, as an offer finds it (the screen
     * asks the lock screen to step aside).
     */
    public static AcceptOrderActivity openOffer() throws InterruptedException {
        Intent intent = waitForStart(AcceptOrderActivity.class);
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        // The lock is set before the activity is built, so the screen sees a locked phone from its
        // creation.
        shadowOf(keyguard).setKeyguardLocked(true);
        AcceptOrderActivity offer = open(AcceptOrderActivity.class, intent);
        // More than two visible texts means the offer's content is bound, not just the frame.
        Screens.waitUntil(() -> Screens.visibleText(offer).size() > 2);
        return offer;
    }

    /** Opens a screen the app started; {@link #closeScreens()} ends it after the test. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the whole start of the lifecycle up to a visible, resumed screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Ends the screens opened by {@link #open}, so that their loaders stop watching the tables
     * (the watchers outlive a test) and reload nothing in a later test.
     */
    public static void closeScreens() {
        for (ActivityController<?> controller : screens) {
            try {
                // The full pause, stop and destroy comes first. If a step throws, for example on a
                // screen already finished, destroy alone still ends it. The list is cleared either
                // way.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                controller.destroy();
            }
        }
        screens.clear();
    }

    /** The next activity the app started from its own context (handlers, runners), or null. */
    public static Intent nextStarted() {
        // This takes the intent off the queue. An intent taken here never reaches waitForStart's
        // list.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
