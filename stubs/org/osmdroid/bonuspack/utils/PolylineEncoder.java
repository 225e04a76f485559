/*
 * Stand-in for osmbonuspack's utils.PolylineEncoder (osmbonuspack is served by no registry here):
 * decodes the encoded polyline format that OSRM sends. Written for this app from its call sites.
 */
package org.osmdroid.bonuspack.utils;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * Encoded polyline decoding.
 */
public class PolylineEncoder {

    /**
     * Decodes an encoded polyline: each value is a zig-zag signed delta in 5-bit groups (lowest
     * first, 0x20 = more follows) offset by 63. precision turns the decoded integers into
     * millionths of a degree (10 for the usual 1e-5 polyline, 1 for 1e-6); with hasAltitude a
     * third value per point gives the altitude in centimetres.
     */
    public static ArrayList<GeoPoint> decode(String encoded, int precision, boolean hasAltitude) {
        final ArrayList<GeoPoint> points = new ArrayList<>();
        final int[] pos = {0};
        long lat = 0;
        long lng = 0;
        long alt = 0;
        while (pos[0] < encoded.length()) {
            lat += next(encoded, pos);
            lng += next(encoded, pos);
            if (hasAltitude) {
                alt += next(encoded, pos);
                points.add(new GeoPoint(lat * precision / 1e6, lng * precision / 1e6, alt / 100.0));
            } else {
                points.add(new GeoPoint(lat * precision / 1e6, lng * precision / 1e6));
            }
        }
        return points;
    }

    private static long next(String encoded, int[] pos) {
        long result = 0;
        int shift = 0;
        int b;
        do {
            b = encoded.charAt(pos[0]++) - 63;
            result |= (long) (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20 && pos[0] < encoded.length());
        return (result & 1) != 0 ? ~(result >> 1) : result >> 1;
    }
}
