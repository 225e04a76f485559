package com.cynorio.json;

import com.google.gson.annotations.SerializedName;

import org.osmdroid.util.GeoPoint;

/**
 * A driver shown on the drivers map. The position is not in the JSON object: it is decoded from the
 * shared polyline of DriversLocations and set afterwards.
 */
public class DriverLocation {
    @SerializedName("call_sign") public String callSign;
    /**
     * A missing free key reads as false and a missing call_sign as null.
     */
    @SerializedName("free") public boolean free;

    /**
     * Transient, so Gson leaves it alone.
     */
    public transient GeoPoint location;
}
