/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): a listener of map events.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.map;

/**
 * Told of map events.
 */
public interface OnMapListener {
    void onMapActionEvent(MapEvent event);
}
