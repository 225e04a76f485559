/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the layer of the user's own position.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.overlay.location;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;

/**
 * The stand-in has no location source, so there is never a position item.
 */
public class MyLocationOverlay extends Overlay {
    private boolean mEnabled;

    public MyLocationOverlay(MapController mapController) {
        super(mapController);
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * The marker of the current position; null while no position is known.
     */
    public MyLocationItem getMyLocationItem() {
        return null;
    }
}
