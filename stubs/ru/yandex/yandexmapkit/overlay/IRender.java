/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): draws an overlay's items.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

/**
 * Draws one overlay item on the map canvas.
 */
public interface IRender {
    void draw(Canvas canvas, OverlayItem item);
}
