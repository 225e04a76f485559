/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the map's position in map units.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit;

import android.graphics.Matrix;

import ru.yandex.TileCoord;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.Point;

/**
 * The centre and zoom of a controller's map in map units (see CoordConversion). The stand-in's map is flat and
 * never rotates.
 */
public class MapModel {
    private final MapController mMapController;

    MapModel(MapController mapController) {
        mMapController = mapController;
    }

    public int getX() {
        return (int) center().x;
    }

    public int getY() {
        return (int) center().y;
    }

    public int getZoom() {
        return (int) mMapController.getZoomCurrent();
    }

    public TileCoord getPosition() {
        final Point center = center();
        return new TileCoord((int) center.x, (int) center.y, getZoom());
    }

    /**
     * Whether the map is tilted: never.
     */
    public boolean getPerspective() {
        return false;
    }

    /**
     * Undoes the tilt: the identity.
     */
    public Matrix getMatrixPerspBack() {
        return new Matrix();
    }

    public boolean isBlockRotate() {
        return false;
    }

    public boolean isNeedChangePivot() {
        return false;
    }

    private Point center() {
        return CoordConversion.toXY(mMapController.getMapCenter(), null);
    }
}
