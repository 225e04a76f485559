package com.cynorio.json.osrm;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of an OSRM route service; the first route is the best one.
 */
public class OsrmRoad {
    /**
     * Starts empty, so getRoutes is not null when the reply has no routes key.
     */
    @SerializedName("routes")
    private List<Route> routes = new ArrayList<>();

    public List<Route> getRoutes() {
        return routes;
    }
}
