/*
 * Shows traffic jams on the map: once a style file is downloaded and parsed into JamsData, the
 * overlay requests vector jam tiles for the area around the viewport and caches at most one parsed
 * JamsTile per zoom level. Map events, startup and visibility changes all go through update, which
 * expires stale tiles, refreshes the nearest informer and calls requestTile when the cached tile
 * no longer covers the view. The downloader calls back onCreateDownloadJob to build the URL and
 * onFinishDownload to parse the response, which feeds onTileLoaded. The pending-request list, tile
 * array and flags are shared between these paths, with the list guarded by synchronized blocks on
 * this.
 */
package ru.yandex;

import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.StartupController.StartupListener;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.Utils;

public final class JamsOverlay extends Overlay implements StartupListener, OnMapListener, DownloadHandler {

    /**
     * Static and shared by all overlays; zoom levels below it are never requested, looked up or
     * used for informers.
     */
    public static int        minZoom     = 4;
    /**
     * Indexed by zoom level 0 to 22, each slot keeps the latest accepted tile for that zoom or
     * null; lookups search it for the nearest zoom present.
     */
    public final JamsTile[]  tiles;
    /**
     * Holds TileCoord requests; requestTile replaces its contents with a single entry, and every
     * access except the emptiness check in updateInformer happens inside synchronized(this).
     */
    private final ArrayList  pendingRequests;
    private final MapController mapController;
    private final TileRenderListener2 renderListener;
    /**
     * Parsed style data from the first download; while null, requestTile does nothing and a
     * visible overlay's update asks for the styles instead.
     */
    private JamsData         jams;
    private boolean          visible;
    private JamInformer      selectedInformer;
    /**
     * Exposed through isJamsEmpty and recomputed on every updateInformer call.
     */
    private boolean          jamsEmpty;
    /**
     * Set when a parse fails on the last attempt, or after repeated HTTP failures while visible;
     * cleared by the next 200 response with data.
     */
    private boolean          downloadFailed;
    private final Paint      paint;

    public JamsOverlay(MapController mapController) {
        super(mapController);
        new Point();
        this.mapController = mapController;
        this.tiles = new JamsTile[23];
        this.pendingRequests = new ArrayList();
        this.renderListener = new TileRenderListener2(this);
        this.paint = new Paint();
        this.paint.setAntiAlias(false);
        // Registers for tile rendering, startup and map events; onStartup and onMapActionEvent
        // both lead to update.
        mapController.getTiledSurface().addTileRenderListener(this.renderListener);
        mapController.getStartupController().addStartupListener(this);
        mapController.addMapListener(this);
    }

    /**
     * Accepts a parsed tile only when it reported no error (errorCode -1) and carried a meta
     * section; any other result empties the pending list so a new request can be made.
     */
    private void onTileLoaded(JamsTile tile) {
        synchronized (this) {
            if(tile != null && tile.errorCode == -1 && tile.meta != null) {
                int tileId = tile.tileId;
                byte zoom = tile.zoom;
                // A newer tile at the same zoom simply replaces the older one.
                this.tiles[tile.zoom] = tile;
                synchronized (this) {
                    ArrayList<TileCoord> idx = this.pendingRequests;
                    for (TileCoord request : idx) {

                        // Removes the first pending request whose point lies strictly inside the
                        // tile's rectangle; break leaves the loop right after the removal, so
                        // iteration does not continue over the modified list.
                        if(request.zoom == tile.zoom && request.x > tile.tileX
                                && request.x < tile.tileX + tile.tileWidth
                                && request.y > tile.tileY
                                && request.y < tile.tileY + tile.tileHeight) {
                            this.pendingRequests.remove(request);
                            break;
                        }
                    }
                }

                long ts = tile.meta.time;

                // drop tiles older than the one just loaded
                for(int i = 0; i < this.tiles.length; ++i) {
                    JamsTile jt = this.tiles[i];
                    // Every stored tile passed the meta check above, so meta is not null here;
                    // tiles with an older time are cleared, so a time-200 tile evicts a cached
                    // time-150 tile at any zoom, even one the new tile doesn't cover.
                    if(jt != null && jt.meta.time < ts) {
                        this.tiles[i] = null;
                    }
                }

                // Passing true keeps the current informer if the viewport falls outside every
                // cached tile.
                this.updateInformer(true);
                this.mapController.notifyRepaint();
            } else {
                // Rejected tiles leave the cache untouched.
                this.pendingRequests.clear();
            }
        }
    }

    /**
     * Reports whether a pending request at the same zoom lies strictly within one map size of the
     * given point on each axis; such a request makes a new one redundant.
     */
    private boolean hasPendingRequest(TileCoord request) {
        int mapWidth = this.mapController.getWidth();
        int mapHeight = this.mapController.getHeight();
        // Shift binds looser than subtraction, so this is mapWidth << (23 - zoom), the screen
        // width scaled by 2^(23 - zoom); e.g. 480 px at zoom 15 gives 480 << 8 = 122880.
        int mapSizeX = mapWidth << 23 - request.zoom;
        int mapSizeY = mapHeight << 23 - request.zoom;
        int minX = request.x - mapSizeX;
        int minY = request.y - mapSizeY;
        int maxX = request.x + mapSizeX;
        int maxY = request.y + mapSizeY;
        synchronized (this) {
            Iterator iterator = this.pendingRequests.iterator();

            TileCoord other;
            do {
                if(!iterator.hasNext()) {
                    return false;
                }

                other = (TileCoord)iterator.next();
            } while(other.zoom != request.zoom || other.x <= minX || other.x >= maxX || other.y <= minY || other.y >= maxY);

            return true;
        }
    }

    /**
     * Queues a tile download only when styles are loaded, the zoom reaches minZoom, no nearby
     * request is pending, the configuration offers the "semaphores" layer at this zoom and the map
     * has a nonzero size; failing any check does nothing.
     */
    private void requestTile(TileCoord request) {
        if(this.jams != null && request.zoom >= minZoom) {
            if(!this.hasPendingRequest(request)) {
                if(Downloader.config != null && Downloader.config.isLayerAvailable("semaphores", request.zoom)) {
                    Downloader.config.layers.get("semaphores");
                    if(this.getMapController().getWidth() != 0 && this.getMapController().getHeight() != 0) {
                        synchronized (this) {
                            // The list is replaced, not appended to, so at most one request is
                            // pending after this call.
                            this.pendingRequests.clear();
                            this.pendingRequests.add(request);
                        }

                        // Queue 2 is the tile queue; onCreateDownloadJob builds its URL from the
                        // map's position at that moment, not from request.
                        this.mapController.getDownloader().downloadProccess(this, 2);
                    }
                }
            }
        }
    }

    protected JamsData getJams() {
        return this.jams;
    }

    /**
     * Returns the cached jam tile to draw under a map tile, or null when the zoom is below
     * minZoom, no tile is cached near it, or the chosen tile doesn't overlap the map tile.
     */
    public synchronized JamsTile findTile(Tile forTile) {
        if(forTile.zoom >= minZoom) {
            int zoom = forTile.zoom;
            JamsTile best = this.tiles[forTile.zoom];
            if(best == null) {
                // Without an exact match, first take the nearest cached zoom below.
                for(int dz = zoom - 1; dz >= minZoom; --dz) {
                    if(this.tiles[dz] != null) {
                        best = this.tiles[dz];
                        break;
                    }
                }

                for(int z = zoom + 1; z <= 17; ++z) {
                    if(this.tiles[z] != null) {
                        // The higher zoom wins only if strictly closer: for zoom 10 with tiles at
                        // 8 and 11, 2 <= 1 fails and 11 is used; with 9 and 11 the tie keeps 9.
                        // Only the first filled slot above is considered.
                        if(best != null && zoom - best.zoom <= this.tiles[z].zoom - zoom) {
                            break;
                        }

                        best = this.tiles[z];
                        break;
                    }
                }
            }

            if(best != null) {
                // mult brings map-tile indexes into the same 2^(23 - zoom)-scaled coordinates as
                // the jam tile bounds, after << 7 multiplies each index by 128; e.g. i = 3 at zoom
                // 21 gives 4 * 384 = 1536.
                float mult = (float)Math.pow(2.0D, (double)(23 - forTile.zoom));
                float fsize = Tile.getFactorScaleTile();
                int x = (int)(mult * (float)(forTile.i << 7));
                int y = (int)(mult * (float)(forTile.j << 7));
                // Width and height use the tile size times its scale factor, in the same scaled
                // units.
                int width = (int)(mult * (float)Tile.getSizeTile() * fsize);
                int height = (int)(mult * (float)Tile.getSizeTile() * fsize);
                if(Utils.intersects(x, y, width, height, best.tileX, best.tileY, best.tileWidth, best.tileHeight)) {
                    return best;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Central refresh path: loads styles first if needed, drops expired tiles, refreshes the
     * informer and, unless the cached tile still covers the view, requests a new tile; force skips
     * the visibility and coverage checks.
     */
    public void update(boolean force) {
        if(this.jams == null && this.visible) {
            // Queue 1 fetches the style file; the first tile request follows from onFinishDownload
            // once it parses.
            this.mapController.getDownloader().downloadProccess(this, 1);
        } else {
            MapModel model = this.mapController.getMapModel();
            int x;
            int y;
            int zoom;
            // Position and zoom are read together under the model's lock so they describe the same
            // map state.
            synchronized (model) {
                x = model.getX();
                y = model.getY();
                zoom = model.getZoom();
                this.mapController.getMapRotator();
            }

            JamsTile tile = this.tiles[zoom];
            boolean updated = false;
            int i;
            // Expiry is checked only for the current zoom's tile, but once that has expired every
            // expired tile is cleared.
            if(tile != null && tile.isExpired()) {
                for(i = 0; i < this.tiles.length; ++i) {
                    if(this.tiles[i] != null && this.tiles[i].isExpired()) {
                        this.tiles[i] = null;
                    }
                }

                updated = true;
            }

            // After clearing, false lets updateInformer drop the informer if no tile covers the
            // view; otherwise the current one is kept.
            this.updateInformer(!updated);
            if(updated) {
                this.mapController.notifyRepaint();
            }

            if(!force) {
                if(!this.visible) {
                    return;
                }

                // a fresh tile is only replaced once the viewport leaves it
                if(tile != null && !tile.isRetryDue()) {
                    boolean outside = false;
                    if(zoom >= minZoom) {
                        int mapWidth = this.mapController.getWidth();
                        int mapHeight = this.mapController.getHeight();
                        int mapSizeX = mapWidth << 23 - zoom;
                        int mapSizeY = mapHeight << 23 - zoom;
                        // The viewport rectangle is centered on x, y and sized by the map's scaled
                        // width and height; returning early keeps the fresh tile while the two
                        // still intersect.
                        outside = !Utils.intersectsLong((long)(x - (mapSizeX >> 1)), (long)(y - (mapSizeY >> 1)), (long)mapSizeX, (long)mapSizeY, (long)tile.tileX, (long)tile.tileY, (long)tile.tileWidth, (long)tile.tileHeight);
                    }

                    if(!outside) {
                        return;
                    }
                }
            }

            // Reached when forced, when no tile is cached at this zoom, when its retry time has
            // passed, or when the view has left it; requestTile still applies its own checks.
            this.requestTile(new TileCoord(x, y, zoom));
        }

    }

    /**
     * Picks the informer nearest to the map center from the cached tile covering that center,
     * using the same nearest-zoom search as findTile, then recomputes jamsEmpty and notifies the
     * controller; download=true keeps the previous informer when no covering tile is found.
     */
    public void updateInformer(boolean download) {
        JamsTile tile = null;
        if(this.visible) {
            try {
                int x = this.mapController.getMapModel().getX();
                int y = this.mapController.getMapModel().getY();
                int zoom = this.mapController.getMapModel().getZoom();
                if(zoom >= minZoom) {
                    JamsTile jt = this.tiles[zoom];
                    if(jt == null) {
                        int z;
                        for(z = zoom - 1; z >= minZoom; --z) {
                            if(this.tiles[z] != null) {
                                jt = this.tiles[z];
                                break;
                            }
                        }

                        for(z = zoom + 1; z <= 17; ++z) {
                            if(this.tiles[z] != null) {
                                if(jt != null && zoom - jt.zoom <= this.tiles[z].zoom - zoom) {
                                    break;
                                }

                                jt = this.tiles[z];
                                break;
                            }
                        }
                    }

                    // Bounds here are inclusive, unlike the strict checks in onTileLoaded and
                    // hasPendingRequest.
                    if(jt != null && x >= jt.tileX && x <= jt.tileX + jt.tileWidth && y >= jt.tileY && y <= jt.tileY + jt.tileHeight) {
                        tile = jt;
                    }
                }
            } catch (Throwable e) {
                tile = null;
            }

            if(tile != null) {
                if(tile.informerCount > 0) {
                    // Defaults to the first informer before the distance search replaces it.
                    this.selectedInformer = tile.informers[0];
                    GeoPoint position = this.mapController.getMapModel().getPosition().toGeoPoint();
                    double minDistance = 1.7976931348623157E308D;
                    int bestInformer = -1;

                    // Linear scan for the smallest distance; null slots are skipped, and if every
                    // slot is null the selection becomes null.
                    for(int k = 0; k < tile.informerCount; ++k) {
                        if(tile.informers[k] != null) {
                            double distance = CoordConversion.getDistance(position.getLat(), position.getLon(), tile.informers[k].lat, tile.informers[k].lon);
                            if(distance < minDistance) {
                                minDistance = distance;
                                bestInformer = k;
                            }
                        }
                    }

                    if(bestInformer >= 0) {
                        this.selectedInformer = tile.informers[bestInformer];
                    } else {
                        this.selectedInformer = null;
                    }
                } else {
                    this.selectedInformer = null;
                }
            } else if(!download) {
                this.selectedInformer = null;
            }
        }

        boolean empty;
        if(tile == null && this.selectedInformer == null) {
            // Reached only with no tile and no informer: empty is false just when nothing is
            // pending and styles are loaded, so an outstanding request or missing styles both give
            // true.
            empty = this.pendingRequests.isEmpty() && this.jams != null ? false : true;
        } else {
            empty = false;
        }

        // An invisible overlay never reports empty.
        this.jamsEmpty = empty && this.visible;
        this.mapController.jamsInformerIsUpdated(this.selectedInformer);
        this.mapController.notifyRepaint();
    }

    public boolean isJamsEmpty() {
        return this.jamsEmpty;
    }

    public boolean isDownloadFailed() {
        return this.downloadFailed;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Builds the download for a queue: 1 for the gzipped style file, 2 for the vector jam tile
     * around the current position; other ids give null.
     */
    @Override
    public DownloadJob onCreateDownloadJob(int queueID) {
        DownloadJob job;
        if(queueID == 1) {
            StringBuilder request = (new StringBuilder(Downloader.getServer(7))).append("/tjamstyles.gz");
            job = new DownloadJob(1, request.toString(), this);
            return job;
        } else if(queueID == 2) {
            // The request area comes from the model's current position at the time the job is
            // built.
            TileCoord req_time = this.mapController.getMapModel().getPosition();
            int[] req_data = new int[6];
            req_data[0] = req_time.zoom;
            int mapWidth = this.mapController.getWidth();
            int mapHeight = this.mapController.getHeight();
            int mapSizeX = mapWidth << 23 - req_time.zoom;
            int mapSizeY = mapHeight << 23 - req_time.zoom;
            // left and top are the viewport's top-left corner: the center minus half the scaled
            // map size.
            int left = req_time.x - (mapSizeX >> 1);
            int top = req_time.y - (mapSizeY >> 1);
            Point points = new Point();
            // The requested area extends one map size beyond the viewport on each side, three map
            // sizes in all: with mapSizeX 122880 and x 1000000, left is 938560 and the area spans
            // 815680 to 1184320.
            points.x = (double)(left - mapSizeX);
            points.y = (double)(top - mapSizeY);
            req_data[1] = (int)points.x;
            req_data[2] = (int)points.y;
            GeoPoint topLeft = CoordConversion.toLL(points);
            points.x = (double)(left + (mapSizeX << 1));
            points.y = (double)(top + (mapSizeY << 1));
            // req_data holds zoom, x, y, width and height of that area, later passed to the
            // JamsTile constructor in onFinishDownload.
            req_data[3] = (int)points.x - req_data[1];
            req_data[4] = (int)points.y - req_data[2];
            GeoPoint downRight = CoordConversion.toLL(points);
            StringBuilder urlB = new StringBuilder(Downloader.getServer(7));
            urlB.append("/jamsvec?");
            urlB.append("zoom=").append(req_time.zoom);
            urlB.append("&tl_lat=").append(Utils.formatCoordinate(topLeft.getLat()));
            urlB.append("&tl_lon=").append(Utils.formatCoordinate(topLeft.getLon()));
            urlB.append("&br_lat=").append(Utils.formatCoordinate(downRight.getLat()));
            urlB.append("&br_lon=").append(Utils.formatCoordinate(downRight.getLon()));
            // packetid is computed from the same formatted corner coordinates and zoom as the
            // query, plus the device UUID bytes.
            long packetId = Downloader.computePacketId((new StringBuilder(50)).append(Utils.formatCoordinate(topLeft.getLat())).append(Utils.formatCoordinate(topLeft.getLon())).append(Utils.formatCoordinate(downRight.getLat())).append(Utils.formatCoordinate(downRight.getLon())).append(req_time.zoom).toString().getBytes(), Downloader.getUUIDBytes());
            urlB.append("&packetid=").append(packetId);
            urlB.append("&gzip&betajams");
            DownloadJob job1 = new DownloadJob(2, (new StringBuilder(String.valueOf(urlB.toString()))).toString(), this);
            // userData carries the tile bounds to onFinishDownload, where they become the tile
            // rectangle used for coverage checks.
            job1.setUserData(req_data);
            return job1;
        } else {
            return null;
        }
    }

    /**
     * Handles a finished job: on HTTP 200 with data, parses styles (type 1) or a tile (type 2),
     * unzipping when the bytes are gzip; any other response clears pending requests and refreshes
     * the informer. Returns true only after a successful parse.
     */
    @Override
    public boolean onFinishDownload(DownloadJob job, boolean last) {
        int responseCode = job.getResponseCode();
        boolean success = false;
        if(responseCode == 200 && job.getData() != null) {
            InputStream is = new ByteArrayInputStream(job.getData());
            // Any 200 response with data clears the failure flag before parsing.
            this.downloadFailed = false;
            int type = job.getType();
            if(type == 1) {
                try {
                    if(job.getData() != null) {
                        if(Utils.isGzip(job.getData())) {
                            is = new GZIPInputStream(is);
                        }

                        CyrillicReader reader = new CyrillicReader(is);
                        // jams is assigned before parsing, so a parse failure is undone by the
                        // catch below resetting it to null.
                        XmlParser.parse(this.jams = new JamsData(), reader);
                        if(this.visible) {
                            // A visible overlay requests its first tile straight after the styles
                            // arrive, since requestTile needs jams.
                            this.requestTile(this.mapController.getMapModel().getPosition());
                        }

                        success = true;
                    }
                } catch (Throwable e) {
                    this.jams = null;
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        ;
                    }
                }
            } else if(type == 2) {
                try {
                    if(job.getData() != null) {
                        if(Utils.isGzip(job.getData())) {
                            is = new GZIPInputStream(is);
                        }

                        // The five ints set as user data in onCreateDownloadJob: zoom, x, y,
                        // width, height.
                        int[] params = (int[])job.getUserData();
                        JamsTile tile = new JamsTile(params[0], params[1], params[2], params[3], params[4]);
                        InputStreamReader reader = new InputStreamReader(is);
                        XmlParser.parse(tile, reader);
                        // onTileLoaded makes the acceptance check; success is set even when it
                        // rejects the tile for an error code or missing meta.
                        this.onTileLoaded(tile);
                        success = true;
                    }
                } catch (Throwable e) {
                    // A parse failure empties the list so the next update can request again.
                    synchronized (this) {
                        this.pendingRequests.clear();
                    }
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        ;
                    }
                }
            } else {
                return false;
            }

            // A failed parse marks the download failed only on the last attempt.
            if(!success && last) {
                this.downloadFailed = true;
            }

            return success;
        } else {
            // Once set, the flag stays set, and otherwise it is raised after 4 or more retries,
            // but only while visible; an invisible overlay always resets it to false.
            this.downloadFailed = this.isVisible() && (this.downloadFailed || job.getRetryCount() >= 4);
            synchronized (this) {
                this.pendingRequests.clear();
            }

            this.updateInformer(true);
        }

        return false;
    }

    @Override
    public void onMapActionEvent(MapEvent event) {
        int msg = event.getMsg();
        // Events 3, 6 and 9 trigger a non-forced update; other events are ignored.
        if(msg == 3 || msg == 6 || msg == 9) {
            this.update(false);
        }

    }

    @Override
    public void onStartDownload(int type) {}

    @Override
    public void onStartup(ConfigXmlHandler cfg) {
        this.update(false);
    }

    @Override
    public synchronized void setVisible(boolean visible) {
        this.visible = visible;
        this.update(false);
        this.mapController.notifyRepaint();
    }
}
