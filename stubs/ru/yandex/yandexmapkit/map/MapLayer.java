/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): a layer the map servers offer.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.map;

/**
 * A map layer: its name in tile requests, its data version and how its tiles are handled.
 */
public class MapLayer {
    /** Tiles of a service layer are placeholders, never looked up on disk. */
    public boolean isService;
    public boolean isAllowNightMode;
    /** Tiles of a custom layer are never downloaded. */
    public boolean isCustom;
    public String requestName;
    public int version;
}
