package com.cynorio.taximeter;

import android.location.Location;

import com.cynorio.App;
import com.cynorio.db.Tariff;
import com.cynorio.location.LocationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * Which location fixes the taximeter counts: inaccurate fixes and jumps are dropped, and small
 * moves add up against the last counted fix until they reach 30 m.
 */
@RunWith(RobolectricTestRunner.class)
public class TaximeterFixesTest {

    private static final double START_LAT = 55.75;
    private static final double LNG = 37.61;
    private static final long START = 1600000000000L;

    private Taximeter taximeter;

    @Before
    public void setUp() {
        App app = (App) RuntimeEnvironment.getApplication();
        taximeter = new Taximeter(app, app.getLocationManager());
        Tariff tariff = new Tariff();
        tariff.tariffId = 10;
        tariff.algorithm = Tariff.Algorithm.TIME_AND_DISTANCE;
        tariff.pricePerKm = 20;
        tariff.minPriceOperation = Tariff.MIN_PRICE_OPERATION_AND;
        taximeter.setTariff(tariff, null);
    }

    @Test
    public void countsOnlyAccurateFixesAtAPlausibleSpeed() {
        Location start = fix(0, 0, 10);
        Location fifty = fix(50, 10, 10);
        Location hundred = fix(100, 20, 10);

        // All fixes have 10 m accuracy unless stated.
        taximeter.onLocationChanged(start);
        // 20 m: too short to count yet.
        taximeter.onLocationChanged(fix(20, 5, 10));
        assertEquals(0, taximeter.getDistance(), 0);
        // 50 m from the start is counted from the start, so the 20 m fix adds nothing of its own.
        taximeter.onLocationChanged(fifty);
        // Accuracy worse than 100 m.
        taximeter.onLocationChanged(fix(300, 15, 150));
        // 2 km in 6 s is far above 150 km/h.
        taximeter.onLocationChanged(fix(2000, 16, 10));
        // 50 m in the 10 s after the last counted fix is 18 km/h.
        taximeter.onLocationChanged(hundred);

        // Only the counted legs add up; the dropped fixes add nothing.
        double expected = LocationUtils.getDistance(fifty, start) + LocationUtils.getDistance(hundred, fifty);
        assertEquals(expected, taximeter.getDistance(), 0.01);
        // Both legs run 50 m north, so the total is about 100 m.
        assertEquals(100, taximeter.getDistance(), 0.5);
    }

    @Test
    public void aPausedTaximeterCountsNothingWhileCrawling() {
        taximeter.setStatus(Taximeter.Status.PAUSED);

        taximeter.onLocationChanged(fix(0, 0, 10));
        // 30 m in a minute, below the idle speed.
        taximeter.onLocationChanged(fix(30, 60, 10));

        assertEquals(0, taximeter.getDistance(), 0);
        assertEquals(Taximeter.Status.PAUSED, taximeter.getStatus());
    }

    @Test
    public void aPausedTaximeterResumesWhenTheCarDrivesOff() {
        taximeter.setStatus(Taximeter.Status.PAUSED);

        taximeter.onLocationChanged(fix(0, 0, 10));
        // 50 m in 10 s is 18 km/h, so the taximeter starts again and counts the move.
        taximeter.onLocationChanged(fix(50, 10, 10));

        assertEquals(Taximeter.Status.STARTED, taximeter.getStatus());
        assertEquals(50, taximeter.getDistance(), 0.5);
    }

    /**
     * A fix the given number of metres north of the start, the given seconds after it.
     */
    private static Location fix(double metresNorth, int seconds, float accuracy) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        // A degree of latitude is 111,320 m, so 50 m north is about 0.000449°.
        location.setLatitude(START_LAT + metresNorth / 111320d);
        location.setLongitude(LNG);
        // In milliseconds, the given seconds after START.
        location.setTime(START + seconds * 1000L);
        location.setAccuracy(accuracy);
        return location;
    }
}
