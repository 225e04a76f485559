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
    private final String mApiKey;

    public MapView(Context context, String apiKey) {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xDC));
        mApiKey = apiKey;
        mMapController = new MapController(this);
    }

    /**
     * Whether all maps share one tile cache: each map keeps its own.
     */
    public static boolean isShareMemory() {
        return false;
    }

    public MapController getMapController() {
        return mMapController;
    }

    String getApiKey() {
        return mApiKey;
    }
}
