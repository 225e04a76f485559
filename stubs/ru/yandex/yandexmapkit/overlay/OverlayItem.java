/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): a marker at a point, with its balloon.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * A marker: its point, picture, balloon and vertical offset in pixels.
 */
public class OverlayItem {
    private final GeoPoint mGeoPoint;
    private final Drawable mDrawable;
    private BalloonItem mBalloonItem;
    private int mOffsetY;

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
}
