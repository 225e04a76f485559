/*
 * Accumulates one parsed jam polyline. Each GeoPoint is projected to integer x/y map coordinates,
 * appended to a flat coords array as x,y pairs, and folded into a running bounding box, alongside
 * the style id, average speed and street category taken from the track's attributes.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

public final class JamTrack {

    int    styleId;
    float  avgSpeed;
    int    streetCategory;
    int    minX;
    int    minY;
    int    maxX;
    int    maxY;
    int    coordCount;
    int[]  coords;
    Point  origin;
    JamSegment[]  segments;

    public JamTrack(int styleId, float avgSpeed, int streetCategory, int capacity) {
        // At least two slots, so the first point always fits without growing.
        this.coords = new int[capacity < 2?2:capacity];
        this.coordCount = 0;
        // Minimum bounds start at Integer.MAX_VALUE so the first point replaces them.
        this.minX = 2147483647;
        this.minY = 2147483647;
        this.maxX = 0;
        this.maxY = 0;
        this.origin = new Point();
        this.styleId = styleId;
        this.avgSpeed = avgSpeed;
        this.streetCategory = streetCategory;
    }

    public void addPoint(GeoPoint point) {
        // Doubles the array whenever fewer than two slots remain, so both x and y always fit; e.g.
        // capacity 3 fills slots 0 and 1, then at coordCount 2 grows to 6.
        if(this.coordCount >= this.coords.length - 1) {
            int[] grown = new int[this.coords.length << 1];
            System.arraycopy(this.coords, 0, grown, 0, this.coords.length);
            this.coords = grown;
        }

        // origin is passed to the projection as a reusable Point.
        Point xy = CoordConversion.toXY(point, this.origin);
        int x = (int)xy.x;
        int y1 = (int)xy.y;
        if(x < this.minX) {
            this.minX = x;
        }

        if(y1 < this.minY) {
            this.minY = y1;
        }

        if(x > this.maxX) {
            this.maxX = x;
        }

        if(y1 > this.maxY) {
            this.maxY = y1;
        }

        this.coords[this.coordCount++] = x;
        this.coords[this.coordCount++] = y1;
    }
}
