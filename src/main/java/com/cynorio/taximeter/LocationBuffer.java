/*
 * Keeps the five most recent locations, newest first, and averages their reported speeds over a
 * time window. add shifts every entry one slot down and drops the oldest. speed() with no
 * arguments looks only at fixes stamped within the last five seconds, so stale fixes stop counting
 * even if nothing new arrives.
 */
package com.cynorio.taximeter;

import android.location.Location;

import com.cynorio.utils.TimeUtils;

class LocationBuffer {

    private Location[] mLocations;

    private static final int SIZE = 5;

    public LocationBuffer() {
        mLocations = new Location[SIZE];
    }

    public void add(Location location) {
        // Shifting before the write keeps index 0 as the newest entry; the entry that was at index
        // 4 is overwritten.
        System.arraycopy(mLocations, 0, mLocations, 1, SIZE - 1);
        mLocations[0] = location;
    }

    public int speed() {
        long timeTo = System.currentTimeMillis();
        // SIZE doubles as the window length in seconds.
        long timeFrom = timeTo - TimeUtils.secondsToMilliseconds(SIZE);

        return speed(timeFrom, timeTo);
    }

    public int speed(long timeFrom, long timeTo) {
        double speedSumm = 0;
        int itemsCount = 0;

        for (Location l : mLocations) {
            if (l != null) {
                // Both ends of the window are inclusive. Null slots, present until five fixes have
                // arrived, are skipped.
                if (l.getTime() >= timeFrom && l.getTime() <= timeTo) {
                    ++itemsCount;
                    speedSumm += l.getSpeed();
                }
            }
        }

        // The result is truncated to int. For example, speeds 3.0 and 4.5 give 3. An empty window
        // returns 0 and avoids dividing by zero.
        return itemsCount > 0 ? (int) (speedSumm / itemsCount) : 0;
    }

    public void clear() {
        mLocations = new Location[SIZE];
    }

}
