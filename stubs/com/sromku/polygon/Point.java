/*
 * Stand-in for com.sromku.polygon.Point (the library is served by no registry here): a plane
 * point for Polygon. Written for this app from its call sites (db/Zone.java).
 */
package com.sromku.polygon;

/**
 * A point; the app puts latitude in x and longitude in y.
 */
public class Point {
    final float x;
    final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
