/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the camera of one map (centre and zoom).
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Keeps the centre and zoom the app sets and reads back. Moves happen at once, animated or not;
 * points map to the view by the Web Mercator projection with 256-pixel tiles.
 */
public class MapController {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 17f;
    private static final int TILE_SIZE = 256;

    private final MapView mMapView;
    private final OverlayManager mOverlayManager;
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private float mZoom = 10f;

    MapController(MapView mapView) {
        mMapView = mapView;
        mOverlayManager = new OverlayManager(this);
    }

    public OverlayManager getOverlayManager() {
        return mOverlayManager;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public float getZoomCurrent() {
        return mZoom;
    }

    public void setZoomCurrent(float zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public void zoomIn() {
        setZoomCurrent(mZoom + 1);
    }

    public void zoomOut() {
        setZoomCurrent(mZoom - 1);
    }

    public void setPositionNoAnimationTo(GeoPoint point) {
        mCenter = point;
    }

    public void setPositionAnimationTo(GeoPoint point) {
        mCenter = point;
    }

    public void setPositionAnimationTo(GeoPoint point, float zoom) {
        mCenter = point;
        setZoomCurrent(zoom);
    }

    /**
     * The largest whole zoom at which the spans (in degrees) fit in the view.
     */
    public void setZoomToSpan(double latSpan, double lonSpan) {
        final int width = mMapView.getWidth() > 0 ? mMapView.getWidth() : TILE_SIZE;
        final int height = mMapView.getHeight() > 0 ? mMapView.getHeight() : TILE_SIZE;
        double zoom = MAX_ZOOM;
        if (lonSpan > 0) {
            zoom = Math.min(zoom, Math.log(width * 360.0 / (TILE_SIZE * lonSpan)) / Math.log(2));
        }
        if (latSpan > 0) {
            zoom = Math.min(zoom, Math.log(height * 180.0 / (TILE_SIZE * latSpan)) / Math.log(2));
        }
        setZoomCurrent((float) Math.floor(zoom));
    }

    /**
     * Where the point lies on the view, relative to the centre in the middle of the view.
     */
    public ScreenPoint getScreenPoint(GeoPoint point) {
        final double world = TILE_SIZE * Math.pow(2, mZoom);
        return new ScreenPoint(
                (float) ((x(point) - x(mCenter)) * world + mMapView.getWidth() / 2.0),
                (float) ((y(point) - y(mCenter)) * world + mMapView.getHeight() / 2.0));
    }

    private static double x(GeoPoint point) {
        return (point.getLon() + 180) / 360;
    }

    private static double y(GeoPoint point) {
        final double lat = Math.toRadians(point.getLat());
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }
}
