/*
 * Serves map tiles at zoom 5 to 19 from the OsmTiles URLs, with the tile size scaled by screen
 * density (density 2.0 gives 512 px tiles).
 */
package com.cynorio.ui.fragment.map;

import com.cynorio.App;
import com.cynorio.db.OsmTiles;

import org.osmdroid.tileprovider.MapTile;

public class MapnikTileSource extends TileSource {

	public MapnikTileSource(App app) {
		super("Mapnik", 5, 19,
                                (int) (256 * app.getBaseContext().getResources().getDisplayMetrics().density), ".png",
				OsmTiles.getTileUrls());
	}

	@Override
	public String getTileURLString(final MapTile aTile) {
		// Builds the URL from the first base URL plus zoom/x/y and the extension, e.g. base +
		// "12/2200/1343.png".
		return OsmTiles.getTileUrls()[0] + aTile.getZoomLevel() + "/" + aTile.getX() + "/"
				+ aTile.getY() + mImageFilenameEnding;
	}
}
