package com.cynorio.location;

import android.location.Location;

/**
 * Distances in metres, times in seconds and speeds in metres per second between two fixes or
 * points. Against a missing previous fix every value is 0.
 */
public class LocationUtils {

    public static float distanceBetween(double startLatitude, double startLongitude,
                                        double endLatitude, double endLongitude) {
        // Location.distanceBetween writes the distance into results[0]; one slot is enough without
        // bearings.
        float[] results = new float[1];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        return results[0];
    }

    public static float getDistance(Location location, Location lastLocation) {
        if (location == null || lastLocation == null)
            return 0;
        return location.distanceTo(lastLocation);
    }

    /**
     * Seconds from the previous fix to this one; a fix older than the previous one gives 0.
     */
    public static float getTime(Location location, Location lastLocation) {
        if (location == null || lastLocation == null)
            return 0;
        // Milliseconds clamped at 0 before dividing: 1500 ms gives 1.5 s, a backwards step gives
        // 0.
        return Math.max(location.getTime() - lastLocation.getTime(), 0) / 1000f;
    }

    /**
     * Average speed between the two fixes; 0 when no time passed between them.
     */
    public static float getSpeed(Location location, Location lastLocation) {
        // Example: 100 m in 4000 ms gives 4 s and 25 m/s.
        float time = getTime(location, lastLocation);
        if (time <= 0)
            return 0;
        return getDistance(location, lastLocation) / time;
    }
}
