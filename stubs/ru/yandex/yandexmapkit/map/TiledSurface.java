/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the tiled map surface; the short
 * name is the library's shortened one that the map internals use. Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.map;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * The surface the tiles are drawn on. The stand-in draws no tiles: it keeps the tile listeners, remembers that a
 * redraw is due, and maps map units to the view.
 */
public class TiledSurface {
    /** Data of a tile that could not be had: empty. */
    public static final byte[] c = new byte[0];
    /** Listeners every tile of the map reports to: the surface's and the overlays'; none in the stand-in. */
    public static TileRenderListener surfaceRenderListener;
    public static TileRenderListener overlayRenderListener;

    private final MapController mMapController;
    private final List<TileRenderListener> mListeners = new ArrayList<TileRenderListener>();
    private boolean mRedraw;

    public TiledSurface(MapController mapController) {
        mMapController = mapController;
    }

    public synchronized void addTileRenderListener(TileRenderListener listener) {
        mListeners.add(listener);
    }

    /**
     * Marks the surface for a redraw.
     */
    public synchronized void invalidate() {
        mRedraw = true;
    }

    /**
     * Whether a redraw is due since the last call.
     */
    public synchronized boolean needsRedraw() {
        final boolean redraw = mRedraw;
        mRedraw = false;
        return redraw;
    }

    /**
     * Where a point in map units lies on the view.
     */
    public PointF toScreen(Point point) {
        final ScreenPoint screenPoint = mMapController.getScreenPoint(CoordConversion.toLL(point));
        return new PointF(screenPoint.getX(), screenPoint.getY());
    }
}
