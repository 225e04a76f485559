/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the map view drawn on a surface.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.os.Looper;
import android.view.SurfaceView;

/**
 * A surface the map is drawn on from its own looper thread. The stand-in draws no map.
 */
public class MapSurfaceView extends SurfaceView {
    public MapSurfaceView(Context context) {
        super(context);
    }

    /**
     * Draws the next frame: the stand-in has none to draw, so it only asks the view to be drawn again.
     */
    public void doRepaint() {
        postInvalidate();
    }

    /**
     * Ends the drawing thread; called on that thread.
     */
    public void doQuit() {
        Looper.myLooper().quit();
    }
}
