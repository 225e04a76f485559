/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): conversions between degrees and
 * map units. Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.utils;

/**
 * Web Mercator on a square world of 2^30 units a side (128-unit tiles at zoom 23), origin at the top-left corner.
 */
public final class CoordConversion {
    /** Size of the world on each axis, in map units. */
    private static final double WORLD = 1 << 30;
    /** Mean equatorial radius of the earth, in metres. */
    private static final double EARTH_RADIUS = 6378137.0;

    private CoordConversion() {
    }

    /**
     * The map units of a point; fills reuse when given, else a new Point.
     */
    public static Point toXY(GeoPoint geoPoint, Point reuse) {
        final Point point = reuse != null ? reuse : new Point();
        final double lat = Math.toRadians(geoPoint.getLat());
        point.x = (geoPoint.getLon() + 180.0) / 360.0 * WORLD;
        point.y = (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * WORLD;
        return point;
    }

    /**
     * The degrees of a point in map units.
     */
    public static GeoPoint toLL(Point point) {
        final double lon = point.x / WORLD * 360.0 - 180.0;
        final double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * point.y / WORLD))));
        return new GeoPoint(lat, lon);
    }

    /**
     * Great-circle distance between two points in degrees, in metres.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLon = Math.toRadians(lon2 - lon1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
