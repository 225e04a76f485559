/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the overlays of one map.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

/**
 * Holds the overlays added to a map, and its own-position overlay.
 */
public class OverlayManager {
    private final List<Overlay> mOverlays = new ArrayList<>();
    private final MyLocationOverlay mMyLocation;

    OverlayManager(MapController mapController) {
        mMyLocation = new MyLocationOverlay(mapController);
        mOverlays.add(mMyLocation);
    }

    public void addOverlay(Overlay overlay) {
        mOverlays.add(overlay);
    }

    public MyLocationOverlay getMyLocation() {
        return mMyLocation;
    }
}
