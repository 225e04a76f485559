package com.cynorio.utils;

import android.location.Location;

import com.cynorio.db.Address;

/**
 * Distance unit conversions and the distance from a fix to an order address.
 */
public class DistanceUtils {

    public static double mToKm(double meters) {
        // For example, 1500 m gives 1.5 km.
        return meters / 1000d;
    }

    public static double kmToM(double kilometers) {
        return kilometers * 1000d;
    }

    /**
     * Metres from the fix to the address. Without a fix or an address the distance is unknown
     * and 0 is returned.
     */
    public static double getDistance(Location location, Address address) {
        // Callers cannot tell a missing fix or address from a distance of 0 m.
        if (location == null || address == null)
            return 0;
        // With a one-element array, distanceBetween stores only the distance and no bearings.
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                address.lat, address.lng, results);
        return results[0];
    }
}
