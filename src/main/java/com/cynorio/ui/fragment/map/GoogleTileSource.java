package com.cynorio.ui.fragment.map;

import org.osmdroid.tileprovider.MapTile;

/**
 * Google road map tiles for the osmdroid map, used when the map preference is not
 * "OpenStreetMap". The tile servers are taken in turn by osmdroid's base URL rotation.
 */
public class GoogleTileSource extends TileSource {

    /**
     * The entries differ only in host, so a change to the path or layer parameter must be made in
     * all four.
     */
    private static final String[] BASE_URLS = {
            "https://mt0.google.com/vt/lyrs=m",
            "https://mt1.google.com/vt/lyrs=m",
            "https://mt2.google.com/vt/lyrs=m",
            "https://mt3.google.com/vt/lyrs=m"
    };

    public GoogleTileSource() {
        super("Google", 1, 20, 256, ".png", BASE_URLS);
    }

    /**
     * Gives base + "&x=..&y=..&z=..", e.g. ".../vt/lyrs=m&x=100&y=200&z=15".
     */
    @Override
    public String getTileURLString(final MapTile aTile) {
        // The base URLs already carry a query parameter, so the tile coordinates are joined with
        // "&" rather than "?".
        return getBaseUrl() + "&x=" + aTile.getX() + "&y=" + aTile.getY() + "&z=" + aTile.getZoomLevel();
    }
}
