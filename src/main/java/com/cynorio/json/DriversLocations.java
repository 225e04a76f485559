package com.cynorio.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Drivers near the caller; encodedLocations is one encoded polyline whose n-th point is the
 * position of the n-th driver.
 */
public class DriversLocations {
    /**
     * Order matters: the index is what ties each driver to its point.
     */
    @SerializedName("drivers") public List<DriverLocation> drivers;
    @SerializedName("encoded_locations") public String encodedLocations;
}
