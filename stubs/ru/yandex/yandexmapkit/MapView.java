/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the map view. It shows no map, only a plain
 * background; the app's overlays and camera state are kept by its MapController.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/**
 * The map view, made with the API key the app passes.
 */
public class MapView extends FrameLayout {
    private final MapController mMapController;

    public MapView(Context context, String apiKey) {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xDC));
        mMapController = new MapController(this);
    }

    public MapController getMapController() {
        return mMapController;
    }
}
