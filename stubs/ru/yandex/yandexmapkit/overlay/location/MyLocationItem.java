/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the marker of the user's own position.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.overlay.location;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * The user's position marker.
 */
public class MyLocationItem extends OverlayItem {
    private float mAzimuth;

    public MyLocationItem(GeoPoint geoPoint, Drawable drawable) {
        super(geoPoint, drawable);
    }

    /**
     * The direction the device faces, in degrees from north.
     */
    public void setAzimuth(float azimuth) {
        mAzimuth = azimuth;
    }
}
