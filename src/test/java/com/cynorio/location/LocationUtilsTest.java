/*
 * Checks LocationUtils' distance, time and speed between a fix and the fix before it, and that
 * GPSLocation makes a separate copy of a fix. Every fix here is a GPS fix with accuracy 5 and a
 * chosen time in milliseconds.
 */
package com.cynorio.location;

import android.app.Application;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/**
 * Distances, times and speeds between fixes, as the taximeter and the order filters use them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationUtilsTest {

    @Test
    public void oneDegreeOfLongitudeOnTheEquator() {
        // One degree of longitude on the equator is expected to be about 111319.5 m, within 1 m.
        assertEquals(111319.5, LocationUtils.distanceBetween(0, 0, 0, 1), 1);
    }

    @Test
    public void speedIsDistanceOverTimeBetweenFixes() {
        Location previous = fix(55.75, 37.61, 1000000);
        Location location = fix(55.75, 37.61, 1010000);
        // Moving latitude by 100/111320 degrees puts the new fix about 100 m north of the previous
        // one.
        location.setLatitude(55.75 + 100 / 111320d);

        float distance = LocationUtils.getDistance(location, previous);
        assertEquals(100, distance, 1);
        // The times 1000000 and 1010000 ms are 10000 ms apart and getTime gives 10, so time is in
        // seconds; speed is then distance/10.
        assertEquals(10, LocationUtils.getTime(location, previous), 0);
        assertEquals(distance / 10, LocationUtils.getSpeed(location, previous), 0.0001);
    }

    @Test
    public void withoutAPreviousFixEverythingIsZero() {
        Location location = fix(55.75, 37.61, 1000000);

        // A null previous fix yields 0 for distance, time and speed.
        assertEquals(0, LocationUtils.getDistance(location, null), 0);
        assertEquals(0, LocationUtils.getTime(location, null), 0);
        assertEquals(0, LocationUtils.getSpeed(location, null), 0);
    }

    @Test
    public void anOlderFixGivesNoTimeAndNoSpeed() {
        Location previous = fix(55.75, 37.61, 1010000);
        Location location = fix(55.76, 37.61, 1000000);

        // The previous fix is 10 s newer than location, so the negative gap comes back as 0 and
        // the speed as 0.
        assertEquals(0, LocationUtils.getTime(location, previous), 0);
        assertEquals(0, LocationUtils.getSpeed(location, previous), 0);
    }

    @Test
    public void theTaximetersCopyLeavesTheKeptFixAlone() {
        Location kept = fix(55.75, 37.61, 1000000);
        kept.setSpeed(5);

        // Setting speed 12 and time 2000000 on the copy must leave kept at speed 5 and time
        // 1000000.
        Location copy = new GPSLocation(kept);
        copy.setSpeed(12);
        copy.setTime(2000000);

        assertNotSame(kept, copy);
        assertEquals(55.75, copy.getLatitude(), 0);
        assertEquals(5, kept.getSpeed(), 0);
        assertEquals(1000000, kept.getTime());
    }

    private static Location fix(double lat, double lng, long time) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        location.setAccuracy(5);
        return location;
    }
}
