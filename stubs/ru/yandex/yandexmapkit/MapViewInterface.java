/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the view a map controller draws
 * on. Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit;

/**
 * A view that draws a map.
 */
public interface MapViewInterface {
    /**
     * Asks for the map to be drawn again.
     */
    void notifyRepaint();
}
