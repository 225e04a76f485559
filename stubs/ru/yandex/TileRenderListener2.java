/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): the tile listener of
 * the jams overlay. Written for this app from its call sites.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.map.TileRenderListener;

/**
 * Listens to the tiles the map draws on behalf of a jams overlay.
 */
public class TileRenderListener2 implements TileRenderListener {
    final JamsOverlay overlay;

    public TileRenderListener2(JamsOverlay overlay) {
        this.overlay = overlay;
    }
}
