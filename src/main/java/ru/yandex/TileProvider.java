/*
 * Supplies map tiles and moves them through their loading states. getTile returns a cached tile or
 * builds and caches a new one for the layer, or a shared empty tile for invalid coordinates.
 * requestTile passes unloaded tiles to the TileCacheLoader. processTile then inspects the loaded
 * data: it either queues a download, marks the tile finished, or writes it back to the cache.
 * updateCacheSize builds the LRU cache from the screen size and density, or reuses one static
 * shared cache when MapView shares memory.
 */
package ru.yandex;

import android.util.DisplayMetrics;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.utils.Utils;

public final class TileProvider {
    private final MapController mapController;
    private final TileCacheLoader tileLoader;
    public TileLruCache tileCache;
    private boolean lastDensity;
    public Tile emptyTile;
    public static boolean downloadDisabled = false;
    public static boolean versionCheckDisabled = false;
    public static TileLruCache sharedCache;

    public TileProvider(TileCacheLoader tileLoader, MapController mapController) {
        // Starting from the opposite of the current density makes updateCacheSize see a change and
        // create the cache on this first call.
        this.lastDensity = !Tile.isHighDensity();
        this.mapController = mapController;
        this.tileLoader = tileLoader;
        updateCacheSize();
        // Key -1 marks the placeholder returned for invalid coordinates; it is created in state 4
        // with load and display levels of 1, so it needs no loading.
        this.emptyTile = new Tile(mapController.getContext(), this, -1L, -1, -1, -1, -1, "", false, true);
        this.emptyTile.state = 4;
        this.emptyTile.addRenderListener(TiledSurface.surfaceRenderListener);
        this.emptyTile.addRenderListener(TiledSurface.overlayRenderListener);
        this.emptyTile.loadLevel = 1;
        this.emptyTile.displayLevel = 1;
    }

    /**
     * Invalid coordinates give the shared emptyTile. An unknown layer on a cache miss gives null,
     * because cachedTile is null there.
     */
    public Tile getTile(int tileX, int tileY, int priority, int layerId) {
        Tile resultTile;
        if (Utils.isValidTile(tileX, tileY, priority)) {
            long cacheKey = Tile.makeKey(tileX, tileY, priority, layerId);
            Tile cachedTile = tileCache.getTile(cacheKey);
            if (cachedTile == null) {
                MapLayer mapLayer = mapController.getMapLayerByLayerId(layerId);
                if (mapLayer != null) {
                    Tile newTile;
                    // Service layers get a PlaceholderTile. Other layers get a normal Tile, with
                    // night mode enabled only when the layer allows it and the controller is in
                    // night mode.
                    if (mapLayer.isService) {
                        newTile = new PlaceholderTile(mapController.getContext(), this,
                                cacheKey, tileX, tileY, priority, layerId, mapLayer.requestName, true);
                    } else {
                        newTile = new Tile(mapController.getContext(), this,
                                cacheKey, tileX, tileY, priority, layerId, mapLayer.requestName, false,
                                mapLayer.isAllowNightMode ? mapController.isNightMode() : false);
                    }
                    newTile.custom = mapLayer.isCustom;
                    resultTile = newTile;
                    // Storing the new tile makes the next request for the same key a cache hit.
                    tileCache.putTile(cacheKey, newTile);
                } else {
                    resultTile = cachedTile;
                }
            } else {
                resultTile = cachedTile;
            }
        } else {
            resultTile = this.emptyTile;
        }
        return resultTile;
    }

    /**
     * Does nothing unless the density changed since the last call. Each column and row count gets
     * three extra tiles: a 1080x1920 screen with 256-pixel tiles gives (5 + 3) * (8 + 3) = 88.
     */
    public void updateCacheSize() {
        if (this.lastDensity != Tile.isHighDensity()) {
            this.lastDensity = Tile.isHighDensity();
            int cacheCapacity;
            int productPositionX = 0;
            DisplayMetrics displayMetrics = mapController.getContext().getResources().getDisplayMetrics();
            if (displayMetrics != null) {
                int tileSize = Tile.getSizeTile();
                double dScreenWidth = (double) displayMetrics.widthPixels;
                double dTileSize = (double) tileSize;
                Double.isNaN(dScreenWidth);
                Double.isNaN(dTileSize);
                int i = (int) (Math.ceil(dScreenWidth / dTileSize) + 3.0d);
                double d = (double) displayMetrics.heightPixels;
                Double.isNaN(d);
                Double.isNaN(dTileSize);
                productPositionX = i * ((int) Math.ceil(d / dTileSize) + 3);
            }
            // The base purge threshold is 37 for high density and 150 otherwise, raised to the
            // screen-based count if that is larger; in the example 88 beats 37 but not 150.
            if (Tile.isHighDensity()) {
                cacheCapacity = 37;
            } else {
                cacheCapacity = 150;
            }
            if (cacheCapacity < productPositionX) {
                cacheCapacity = productPositionX;
            }
            // The variable is reused for the cache's maximum size, 100 or 400 tiles.
            if (Tile.isHighDensity()) {
                productPositionX = 100;
            } else {
                productPositionX = 400;
            }
            // An existing shared cache is reused with the sizes it was first built with, even
            // after a density change.
            if (MapView.isShareMemory()) {
                if (sharedCache == null) {
                    sharedCache = new TileLruCache(cacheCapacity, productPositionX);
                }
                this.tileCache = sharedCache;
            } else {
                this.tileCache = new TileLruCache(cacheCapacity, productPositionX);
            }
        }
    }

    public void touchTile(Tile tile) {
        tileCache.touchTile(tile);
    }

    /**
     * Sets the tile's state from its data. In fetch mode it may queue a download or write the tile
     * to the cache; otherwise it invalidates the surface and may cache.
     */
    public void processTile(Tile tile, boolean isFetchMode) {
        boolean isNetworkNeeded = false;
        if (tile.getData() == null || tile.getData().length <= 0) {
            if (isFetchMode) {
                try {
                    // Without data, a download is queued (state 2) only if downloads are allowed
                    // and the tile is not custom. The tile must also be forced or displayed and
                    // visible; every other case just ends in state 3.
                    if (downloadDisabled || tile.custom || !(tile.forceDownload || (tile.displayed && mapController.isTileVisible(tile)))) {
                        tile.state = 3;
                    } else {
                        tile.state = 2;
                        mapController.getTileDownloader().addTile(tile);
                    }
                } catch (Exception e) {
                    tile.state = 4;
                }
                return;
            }
            // Outside fetch mode a tile without data ends in state 4.
            tile.state = 4;
        } else {
            // Full-detail data sets load level 16, other data level 1.
            if (tile.fullDetail) {
                tile.loadLevel = 16;
            } else {
                tile.loadLevel = 1;
            }
            MapLayer mapLayerByLayerId = mapController.getMapLayerByLayerId(tile.type);
            boolean upToDate = false;
            // Data is current only when version checks are enabled and the tile's version reaches
            // the layer's, or the layer is unknown. When checks are disabled, all data counts as
            // outdated.
            if (!versionCheckDisabled && (mapLayerByLayerId == null || tile.getTileVersion() >= mapLayerByLayerId.version)) {
                int i;
                // The expected scale factor is 0 on normal density and 100 on high density.
                // Placeholder tiles and data under 8 bytes skip this test.
                if (Tile.isHighDensity()) {
                    i = 2;
                } else {
                    i = 1;
                }
                // data rendered for another screen density has to be reloaded
                boolean scaleMismatch = !(tile instanceof PlaceholderTile) && tile.getData().length >= 8
                        && (i * 100) - 100 != tile.getTileScaleFactor();
                upToDate = !scaleMismatch;
            }
            if (upToDate) {
                // Current data cancels a download still pending in state 5 before finishing in
                // state 3.
                if (tile.state == 5) {
                    tile.cancelDownload();
                }
                tile.state = 3;
            } else if (tile.keepOutdated) {
                tile.state = 3;
                if (mapLayerByLayerId != null) {
                    tile.updateVersion(mapLayerByLayerId.version);
                }
            } else {
                isNetworkNeeded = true;
                // A download is queued and state 5 set only in fetch mode with downloads allowed;
                // otherwise the state stays as it was.
                if (!downloadDisabled && isFetchMode) {
                    mapController.getTileDownloader().addTile(tile);
                    tile.state = 5;
                }
            }
            tile.processed = true;
            if (isFetchMode) {
                // In fetch mode only cacheable tiles with current data and no pending download are
                // written back through the loader.
                if (tile.cacheable && tile.state != 5 && !isNetworkNeeded) {
                    tileLoader.cacheTile(tile, this);
                    return;
                }
                return;
            }
            try {
                // Outside fetch mode the surface is redrawn first, and the tile is cached unless
                // it is waiting for the network; any exception is ignored.
                mapController.getTiledSurface().invalidate();
                if (!(tile.state == 5 || isNetworkNeeded)) {
                    tileLoader.cacheTile(tile, this);
                }
            } catch (Exception e2) {
            }
        }
    }

    public TileLruCache getTileCache() {
        return this.tileCache;
    }

    /**
     * State becomes 1 before the loader sees the tile, so a tile past state 0 is requested again
     * only while its load level is still 0.
     */
    public void requestTile(Tile tile) {
        if (tile.state == 0 || tile.loadLevel == 0) {
            tile.state = 1;
            tileLoader.requestTile(tile, this);
        }
    }

    public void notifyTilesChanged() {
        // Wakes the loader's worker so it picks up the changed tiles.
        tileLoader.wakeWorker();
    }

    /**
     * Empties the current cache, then rebuilds it only if the screen density has changed.
     */
    public void resetCache() {
        tileCache.reset();
        updateCacheSize();
    }

    public MapController getMapController() {
        return mapController;
    }
}
