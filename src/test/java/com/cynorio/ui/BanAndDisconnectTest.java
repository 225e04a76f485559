/*
 * Checks how the main screen reacts to two server pushes. A ban packet carries the end of the ban
 * as a date-time string. A future end shows the banned button, and tapping it toasts the end as
 * hours and minutes. A past or empty end hides the button again. A disconnect packet closes the
 * link for good: the client does not reconnect, and it returns the driver to the log-in screen.
 */
package com.cynorio.ui;

import android.content.Intent;
import android.view.View;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.ui.activity.AuthActivity;
import com.cynorio.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.DispatchStandIn;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server bans the driver (BanHandler, 34) or ends the driver's connection (DisconnectHandler, 31).
 */
@RunWith(RobolectricTestRunner.class)
public class BanAndDisconnectTest {

    /**
     * Packet codes pushed by the server: 31 ends the connection and 34 bans the driver.
     */
    private static final int DISCONNECT = 31;
    private static final int BAN = 34;

    private App app;
    private MainActivity main;
    private DispatchStandIn server;

    @Before
    public void setUp() throws Exception {
        // Every test starts logged in as call sign 101, with the main screen open and connected to
        // StandIns.dispatch().
        main = Screens.logIn("101", "1111");
        app = (App) RuntimeEnvironment.getApplication();
        server = StandIns.dispatch();
    }

    @After
    public void tearDown() {
        Screens.close();
    }

    @Test
    public void aBanShowsItsButtonWithTheEndOfTheBan() throws Exception {
        View banned = main.findViewById(R.id.toolbar_button_banned);
        assertFalse(banned.isShown());
        server.push(BAN, "2099-05-01 18:30:00");
        Screens.waitUntil(banned::isShown);

        // Moves the clock on before the tap, as LogInTest.tap does, so the click is not ignored as
        // too soon after an earlier one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        banned.performClick();
        Screens.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows only the time part of the end: "2099-05-01 18:30:00" gives "18:30" in
        // the you_banned_until text.
        assertEquals(String.format(app.getString(R.string.you_banned_until), "18:30"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPastOrUnreadableEndLiftsTheBan() throws Exception {
        View banned = main.findViewById(R.id.toolbar_button_banned);
        server.push(BAN, "2099-05-01 18:30:00");
        Screens.waitUntil(banned::isShown);
        // An end that has already passed clears an active ban.
        server.push(BAN, "2020-01-01 00:00:00");
        Screens.waitUntil(() -> !banned.isShown());

        server.push(BAN, "2099-05-01 18:30:00");
        Screens.waitUntil(banned::isShown);
        // An empty end also clears the ban.
        server.push(BAN, "");
        Screens.waitUntil(() -> !banned.isShown());
    }

    @Test
    public void theServerEndsTheConnectionForGood() throws Exception {
        // The disconnect packet carries no value.
        server.push(DISCONNECT, null);
        Screens.waitUntil(() -> !server.isConnected());

        // No new connection after the client's pause between connections.
        Thread.sleep(3500);
        assertFalse(server.isConnected());
        // The driver is told and taken back to the log-in screen, where he stays.
        Screens.waitUntil(() -> app.getString(R.string.disconnected_by_server).equals(ShadowToast.getTextOfLatestToast()));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        // Opening the log-in screen from the intent that was started shows that it starts nothing
        // further by itself.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, login).setup().get();
        assertNull(shadowOf(auth).getNextStartedActivity());
    }
}
