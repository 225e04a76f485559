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
    /** Items that keep their place on the view instead of following their point. */
    protected final List<OverlayItem> fixedItems = new ArrayList<>();
    private final MapController mMapController;
    private final List<OverlayItem> mItems = new ArrayList<>();
    private IRender mRender;
    private boolean mVisible = true;
    private byte mPriority;

    public Overlay(MapController mapController) {
        mMapController = mapController;
    }

    public MapController getMapController() {
        return mMapController;
    }

    public void setIRender(IRender render) {
        mRender = render;
    }

    public IRender getIRender() {
        return mRender;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * Drawing priority among overlays.
     */
    public void setPriority(byte priority) {
        mPriority = priority;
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
        return getPrepareDrawList();
    }

    /**
     * The items prepareDraw gives by default: all items.
     */
    public List<OverlayItem> getPrepareDrawList() {
        return getOverlayItems();
    }

    /**
     * Drawing order among overlays: by priority.
     */
    @Override
    public int compareTo(Object another) {
        return another instanceof Overlay ? mPriority - ((Overlay) another).mPriority : 0;
    }
}
