/*
 * Stand-in for osmbonuspack's routing.Road (osmbonuspack is served by no registry here): the
 * route the app reads back from an OSRM answer. Written for this app from its call sites.
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * A route: its duration, length and the points along it.
 */
public class Road {
    /**
     * Duration in seconds.
     */
    public double mDuration;
    /**
     * Length in kilometres.
     */
    public double mLength;
    /**
     * The points of the route, in order.
     */
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();

    public Road() {
    }
}
