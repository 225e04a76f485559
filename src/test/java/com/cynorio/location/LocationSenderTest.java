/*
 * Checks LocationSender.isSendDue against the session flag in the app's preferences and against
 * SEND_INTERVAL. With no open session nothing is due. With an open session a send is due at once.
 * After a fix goes through onLocationChanged, the next send is due only once SEND_INTERVAL has
 * passed since then.
 */
package com.cynorio.location;

import android.location.Location;
import android.os.SystemClock;

import com.cynorio.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Which fixes go to the dispatch server: none without an open session, then at most one every
 * ten seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSenderTest {

    private App app;
    private LocationSender sender;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        sender = new LocationSender(app);
    }

    @Test
    public void nothingIsSentWithoutAnOpenSession() {
        app.getPreferences().setSessionOpened(false);

        assertFalse(sender.isSendDue(SystemClock.elapsedRealtime()));
    }

    @Test
    public void oneFixIsSentEveryTenSeconds() {
        app.getPreferences().setSessionOpened(true);
        long now = SystemClock.elapsedRealtime();
        assertTrue(sender.isSendDue(now));

        sender.onLocationChanged(fix());

        // One millisecond before the full interval is still too early, and exactly at the interval
        // a send is due again, so the handled fix counts as sent at now.
        assertFalse(sender.isSendDue(now + LocationSender.SEND_INTERVAL - 1));
        assertTrue(sender.isSendDue(now + LocationSender.SEND_INTERVAL));
    }

    private static Location fix() {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.61);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
