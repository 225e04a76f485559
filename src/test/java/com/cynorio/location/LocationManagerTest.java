/*
 * Drives the app's LocationManager through Robolectric's shadow of Android's location service,
 * with both location permissions granted and both providers enabled. Each fix is offset from fixed
 * wall-clock and uptime bases. It is delivered with simulateLocation, and the main looper is then
 * idled so that posted callbacks run before the assertions. A listener added in setUp collects
 * every fix the manager passes on. The tests check fresh and stale GPS, coarse network fixes,
 * accuracy jumps, a listener that removes itself, the provider's cached fix and stopped updates.
 */
package com.cynorio.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Which fixes from Android's providers are kept and handed to the app's listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationManagerTest {

    /**
     * START is the wall-clock time and UPTIME the elapsed-realtime base of every fix; each fix's
     * offset is added to both.
     */
    private static final long START = 1600000000000L;
    private static final long UPTIME = 60000L;

    private Application context;
    private ShadowLocationManager providers;
    private LocationManager locationManager;
    private final List<Location> received = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Permissions and enabled providers are set before the LocationManager is constructed in
        // this setup.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        providers = shadowOf((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        providers.setProviderEnabled(GPS_PROVIDER, true);
        providers.setProviderEnabled(NETWORK_PROVIDER, true);
        locationManager = new LocationManager(context);
        locationManager.addLocationChangeListener(new LocationManager.LocationChangeListener() {
            @Override
            public void onLocationChanged(Location location) {
                received.add(location);
            }
        });
    }

    @Test
    public void gpsFixesReachTheListeners() {
        Location first = fix(GPS_PROVIDER, 0, 5);
        Location second = fix(GPS_PROVIDER, 1000, 8);

        deliver(first);
        deliver(second);

        assertEquals(2, received.size());
        assertSameFix(second, received.get(1));
        assertSameFix(second, locationManager.getLastLocation());
        assertSameFix(second, locationManager.getLastGpsLocation());
    }

    @Test
    public void aCoarseNetworkFixDoesNotBreakIntoAFreshGpsStream() {
        Location gps = fix(GPS_PROVIDER, 0, 5);
        // This network fix comes 5 s after the GPS fix with accuracy 40 against 5. It must be
        // stored as the last network fix, but it is neither passed on nor made the last location.
        Location network = fix(NETWORK_PROVIDER, 5000, 40);

        deliver(gps);
        deliver(network);

        assertEquals(1, received.size());
        assertSameFix(gps, locationManager.getLastLocation());
        assertSameFix(network, locationManager.getLastNetworkLocation());
    }

    @Test
    public void aNetworkFixIsKeptOnceTheGpsFixesAreStale() {
        Location gps = fix(GPS_PROVIDER, 0, 5);
        // Three minutes after the GPS fix, the network fix counts as late enough to be accepted
        // and passed on.
        Location network = fix(NETWORK_PROVIDER, 3 * 60 * 1000, 40);

        deliver(gps);
        deliver(network);

        assertEquals(2, received.size());
        assertSameFix(network, locationManager.getLastLocation());
    }

    @Test
    public void aMuchLessAccurateFixIsDropped() {
        Location gps = fix(GPS_PROVIDER, 0, 5);
        // Accuracy jumps from 5 m to 500 m one second later, and this fix must be dropped.
        Location jump = fix(GPS_PROVIDER, 1000, 500);

        deliver(gps);
        deliver(jump);

        assertEquals(1, received.size());
        assertSameFix(gps, locationManager.getLastLocation());
    }

    @Test
    public void aListenerMayRemoveItselfWhileCalled() {
        final List<Location> once = new ArrayList<>();
        locationManager.addLocationChangeListener(new LocationManager.LocationChangeListener() {
            @Override
            public void onLocationChanged(Location location) {
                once.add(location);
                // Removing itself inside the callback must leave the other listener intact: once
                // gets one fix, while the setUp listener gets both.
                locationManager.removeLocationChangeListener(this);
            }
        });

        deliver(fix(GPS_PROVIDER, 0, 5));
        deliver(fix(GPS_PROVIDER, 1000, 5));

        assertEquals(1, once.size());
        assertEquals(2, received.size());
    }

    @Test
    public void beforeAnyFixTheProvidersCachedFixIsUsed() {
        Location cached = fix(NETWORK_PROVIDER, 0, 30);
        // Only the provider's cached network fix exists, and getLastLocation returns it without
        // calling any listener.
        providers.setLastKnownLocation(NETWORK_PROVIDER, cached);

        Location last = locationManager.getLastLocation();

        assertEquals(cached.getLatitude(), last.getLatitude(), 0);
        assertEquals(cached.getTime(), last.getTime());
        assertTrue(received.isEmpty());
    }

    @Test
    public void stoppedUpdatesDeliverNothing() {
        locationManager.stopUpdates();

        // After stopUpdates, the shadow location service has no update listeners registered.
        assertTrue(providers.getLocationUpdateListeners().isEmpty());
    }

    /**
     * Android hands each listener its own copy of a fix.
     */
    private static void assertSameFix(Location expected, Location actual) {
        // Compares provider, time, latitude and accuracy instead of references.
        assertEquals(expected.getProvider(), actual.getProvider());
        assertEquals(expected.getTime(), actual.getTime());
        assertEquals(expected.getLatitude(), actual.getLatitude(), 0);
        assertEquals(expected.getAccuracy(), actual.getAccuracy(), 0);
    }

    private void deliver(Location location) {
        providers.simulateLocation(location);
        // Idling runs whatever the delivery posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location fix(String provider, long afterMillis, float accuracy) {
        Location location = new Location(provider);
        // Latitude grows by afterMillis/1e9, so every fix has its own position; for example, 1000
        // ms adds 0.000001 degrees.
        location.setLatitude(55.75 + afterMillis / 1e9);
        location.setLongitude(37.61);
        location.setTime(START + afterMillis);
        // Elapsed realtime is in nanoseconds; for afterMillis 5000 it is (60000 + 5000) × 1000000
        // = 65000000000.
        location.setElapsedRealtimeNanos((UPTIME + afterMillis) * 1000000L);
        location.setAccuracy(accuracy);
        return location;
    }
}
