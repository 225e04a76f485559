/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): a layer of markers.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

/**
 * A layer holding overlay items, drawn by its render.
 */
public class Overlay implements Comparable<Object> {
    private final MapController mMapController;
    private final List<OverlayItem> mItems = new ArrayList<>();
    private IRender mRender;

    public Overlay(MapController mapController) {
        mMapController = mapController;
    }

    public MapController getMapController() {
        return mMapController;
    }

    public void setIRender(IRender render) {
        mRender = render;
    }

    public void addOverlayItem(OverlayItem item) {
        mItems.add(item);
    }

    public void clearOverlayItems() {
        mItems.clear();
    }

    /**
     * The items added so far, in order.
     */
    public List<OverlayItem> getOverlayItems() {
        return new ArrayList<>(mItems);
    }

    /**
     * The items to draw now; all items by default.
     */
    public List<OverlayItem> prepareDraw() {
        return getOverlayItems();
    }

    /**
     * Drawing order among overlays; plain overlays are all equal.
     */
    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
