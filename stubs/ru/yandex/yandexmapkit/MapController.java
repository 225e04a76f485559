/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the camera of one map (centre and zoom).
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.JamInformer;
import ru.yandex.MapRotator;
import ru.yandex.TileDownloader;
import ru.yandex.TileProvider;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Keeps the centre and zoom the app sets and reads back. Moves happen at once, animated or not;
 * points map to the view by the Web Mercator projection with 256-pixel tiles.
 */
public class MapController {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 17f;
    private static final int TILE_SIZE = 256;

    /** Map controls; the stand-in shows none. */
    public View zoomInButton;
    public View zoomOutButton;
    public View findMeButton;
    public View semaphoreButton;
    /** The traffic jams layer; the stand-in has none. */
    public Overlay jams;
    public final OverlayManager mOverlayManager;

    private final MapView mMapView;
    private final MapViewInterface mView;
    private final TiledSurface mTiledSurface;
    private final MapModel mMapModel;
    private final StartupController mStartupController = new StartupController();
    private final List<OnMapListener> mMapListeners = new ArrayList<OnMapListener>();
    private Downloader mDownloader;
    private TileDownloader mTileDownloader;
    private MapRotator mMapRotator;
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private float mZoom = 10f;

    MapController(MapView mapView) {
        this(null, mapView);
    }

    /**
     * The controller of a map drawn on view (null: on mapView itself) inside mapView.
     */
    public MapController(MapViewInterface view, MapView mapView) {
        mView = view;
        mMapView = mapView;
        mOverlayManager = new OverlayManager(this);
        mTiledSurface = new TiledSurface(this);
        mMapModel = new MapModel(this);
    }

    public Context getContext() {
        return mMapView.getContext();
    }

    public MapView getMapView() {
        return mMapView;
    }

    public String getApiKey() {
        return mMapView.getApiKey();
    }

    public int getWidth() {
        return mMapView.getWidth();
    }

    public int getHeight() {
        return mMapView.getHeight();
    }

    public TiledSurface getTiledSurface() {
        return mTiledSurface;
    }

    public MapModel getMapModel() {
        return mMapModel;
    }

    public StartupController getStartupController() {
        return mStartupController;
    }

    /**
     * Keeps a listener of map events; the stand-in's map sends none.
     */
    public synchronized void addMapListener(OnMapListener listener) {
        mMapListeners.add(listener);
    }

    public synchronized Downloader getDownloader() {
        if (mDownloader == null) {
            mDownloader = new Downloader(getApiKey());
        }
        return mDownloader;
    }

    public synchronized TileDownloader getTileDownloader() {
        if (mTileDownloader == null) {
            mTileDownloader = new TileDownloader(this, getApiKey());
        }
        return mTileDownloader;
    }

    /**
     * The tile store: the stand-in draws no tiles, so it keeps none.
     */
    public TileProvider getTileStorage() {
        return null;
    }

    public synchronized MapRotator getMapRotator() {
        if (mMapRotator == null) {
            mMapRotator = new MapRotator(this);
        }
        return mMapRotator;
    }

    /**
     * The layer of an id; the stand-in has no startup configuration, so it knows no layers.
     */
    public MapLayer getMapLayerByLayerId(int layerId) {
        return null;
    }

    public boolean isNightMode() {
        return false;
    }

    /**
     * Whether the tile is of the current zoom and lies at least partly on the view.
     */
    public boolean isTileVisible(Tile tile) {
        if (tile.zoom != (int) mZoom || tile.zoom < 0 || tile.zoom > 23) {
            return false;
        }
        final double size = 128L << (23 - tile.zoom);
        final ScreenPoint topLeft = getScreenPoint(CoordConversion.toLL(new Point(tile.i * size, tile.j * size)));
        final ScreenPoint bottomRight = getScreenPoint(
                CoordConversion.toLL(new Point((tile.i + 1) * size, (tile.j + 1) * size)));
        return topLeft.getX() < getWidth() && bottomRight.getX() > 0
                && topLeft.getY() < getHeight() && bottomRight.getY() > 0;
    }

    /**
     * The stand-in shows no jams button, so the informer of the view's centre is not shown.
     */
    public void jamsInformerIsUpdated(JamInformer informer) {
    }

    public void setJamsVisible(boolean visible) {
        if (jams != null) {
            jams.setVisible(visible);
        }
    }

    /**
     * Asks for the map to be drawn again.
     */
    public void notifyRepaint() {
        if (mView != null) {
            mView.notifyRepaint();
        } else {
            mMapView.postInvalidate();
        }
    }

    /**
     * Draws the map under the overlays: the stand-in's plain background.
     */
    public void drawMap(Canvas canvas) {
        final Drawable background = mMapView.getBackground();
        if (background instanceof ColorDrawable) {
            canvas.drawColor(((ColorDrawable) background).getColor());
        }
    }

    /**
     * The stand-in's map does not move by touch.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean onTrackballEvent(MotionEvent event) {
        return false;
    }

    /**
     * The view's size changed: the map is drawn anew.
     */
    public void sizeChanged(int width, int height) {
        mTiledSurface.invalidate();
    }

    /**
     * Starts the map's work when its surface is shown; the stand-in loads and animates nothing.
     */
    public void startAll() {
    }

    public void stopAll() {
    }

    public void surfaceCreated() {
    }

    public void surfaceDestroyed() {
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
