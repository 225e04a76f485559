/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): the map's startup
 * configuration. Written for this app from its call sites.
 */
package ru.yandex;

import java.util.HashMap;
import java.util.Map;

import ru.yandex.yandexmapkit.map.MapLayer;

/**
 * The layers the map servers offer, by name.
 */
public class ConfigXmlHandler {
    public final Map<String, MapLayer> layers = new HashMap<String, MapLayer>();

    /**
     * Whether the servers offer the named layer; the stand-in's layers carry no zoom range, so any zoom counts.
     */
    public boolean isLayerAvailable(String name, int zoom) {
        return layers.containsKey(name);
    }
}
