/*
 * Checks that the app sends the driver's place as packet 19, first from a GPS fix while a session
 * is open and then as the reply to the server's request. setUp logs in as driver 101 and enables
 * the GPS provider. moveTo feeds one fix and runs the main looper so the app's location listeners
 * receive it. sent() waits for the next packet-19 frame. Each test clears the received frames
 * before its last step, so only frames caused by that step are read.
 */
package com.cynorio.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.cynorio.App;
import com.cynorio.Screens;
import com.cynorio.socket.handler.SessionOpenedHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.type.Value;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DispatchStandIn;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The driver's place as the dispatch server gets it (packet 19: lat, lng, speed in km/h, bearing,
 * accuracy): sent from the phone's fixes while a session is open, and on the server's request.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverLocationTest {

    /**
     * Packet id of the driver's place, both for the server's request and for the app's reply.
     */
    private static final int DRIVER_LOCATION = 19;

    private App app;
    /**
     * moveTo adds 1000 ms before each use, so successive fixes carry times one second apart and
     * always later than the last.
     */
    private long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        Screens.logIn("101", "1111");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        Screens.close();
    }

    @Test
    public void whileTheSessionIsOpenTheDriversFixesReachTheServer() throws Exception {
        SessionOpenedHandler.Data opened = new SessionOpenedHandler.Data();
        opened.date = "2026-12-12T10:00:00";
        opened.autoType = 1;
        // Packet 24 carries SessionOpenedHandler.Data, and the wait below holds until the app has
        // stored the session as open.
        StandIns.dispatch().push(24, opened);
        Screens.waitUntil(() -> app.getPreferences().isSessionOpened());
        // Drops frames sent before this point, so sent() can only return a frame produced by the
        // fix below.
        StandIns.dispatch().clearReceived();

        moveTo(55.7562, 37.6180, 10f);

        Value sent = sent();
        assertEquals(55.7562, sent.asArrayValue().get(0).asFloatValue().getDouble(), 1e-9);
        assertEquals(37.6180, sent.asArrayValue().get(1).asFloatValue().getDouble(), 1e-9);
        // The fix's speed of 10 m/s is sent in km/h: 10 × 3.6 = 36.
        assertEquals(36f, sent.asArrayValue().get(2).asFloatValue().getFloat(), 0.001f);
    }

    @Test
    public void theServerAskingForTheDriversPlaceGetsTheLastFix() throws Exception {
        moveTo(55.7601, 37.6250, 0f);
        // No session is opened here, and any frame the fix itself caused is dropped, so the frame
        // read below must be the reply to the request.
        StandIns.dispatch().clearReceived();

        // The request carries no body.
        StandIns.dispatch().push(DRIVER_LOCATION, null);

        Value sent = sent();
        assertEquals(55.7601, sent.asArrayValue().get(0).asFloatValue().getDouble(), 1e-9);
        assertEquals(37.6250, sent.asArrayValue().get(1).asFloatValue().getDouble(), 1e-9);
    }

    /** A GPS fix, as the phone's location service reports it; speed in m/s. */
    private void moveTo(double lat, double lng, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setTime(fixTime += 1000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The fix is delivered through the main looper, and idle() runs it before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Value sent() throws Exception {
        // Waits up to 5 seconds and returns null if no frame arrives, which the assertion turns
        // into a failure.
        DispatchStandIn.Frame frame = StandIns.dispatch().waitFor(DRIVER_LOCATION, 5000);
        assertNotNull("no location sent", frame);
        return frame.value();
    }
}
