/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the overlays of one map.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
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

    /**
     * The items to draw now, each with the render of its overlay: those the visible overlays with a render
     * prepare, overlay by overlay in order of priority.
     */
    public Map<OverlayItem, IRender> prepareDraw() {
        final Map<OverlayItem, IRender> items = new LinkedHashMap<>();
        final List<Overlay> overlays = new ArrayList<>(mOverlays);
        Collections.sort(overlays);
        for (Overlay overlay : overlays) {
            final IRender render = overlay.getIRender();
            if (overlay.isVisible() && render != null) {
                for (OverlayItem item : overlay.prepareDraw()) {
                    if (item != null) {
                        items.put(item, render);
                    }
                }
            }
        }
        return items;
    }
}
