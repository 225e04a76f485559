/*
 * Drives the filter screen of a broadcast tab the way a driver would, then pushes orders from the
 * dispatch server and checks which of them reach the list. Each test logs in, opens the filters
 * with the tab's filter button, changes the preferences, and leaves with Back. Leaving reconnects,
 * and closeFilters waits for the new login before the test goes on. Only after that is the session
 * opened and are orders pushed, so the filters in force are the ones just saved. openFilters and
 * closeFilters are package-level helpers that AutoAcceptTest also calls.
 */
package com.cynorio.order;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.socket.data.CommonOrderData;
import com.cynorio.ui.activity.BroadcastFilterSettingsActivity;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.view.MultiSelectListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The filters of a broadcast tab, set by the driver on BroadcastFilterSettingsActivity (opened
 * from the tab's filter button), and which offered orders they keep off the list.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastFiltersTest {

    /**
     * Closes every screen after each test so that the next test starts from its own login.
     */
    @After
    public void tearDown() {
        OrderPackets.closeScreens();
        Screens.close();
    }

    @Test
    public void theFiltersHideFarCheapAndElsewhereBoundOrders() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        // The driver stands at the reference point, so the 2000 m radius is measured from
        // OrderPackets.LAT/LNG.
        OrderPackets.standAt(OrderPackets.LAT, OrderPackets.LNG);
        BroadcastFilterSettingsActivity filters = openFilters(main);
        ((CheckBoxPreference) filters.findPreference("pref_filter_enable")).setChecked(true);
        ((EditTextPreference) filters.findPreference("pref_filter_radius")).setText("2000");
        ((EditTextPreference) filters.findPreference("pref_filter_min_price")).setText("500");
        ((MultiSelectListPreference) filters.findPreference("pref_filter_destination_parking"))
                .setValues(new HashSet<>(Collections.singletonList("2")));
        // The summaries echo the saved values with their units, and the destination parking value
        // "2" is shown by its name.
        assertEquals("2000 m", filters.findPreference("pref_filter_radius").getSummary());
        assertEquals("500 RUB", filters.findPreference("pref_filter_min_price").getSummary());
        assertEquals("Airport", filters.findPreference("pref_filter_destination_parking").getSummary());
        // Closing reconnects, so the session is opened after the reconnection and not before it.
        closeFilters(filters);
        OrderPackets.sessionOpened();

        CommonOrderData far = OrderPackets.own(2, "Far 2", 20);
        // Adding 0.05 degrees of latitude puts this order about 5.5 km north (one degree is about
        // 111 km), well outside the 2000 m radius.
        far.lat += 0.05;
        CommonOrderData cheap = OrderPackets.own(3, "Cheap 3", 30);
        // A price of 300 is below the 500 minimum.
        cheap.price = 300;
        CommonOrderData unpriced = OrderPackets.own(4, "Unpriced 4", 40);
        // A price of 0 counts as no price, and the expected list keeps this order, so the minimum
        // does not apply to it.
        unpriced.price = 0;
        CommonOrderData elsewhere = OrderPackets.own(5, "Elsewhere 5", 50);
        // Destination parking 1 is not in the chosen set {"2"}.
        elsewhere.destinationParkingId = 1;
        StandIns.dispatch().push(8, Arrays.asList(OrderPackets.own(1, "Kept 1", 10), far, cheap, unpriced, elsewhere));
        // This single later order is a marker. Once "Last 6" is listed, the five-order batch
        // before it has been handled, so the assertion below sees the final list.
        StandIns.dispatch().push(8, Collections.singletonList(OrderPackets.own(6, "Last 6", 60)));

        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).contains("Last 6"));
        // far, cheap and elsewhere are dropped by radius, price and destination, while Kept 1 and
        // Unpriced 4 pass.
        assertEquals(Arrays.asList("Kept 1", "Unpriced 4", "Last 6"), OrderPackets.listedAddresses(main));
    }

    @Test
    public void anEmptyMinimumPriceMeansNoMinimum() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        BroadcastFilterSettingsActivity filters = openFilters(main);
        ((CheckBoxPreference) filters.findPreference("pref_filter_enable")).setChecked(true);
        ((EditTextPreference) filters.findPreference("pref_filter_min_price")).setText("");
        // An empty minimum is shown as 0, and a cheap order must still come through.
        assertEquals("0 RUB", filters.findPreference("pref_filter_min_price").getSummary());
        closeFilters(filters);
        OrderPackets.sessionOpened();

        CommonOrderData cheap = OrderPackets.own(1, "Cheap 1", 10);
        cheap.price = 50;
        StandIns.dispatch().push(8, Collections.singletonList(cheap));
        // The test passes only if an order priced 50 reaches the list, so an empty field filters
        // nothing.
        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).contains("Cheap 1"));
    }

    /** Opens the filters of the "City" tab with the tab's filter button. */
    static BroadcastFilterSettingsActivity openFilters(MainActivity main) throws InterruptedException {
        // Selects tab index 1, whose filter button the next line requires to be shown.
        OrderPackets.showTab(main, 1);
        assertTrue(main.findViewById(R.id.broadcast_button_filters).isShown());
        main.findViewById(R.id.broadcast_button_filters).performClick();
        // Robolectric records the started intent instead of launching it, so the filter screen is
        // built from that intent here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BroadcastFilterSettingsActivity.class.getName(), intent.getComponent().getClassName());
        return OrderPackets.open(BroadcastFilterSettingsActivity.class, intent);
    }

    /** Leaves the filters with Back, which reconnects; waits until the driver is logged in again. */
    static void closeFilters(BroadcastFilterSettingsActivity filters) throws InterruptedException {
        // Clearing the received frames makes the code 2 frame read below come from this
        // reconnection and not from the earlier login.
        StandIns.dispatch().clearReceived();
        filters.onBackPressed();
        OrderPackets.sent(2);
        // The reconnect finishes only when the server again knows a logged-in call sign.
        Screens.waitUntil(() -> StandIns.dispatch().loggedInCallSign() != null);
    }
}
