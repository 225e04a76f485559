/*
 * Tests the single-driver order offer against scripted server traffic. offer() logs in, places the
 * driver, has StandIns.dispatch() push order 7 and waits for the delivery-time buttons. Each test
 * then drives the screen and checks three things: the frames the client sends back (read through
 * OrderPackets.sent), the stored Order row, and the screens started next. Answers from the server
 * are queued with answerNext before the click that triggers them. tearDown closes the order
 * screens before Screens.close so no offer or order screen is carried into the next test.
 */
package com.cynorio.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.db.Order;
import com.cynorio.order.OrderPackets;
import com.cynorio.socket.data.AcceptOrderData;
import com.cynorio.socket.data.CancelOrderData;
import com.cynorio.socket.packet.AbstractAcceptOrderPacket;
import com.cynorio.ui.activity.AcceptOrderActivity;
import com.cynorio.ui.activity.OrderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import standin.DispatchStandIn;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An order offered to the driver alone (server packet 7): AcceptOrderActivity with the way to the
 * client, the static map, the delivery-time buttons and the countdown; accepting, rejecting and
 * the server's answer to an accept.
 */
@RunWith(RobolectricTestRunner.class)
public class AcceptOrderActivityTest {

    @After
    public void tearDown() {
        // Order screens opened through OrderPackets are closed first, then the shared screens and
        // log-in state.
        OrderPackets.closeScreens();
        Screens.close();
    }

    @Test
    public void theOfferShowsTheWayToTheClientTheMapDeliveryTimesAndTheCountdown() throws Exception {
        AcceptOrderActivity offer = offer();

        TextView distance = offer.findViewById(R.id.order_textView_distance_to_client);
        // The distance and time texts are read only after the map info block is shown, since they
        // are filled in with it.
        Screens.waitUntil(() -> offer.findViewById(R.id.order_layout_map_info).isShown());
        assertEquals("1.11 km", distance.getText().toString());
        assertEquals("3.6 min", ((TextView) offer.findViewById(R.id.order_textView_time_to_client)).getText().toString());
        assertTrue(Screens.visibleText(offer).contains("Lenina 7"));

        // Waits up to ten seconds for the static map request on StandIns.http(); its point0
        // parameter carries the driver's position.
        RecordedRequest map = StandIns.http().waitForRequest("/v1/driver/", 10000);
        assertTrue(map.getRequestUrl().queryParameter("point0").startsWith("37.618,55.77"));

        // The buttons appear in the order the layout holds them, so the list checks both the
        // choices and their order.
        assertEquals(Arrays.asList("5 min", "10 min", "15 min"), deliveryTimes(offer));
        // There is no plain accept button here; an offer is accepted only by tapping one of the
        // delivery times.
        assertFalse(offer.findViewById(R.id.order_button_accept).isShown());
        TextView reject = offer.findViewById(R.id.order_button_reject);
        // The pattern admits any value from Reject(10) to Reject(14), so the check passes while
        // the countdown is running, whichever second it shows.
        Screens.waitUntil(() -> reject.getText().toString().matches("Reject\\(1[0-4]\\)"));
    }

    @Test
    public void acceptingWithADeliveryTimeSendsItAndTheServersYesOpensTheOrderForItsSteps() throws Exception {
        AcceptOrderActivity offer = offer();
        // Clearing the frames received so far ensures the code-11 frame found below is the one
        // this click sent.
        StandIns.dispatch().clearReceived();
        deliveryTimeButton(offer, "10 min").performClick();

        DispatchStandIn.Frame accept = OrderPackets.sent(11);
        AbstractAcceptOrderPacket.AcceptData data = accept.read(AbstractAcceptOrderPacket.AcceptData.class);
        assertEquals(7, data.orderId);
        assertEquals(10, data.deliveryTime);
        // The offer closes on the tap itself, without waiting for any reply.
        assertTrue(offer.isFinishing());

        Intent order = OrderPackets.waitForStart(OrderActivity.class);
        assertEquals(Order.getOrderById(7).getId().longValue(), order.getLongExtra("extra_order_id", -1));
        // With no answer queued, the server's reply lets the order start; it is then marked
        // PERFORMING and opened by id in OrderActivity.
        assertEquals(Order.Status.PERFORMING, Order.getOrderById(7).status);

        // at the client, a second later, the accepted order takes its next step
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Moves the driver's position 0.01 degrees of latitude away from where the offer was
        // received before pressing arrived.
        OrderPackets.standAt(OrderPackets.LAT + 0.01, OrderPackets.LNG);
        View arrived = OrderPackets.open(OrderActivity.class, order).findViewById(R.id.toolbar_button_arrived);
        arrived.performClick();
        // The arrived button leaves the toolbar once the step is taken, which marks that the click
        // was handled.
        Screens.waitUntil(() -> arrived.getVisibility() != View.VISIBLE);
        assertEquals(Order.Status.ARRIVED, Order.getOrderById(7).status);
    }

    @Test
    public void rejectingDeclinesTheOfferAndForgetsIt() throws Exception {
        AcceptOrderActivity offer = offer();
        StandIns.dispatch().clearReceived();
        offer.findViewById(R.id.order_button_reject).performClick();

        // The reject goes out as frame 17 with a reason id of -1, and the order row is deleted
        // rather than kept with a new status.
        CancelOrderData cancel = OrderPackets.sent(17).read(CancelOrderData.class);
        assertEquals(7, cancel.orderId);
        assertEquals(-1, cancel.reasonId);
        assertNull(Order.getOrderById(7));
        assertTrue(offer.isFinishing());
    }

    @Test
    public void theServersRefusalIsShownAndOpensNothing() throws Exception {
        AcceptOrderActivity offer = offer();
        // Reset so that the toast checked below can only come from this accept.
        ShadowToast.reset();
        // Queues a reply to the next code-11 frame for order 7 with result 2, which the screen
        // must treat as a refusal.
        StandIns.dispatch().answerNext(11, answer(7, 2));
        deliveryTimeButton(offer, "5 min").performClick();

        Screens.waitUntil(() -> "You can not accept this order".equals(ShadowToast.getTextOfLatestToast()));
        // No screen is started and the order stays NEW, so the refusal changes neither the screens
        // nor the stored order.
        assertNull(OrderPackets.nextStarted());
        assertEquals(Order.Status.NEW, Order.getOrderById(7).status);
    }

    @Test
    public void theOffersNotificationOpensTheOffer() throws Exception {
        offer();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously after the offer arrives, so the test waits for
        // it instead of reading it at once.
        Screens.waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());

        // The notification's PendingIntent is unwrapped to the Intent it would launch, which is
        // then used to open a second offer screen.
        Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(AcceptOrderActivity.class.getName(), tapped.getComponent().getClassName());
        AcceptOrderActivity fromNotice = OrderPackets.open(AcceptOrderActivity.class, tapped);
        Screens.waitUntil(() -> Screens.visibleText(fromNotice).contains("Lenina 7"));
        assertFalse(fromNotice.isFinishing());
    }

    /** Logs in, stands near the client and opens the offer of order 7 the server sends. */
    private static AcceptOrderActivity offer() throws Exception {
        Screens.logIn("101", "1111");
        OrderPackets.standAt(OrderPackets.LAT, OrderPackets.LNG);
        StandIns.dispatch().push(7, OrderPackets.own(7, "Lenina 7", 5));
        AcceptOrderActivity offer = OrderPackets.openOffer();
        // The delivery-time buttons are added after the screen opens, so callers get the screen
        // only once there is at least one.
        Screens.waitUntil(() -> ((LinearLayout) offer.findViewById(R.id.linearLayoutDeliveryTimeButtons)).getChildCount() > 0);
        return offer;
    }

    /**
     * Builds the server's reply to an accept; result is passed through as given.
     */
    private static AcceptOrderData answer(int orderId, int result) {
        AcceptOrderData data = new AcceptOrderData();
        data.orderId = orderId;
        data.result = result;
        return data;
    }

    private static List<String> deliveryTimes(AcceptOrderActivity offer) {
        LinearLayout buttons = offer.findViewById(R.id.linearLayoutDeliveryTimeButtons);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            texts.add(((Button) buttons.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static View deliveryTimeButton(AcceptOrderActivity offer, String text) {
        LinearLayout buttons = offer.findViewById(R.id.linearLayoutDeliveryTimeButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(text)) {
                return buttons.getChildAt(i);
            }
        }
        // A missing text fails the test here instead of letting a click on null hide the cause.
        throw new AssertionError("no button " + text);
    }
}
