/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the layer of the user's own position.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;

/**
 * The stand-in has no location source, so there is never a position item.
 */
public class MyLocationOverlay extends Overlay {
    private boolean mEnabled;
    private Handler mHandler;

    public MyLocationOverlay(MapController mapController) {
        super(mapController);
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public Context getContext() {
        return getMapController().getContext();
    }

    /**
     * The handler of the overlay's messages on the main thread: each one (such as a new azimuth of the
     * position marker) has the map drawn again.
     */
    public synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    getMapController().notifyRepaint();
                }
            };
        }
        return mHandler;
    }

    /**
     * Moves the map to the user's position, when it is known.
     */
    public void findMe() {
        final MyLocationItem item = getMyLocationItem();
        if (item != null) {
            getMapController().setPositionAnimationTo(item.getGeoPoint());
        }
    }

    /**
     * The marker of the current position; null while no position is known.
     */
    public MyLocationItem getMyLocationItem() {
        return null;
    }
}
