/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): a point in map units.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.utils;

/**
 * A point in map units (see CoordConversion): the whole world spans 2^30 units on each axis, from the
 * top-left corner.
 */
public class Point {
    public double x;
    public double y;

    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
