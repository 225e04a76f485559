/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the text bubble of a marker.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * A balloon: its text, visibility, listener and the item it belongs to.
 */
public class BalloonItem {
    private final GeoPoint mGeoPoint;
    private CharSequence mText;
    private boolean mVisible;
    private OnBalloonListener mListener;
    private OverlayItem mOverlayItem;

    public BalloonItem(Context context, GeoPoint geoPoint) {
        mGeoPoint = geoPoint;
    }

    public void setText(CharSequence text) {
        mText = text;
    }

    public CharSequence getText() {
        return mText;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setOnBalloonListener(OnBalloonListener listener) {
        mListener = listener;
    }

    /**
     * Set by OverlayItem.setBalloonItem.
     */
    public void setOverlayItem(OverlayItem overlayItem) {
        mOverlayItem = overlayItem;
    }

    public OverlayItem getOverlayItem() {
        return mOverlayItem;
    }
}
