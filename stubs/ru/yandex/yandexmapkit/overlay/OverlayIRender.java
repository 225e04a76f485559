/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): base of the renders overlays set.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

/**
 * A render that draws nothing; subclasses draw their items.
 */
public class OverlayIRender implements IRender {
    public OverlayIRender() {
    }

    @Override
    public void draw(Canvas canvas, OverlayItem item) {
    }
}
