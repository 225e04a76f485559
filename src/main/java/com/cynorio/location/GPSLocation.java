package com.cynorio.location;

import android.location.Location;

/**
 * A private copy of a fix. The taximeter fills in the speed and moves the time of the fixes it
 * holds; working on a copy leaves the fix that LocationManager keeps and hands to the other
 * listeners unchanged.
 */
public class GPSLocation extends Location {

    /**
     * Copies every field of the fix, so setting speed or time here leaves the original alone.
     */
    public GPSLocation(Location location) {
        super(location);
    }
}
