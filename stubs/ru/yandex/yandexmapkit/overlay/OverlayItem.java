/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): a marker at a point, with its balloon.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * A marker: its point, picture, balloon and vertical offset in pixels.
 */
public class OverlayItem implements Comparable<OverlayItem> {
    private final GeoPoint mGeoPoint;
    private final Drawable mDrawable;
    private BalloonItem mBalloonItem;
    private int mOffsetY;
    private ScreenPoint mScreenPoint;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        mGeoPoint = geoPoint;
        mDrawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return mGeoPoint;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    /**
     * Attaches the balloon; the balloon then reports this item as its own.
     */
    public void setBalloonItem(BalloonItem balloonItem) {
        mBalloonItem = balloonItem;
        if (balloonItem != null) {
            balloonItem.setOverlayItem(this);
        }
    }

    public void setOffsetY(int offsetY) {
        mOffsetY = offsetY;
    }

    /**
     * Pins the item to a place on the view.
     */
    public void setScreenPoint(ScreenPoint screenPoint) {
        mScreenPoint = screenPoint;
    }

    /**
     * Drawing order among items; items are all equal, so a sort keeps their order.
     */
    @Override
    public int compareTo(OverlayItem another) {
        return 0;
    }
}
