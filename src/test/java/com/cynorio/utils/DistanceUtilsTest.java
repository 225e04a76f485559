/*
 * Checks DistanceUtils' conversion between metres and kilometres, and its distance from a Location
 * fix to an order Address, including the case of no fix.
 */
package com.cynorio.utils;

import android.location.Location;

import com.cynorio.db.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Distance conversions and the distance from the driver to an order address.
 */
@RunWith(RobolectricTestRunner.class)
public class DistanceUtilsTest {

    @Test
    public void convertsBetweenMetresAndKilometres() {
        assertEquals(2.5, DistanceUtils.mToKm(2500), 0);
        assertEquals(1500, DistanceUtils.kmToM(1.5), 0);
        assertEquals(0, DistanceUtils.mToKm(0), 0);
    }

    @Test
    public void measuresFromTheFixToTheAddress() {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(0);
        location.setLongitude(0);
        Address address = new Address();
        address.lat = 0;
        address.lng = 1;

        // One degree of longitude along the equator is about 111.3 km; the assert allows one metre
        // either way.
        assertEquals(111319.5, DistanceUtils.getDistance(location, address), 1);
    }

    @Test
    public void withoutAFixTheDistanceIsUnknown() {
        Address address = new Address();
        address.lat = 55.75;
        address.lng = 37.61;

        // A null location gives 0 rather than an exception.
        assertEquals(0, DistanceUtils.getDistance(null, address), 0);
    }
}
