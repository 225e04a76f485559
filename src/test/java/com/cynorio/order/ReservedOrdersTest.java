/*
 * Checks how reserved orders pushed under code 25 are stored and shown under tab 3 of the main
 * screen, and how they are reminded. Tests log in, open a session or leave it closed, push lists
 * built by OrderPackets.reserved, and then read the listed addresses, the packets the app sends
 * and the screens it starts. Opening a listed order sends its id under code 14 and starts
 * OrderActivity with the order's local id. The last test runs the reminder check by hand, opens
 * the order from the reminder screen, and then checks that a second run does not remind again.
 */
package com.cynorio.order;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.db.Order;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.ui.activity.OrderReminderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The driver's reserved orders (server packet 25) under "My orders", and the reminder when one of
 * them is due.
 */
@RunWith(RobolectricTestRunner.class)
public class ReservedOrdersTest {

    @After
    public void tearDown() {
        // OrderPackets' screens are closed before the others.
        OrderPackets.closeScreens();
        Screens.close();
    }

    @Test
    public void reservedOrdersAreListedUnderMyOrdersAndOpenWithTheirDetails() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        OrderPackets.sessionOpened();
        OrderPackets.showTab(main, 3);
        // Pushed with 12 before 11.
        StandIns.dispatch().push(25, Arrays.asList(OrderPackets.reserved(12, 2, "Station 12", 120),
                OrderPackets.reserved(11, 1, "Market 11", 60)));

        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).size() == 2);
        // Shown in the reverse of the pushed order, with Market 11 first.
        assertEquals(Arrays.asList("Market 11", "Station 12"), OrderPackets.listedAddresses(main));
        // Cleared so that sent(14) reads the packet this click sends.
        StandIns.dispatch().clearReceived();
        OrderPackets.row(main, "Market 11").performClick();

        assertEquals(11, OrderPackets.sent(14).value().asIntegerValue().getInt());
        Intent order = OrderPackets.waitForStart(OrderActivity.class);
        // The intent carries the order's local row id under extra_order_id, not the server's id
        // 11.
        assertEquals(Order.getOrderById(11).getId().longValue(), order.getLongExtra("extra_order_id", -1));
    }

    /** Each list replaces the last; an order opens only while the session is open. */
    @Test
    public void aNewListReplacesTheOldAndOrdersOpenOnlyInASession() throws Exception {
        // No session is opened in this test.
        MainActivity main = Screens.logIn("101", "1111");
        OrderPackets.showTab(main, 3);
        StandIns.dispatch().push(25, Arrays.asList(OrderPackets.reserved(11, 1, "Market 11", 60),
                OrderPackets.reserved(12, 2, "Station 12", 120)));
        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).size() == 2);
        // The second list holds only order 13; the wait checks the list on screen.
        StandIns.dispatch().push(25, Collections.singletonList(OrderPackets.reserved(13, 1, "Harbour 13", 90)));
        Screens.waitUntil(() -> OrderPackets.listedAddresses(main).equals(Collections.singletonList("Harbour 13")));
        // Order 11, missing from the new list, is removed from storage as well.
        assertNull(Order.getOrderById(11));

        // Reset so that the toast awaited comes from this click.
        ShadowToast.reset();
        OrderPackets.row(main, "Harbour 13").performClick();
        Screens.waitUntil(() -> "Open a session first".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDueReservedOrderIsRemindedOnceAndOpensFromTheReminder() throws Exception {
        Screens.logIn("101", "1111");
        OrderPackets.sessionOpened();
        StandIns.dispatch().push(25, Arrays.asList(OrderPackets.reserved(11, 1, "Market 11", 5),
                OrderPackets.reserved(12, 1, "Station 12", 60)));
        // Waits until the pushed list is stored, up to its last order.
        Screens.waitUntil(() -> Order.getOrderById(12) != null);

        // What the reminder's timer runs every ten seconds.
        App app = (App) RuntimeEnvironment.getApplication();
        app.getOrderReminder().orderRemindCheck();
        Intent intent = OrderPackets.waitForStart(OrderReminderActivity.class);
        OrderReminderActivity reminder = OrderPackets.open(OrderReminderActivity.class, intent);
        assertTrue(Screens.visibleText(reminder).contains("Market 11"));
        reminder.findViewById(R.id.order_reminder_button_open).performClick();

        Intent order = OrderPackets.waitForStart(OrderActivity.class);
        assertEquals(Order.getOrderById(11).getId().longValue(), order.getLongExtra("extra_order_id", -1));
        // Opening from the reminder also finishes the reminder screen.
        assertTrue(reminder.isFinishing());

        // A second check after the order has been opened must start no new reminder; each screen
        // started since is checked to be something else.
        app.getOrderReminder().orderRemindCheck();
        Screens.waitUntil(() -> true);
        Intent next;
        while ((next = OrderPackets.nextStarted()) != null) {
            assertTrue(!next.getComponent().getClassName().equals(OrderReminderActivity.class.getName()));
        }
    }
}
