package com.cynorio.json.osrm;

import com.google.gson.annotations.SerializedName;

/**
 * One OSRM route: its length in metres, its duration in seconds and its shape as an encoded
 * polyline.
 */
public class Route {
    /**
     * Gson leaves distance and duration at 0 when their keys are missing.
     */
    @SerializedName("distance")
    private double distance;

    @SerializedName("duration")
    private double duration;

    @SerializedName("geometry")
    private String geometry;

    public double getDistance() {
        return distance;
    }

    public double getDuration() {
        return duration;
    }

    /**
     * Null when the reply has no geometry key; it must be decoded before drawing.
     */
    public String getGeometry() {
        return geometry;
    }
}
