/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): a map position with
 * its zoom. Written for this app from its call sites.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

/**
 * A position in map units (see CoordConversion) and a zoom.
 */
public class TileCoord {
    public int x;
    public int y;
    public int zoom;

    public TileCoord(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public GeoPoint toGeoPoint() {
        return CoordConversion.toLL(new Point(x, y));
    }
}
