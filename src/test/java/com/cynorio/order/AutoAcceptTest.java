package com.cynorio.order;

import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.cynorio.Screens;
import com.cynorio.db.Order;
import com.cynorio.preferences.Preferences;
import com.cynorio.socket.data.AcceptOrderData;
import com.cynorio.socket.packet.AbstractAcceptOrderPacket;
import com.cynorio.ui.activity.BroadcastFilterSettingsActivity;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.DispatchStandIn;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Auto-accept: with the tab's filters and "Accept matching orders at once" on, the app accepts a
 * matching broadcast order for the driver (OrderAcceptManager).
 */
@RunWith(RobolectricTestRunner.class)
public class AutoAcceptTest {

    @After
    public void tearDown() {
        OrderPackets.closeScreens();
        Screens.close();
    }

    @Test
    public void aMatchingOrderIsAcceptedForTheDriverAndOpened() throws Exception {
        autoAcceptOn();
        // No tap follows: the push alone must lead to the accept below.
        StandIns.dispatch().push(8, Collections.singletonList(OrderPackets.own(1, "Lenina 1", 5)));

        AbstractAcceptOrderPacket.AcceptData accept = OrderPackets.sent(11).read(AbstractAcceptOrderPacket.AcceptData.class);
        assertEquals(1, accept.orderId);
        // The same -1 the offer screen sends when the driver taps accept.
        assertEquals(-1, accept.deliveryTime);

        Intent order = OrderPackets.waitForStart(OrderActivity.class);
        assertEquals(Order.getOrderById(1).getId().longValue(), order.getLongExtra("extra_order_id", -1));
        Intent notice = OrderPackets.waitForStart(NotificationActivity.class);
        assertEquals("Order auto-accepted: Lenina 1", notice.getStringExtra(NotificationActivity.MESSAGE_EXTRA));
    }

    /** Broadcast orders shown full screen, with no sound, are still accepted for the driver. */
    @Test
    public void aMatchingOrderIsAcceptedWhenBroadcastOrdersAreShownFullScreen() throws Exception {
        autoAcceptOn();
        // This setting opens the offer screen instead of a short notice; auto-accept still has to
        // send the accept.
        Trip.app().getPreferences().getSharedPreferences().edit()
                .putString(Preferences.PREF_TYPE_NOTIFICATIONS_FOR_BROADCAST_ORDER, "Full screen").commit();
        StandIns.dispatch().push(8, Collections.singletonList(OrderPackets.own(1, "Lenina 1", 5)));

        assertEquals(1, OrderPackets.sent(11).read(AbstractAcceptOrderPacket.AcceptData.class).orderId);
    }

    /**
     * The queued accepts go out one at a time; a refusal, even one at once, silently passes on to
     * the next, and the orders still queued when one is taken are offered again.
     */
    @Test
    public void acceptsGoOutOneByOneAndARefusalPassesToTheNext() throws Exception {
        autoAcceptOn();
        ShadowToast.reset();
        // The first accept is answered at once with result 2, which refuses order 1.
        StandIns.dispatch().answerNext(11, answer(1, 2));
        StandIns.dispatch().push(8, Arrays.asList(OrderPackets.own(1, "Lenina 1", 3), OrderPackets.own(2, "Mira 2", 4),
                OrderPackets.own(3, "Gorkogo 3", 5)));

        // Order 2's accept is taken and its screen opens; order 3, still queued, has to return to
        // NEW.
        OrderPackets.waitForStart(OrderActivity.class);
        Screens.waitUntil(() -> Order.getOrderById(3).status == Order.Status.NEW);
        // Only one accept is out at a time: 1 first, then 2, and nothing for 3 once 2 is taken.
        assertEquals(Arrays.asList(1, 2), acceptedIds());
        assertEquals(Order.Status.NEW, Order.getOrderById(1).status);
        // The refusal of order 1 shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Logs in and turns the filters and auto-accept of the "City" tab on, as the driver does. */
    private static void autoAcceptOn() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        BroadcastFilterSettingsActivity filters = BroadcastFiltersTest.openFilters(main);
        ((CheckBoxPreference) filters.findPreference("pref_filter_enable")).setChecked(true);
        ((CheckBoxPreference) filters.findPreference("pref_auto_accept")).setChecked(true);
        BroadcastFiltersTest.closeFilters(filters);
        // Cleared so that sent(11) and acceptedIds() see only packets sent after the filters are
        // set.
        StandIns.dispatch().clearReceived();
    }

    private static List<Integer> acceptedIds() {
        List<Integer> ids = new ArrayList<>();
        for (DispatchStandIn.Frame frame : StandIns.dispatch().received()) {
            if (frame.code == 11) {
                // The first element of an accept frame's value is the order id.
                ids.add(frame.value().asArrayValue().get(0).asIntegerValue().getInt());
            }
        }
        return ids;
    }

    private static AcceptOrderData answer(int orderId, int result) {
        AcceptOrderData data = new AcceptOrderData();
        data.orderId = orderId;
        data.result = result;
        return data;
    }
}
