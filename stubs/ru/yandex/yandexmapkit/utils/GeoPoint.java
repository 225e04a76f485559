/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): a latitude/longitude pair.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.utils;

/**
 * A point on the map in degrees.
 */
public class GeoPoint {
    private double mLat;
    private double mLon;

    public GeoPoint() {
    }

    public GeoPoint(double lat, double lon) {
        mLat = lat;
        mLon = lon;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }

    public void setLat(double lat) {
        mLat = lat;
    }

    public void setLon(double lon) {
        mLon = lon;
    }
}
