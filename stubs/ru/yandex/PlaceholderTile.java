/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): a tile of a service
 * layer. Written for this app from its call sites.
 */
package ru.yandex;

import android.content.Context;

import ru.yandex.yandexmapkit.map.Tile;

/**
 * A tile of a service layer: never looked up on disk, never shown in night colours.
 */
public class PlaceholderTile extends Tile {
    public PlaceholderTile(Context context, TileProvider provider, long key, int x, int y, int zoom, int layerId,
            String requestName, boolean service) {
        super(context, provider, key, x, y, zoom, layerId, requestName, service, false);
    }
}
