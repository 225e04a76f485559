/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): the logo on the map.
 * Written for this app from its call sites.
 */
package ru.yandex;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * The logo item; its centre lies half its picture's size from its corner.
 */
public class YaLogoItem extends OverlayItem {
    public YaLogoItem(GeoPoint geoPoint, Drawable drawable) {
        super(geoPoint, drawable);
    }

    public int getOffsetCenterX() {
        return getDrawable() != null ? getDrawable().getIntrinsicWidth() / 2 : 0;
    }

    public int getOffsetCenterY() {
        return getDrawable() != null ? getDrawable().getIntrinsicHeight() / 2 : 0;
    }
}
