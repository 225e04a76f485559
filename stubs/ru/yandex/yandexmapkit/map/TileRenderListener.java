/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): a listener of tile drawing.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.map;

/**
 * Listens to the drawing of tiles. The stand-in draws no tiles, so listeners are kept but never told anything.
 */
public interface TileRenderListener {
}
