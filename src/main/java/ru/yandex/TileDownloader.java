/*
 * Fetches map tiles from a tile server in batches on one background thread and passes each result
 * to the map's tile storage. Callers queue tiles with addTile, which keys them in the concurrent
 * pendingTiles map and starts the thread. run then repeatedly builds a batch of the visible tiles
 * nearest the map position, posts it as gzipped XML in a multipart request, and reads back a
 * binary reply carrying a status and a size for each tile. applyTileData turns each per-tile
 * result into tile state and removes finished tiles, while tiles left in the map are picked again
 * on a later pass; stop and reset end the loop and drop the queue.
 */
package ru.yandex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.Utils;

public class TileDownloader implements Runnable {

    /**
     * Value sent for the "gzip" form field by both request builders; it is the same "1" bytes
     * whichever protocol version the URL names.
     */
    private static final byte[] protocolVersionBytes = "1".getBytes();

    /**
     * Field names, their content types and the values array built in downloadBatch are matched by
     * index, so all three must keep the same length and order; index 3 carries the gzipped tile
     * list, hence its gzip type.
     */
    static final String[] requestParamNames = {
            "uuid",
            "protocol_ver",
            "packetid",
            "tiles",
            "gzip",
            "api_key"
    };
    static final String[] requestParamTypes = {
            "text/plain",
            "text/plain",
            "text/plain",
            "application/gzip",
            "text/plain",
            "text/plain"
    };

    /**
     * Scaled variant of the field tables, with "scalefactor" inserted at index 3, which moves the
     * tiles entry to index 4; downloadScaledBatch builds its values in this order.
     */
    static final String[] requestParamNamesScaled = {
            "uuid",
            "protocol_ver",
            "packetid",
            "scalefactor",
            "tiles",
            "gzip",
            "api_key"};
    static final String[] requestParamTypesScaled = {
            "text/plain",
            "text/plain",
            "text/plain",
            "text/plain",
            "application/gzip",
            "text/plain",
            "text/plain"
    };

    private Thread thread;
    /**
     * Batch currently being downloaded by run, or null between downloads and after stop.
     */
    private volatile ArrayList loadingTiles;
    /**
     * Cleared by start and addTile and set by stop; every loop in run ends once it is true.
     */
    private boolean stopped;
    /**
     * Raised by 100 for each tile finished in applyTileData while other tiles remain queued, and
     * reset to 0 whenever updateBackoff finds the queue empty.
     */
    private int penalty;
    /**
     * Incremented for each newly queued tile and reset to 0 whenever updateBackoff finds the queue
     * empty.
     */
    private int failureCount;
    private final MapController mapController;
    /**
     * Tiles waiting for download, keyed by tile.i(); its monitor guards selection and clearing and
     * is also what run waits on between passes.
     */
    private volatile ConcurrentHashMap pendingTiles;
    /**
     * Counts downloads in a row that ended in an exception; the catch blocks raise it only while
     * it is 3 or less, so it never exceeds 4, and each tile processed from a reply resets it to 0.
     */
    private int retryCount;
    private String apiKey;

    public TileDownloader(MapController mapController, String apiKey) {
        this.mapController = mapController;
        this.pendingTiles = new ConcurrentHashMap(40);
        new ArrayList<Tile>(50);
        this.retryCount = 0;
        this.apiKey = apiKey;
    }

    /**
     * Picks the queued tile whose centre is closest to the map model's position, skipping tiles in
     * alreadyPicked, and returns null when nothing qualifies. It also removes every tile the
     * controller reports as not visible, handing it to storage first when storage exists, so a
     * call can shrink the queue even when it selects nothing.
     */
    private Tile pickNearestTile(ArrayList alreadyPicked) {
        synchronized (this.pendingTiles) {
            TileProvider tiles = this.mapController.getTileStorage();
            Tile selected = null;
            long minDist2 = Long.MAX_VALUE;
            if (!pendingTiles.isEmpty()) {
                Set<Map.Entry<Long, Tile>> entrySet = pendingTiles.entrySet();
                // Removing entries during this loop is allowed because ConcurrentHashMap iterators
                // are weakly consistent and never throw ConcurrentModificationException.
                for (Map.Entry<Long, Tile> me : entrySet) {
                    Tile cur = me.getValue();
                    if (!this.mapController.isTileVisible(cur)) {
                        this.pendingTiles.remove(me.getKey());
                        if (tiles != null) {
                            tiles.processTile(me.getValue(), false);
                        }
                    } else if (!alreadyPicked.contains(me.getValue())) {
                        // Squared distance from the tile centre to the map position
                        int shift = 23 - cur.zoom;
                        // A tile spans 128 << shift units, that is 2^(30 - zoom); at zoom 10 shift
                        // is 13, the half width is 64 << 13 = 524288, and tile i = 3 starts at 3
                        // << 20 = 3145728, so its centre is at 3670016.
                        int halfTileWidth = 64 << shift;
                        int xTopLeft = cur.i << (shift + 7);
                        int yTopLeft = cur.j << (shift + 7);
                        // Shift binds looser than plus and minus, so the whole int difference is
                        // shifted right by 12 before being widened to long and squared.
                        long dx = xTopLeft + halfTileWidth - mapController.getMapModel().getX() >> 12;
                        long dy = yTopLeft + halfTileWidth - mapController.getMapModel().getY() >> 12;
                        long dist2 = dx * dx + dy * dy;
                        // Strict less-than means that among equally distant tiles the first one
                        // met in iteration order wins.
                        if (dist2 < minDist2) {
                            minDist2 = dist2;
                            selected = cur;
                        }
                    }
                }
            }
            return selected;
        }
    }

    /**
     * Event 0 adds one failure, event 1 adds 100 to penalty, event 2 removes one failure, and
     * other values change nothing. The empty-queue check comes first, so on an empty queue every
     * event resets both counters to 0 instead; clearTiles therefore always ends with zeros.
     */
    private void updateBackoff(int event) {
        if (pendingTiles.isEmpty()) {
            failureCount = 0;
            penalty = 0;
            return;
        }

        switch (event) {
            case 0:
                failureCount++;
                break;
            case 1:
                penalty += 100;
                break;
            case 2:
                failureCount--;
                break;
        }
    }

    /**
     * Applies the result for the tile at tileIndex: rawData holds its bytes from rawStart for
     * rawLen bytes, or is null or TiledSurface.c. Tiles whose l field is 0 are skipped. A tile
     * with s set stays queued for another try until the retry limit below is passed; any other
     * tile is updated, handed to storage and removed from the queue.
     */
    private void applyTileData(ArrayList tilesAttempted, int tileIndex, byte[] rawData, int rawStart, int rawLen) {
        Tile tile = (Tile) tilesAttempted.get(tileIndex);

        if (tile.l == 0) {
            return;
        }

        if (tile.s) {
            // Timed-out tile: dropped after more than four attempts
            tile.r += 1;
            // r rises by one per call, so starting from r = 0 the tile stays queued through four
            // calls and is dropped on the fifth, when r reaches 5.
            if (tile.r > 4) {
                TileProvider storage = this.mapController.getTileStorage();
                tile.k = 0;
                tile.a((byte[]) null);
                if (storage != null) {
                    this.getClass().getName();
                    int tileX = tile.i;
                    int tileY = tile.j;
                    storage.processTile(tile, false);
                } else {
                    // Without storage the tile goes nowhere; setting l to 0 also makes any later
                    // applyTileData call return early for it.
                    tile.l = 0;
                }

                // Removal and the backoff update follow the storage call; if this empties the
                // queue, updateBackoff resets the counters instead of adding penalty.
                pendingTiles.remove(tile.i());
                this.updateBackoff(1);
                return;
            }
        } else {
            // When t is set, as it is for a 304 status, the tile's stored bytes are left as they
            // are and only storage is notified.
            if (!tile.t) {
                // TiledSurface.c is passed through as-is; any other non-null array is the reply
                // buffer that is refilled for the next tile, so exactly rawLen bytes from rawStart
                // are copied into a new array. A null rawData skips the copy and null is passed
                // on.
                if (rawData != TiledSurface.c) {
                    byte[] safeData;
                    int safeLen = rawLen >= 0 ? rawLen : 0;
                    int safeStart = rawStart;
                    safeData = new byte[safeLen];
                    if (rawData != null) {
                        System.arraycopy(rawData, safeStart, safeData, 0, rawLen);
                        rawData = safeData;
                    }
                }

                boolean nightMode = tile.e;
                // k becomes 16 when the tile's e field is set and 1 otherwise.
                tile.k = nightMode ? 16 : 1;
                tile.a(rawData);
            }

            TileProvider storage = this.mapController.getTileStorage();
            if (storage != null) {
                storage.processTile(tile, false);
            } else {
                // Without storage the tile's l field becomes 3.
                tile.l = 3;
            }

            pendingTiles.remove(tile.i());
            this.updateBackoff(1);
        }
    }

    /**
     * Downloads one batch with protocol version 1 and applies the reply to each tile in it. A
     * non-200 HTTP status settles the whole batch at once, while a 200 reply is parsed per tile.
     * An exception, including a malformed header, leaves unprocessed tiles in pendingTiles so run
     * picks them again after a 500 ms pause.
     */
    private void downloadBatch(ArrayList originalBatch) {
        ArrayList<Tile> tilesAttempted = originalBatch;
        int tileCount = tilesAttempted.size();
        byte[] xmlGzipData = buildRequestBody(tilesAttempted);
        // The packet id is derived from a copy of the gzipped body and the UUID bytes and travels
        // as the third form field.
        String packetId = Long.toString(Downloader.a((byte[]) xmlGzipData.clone(), Downloader.getUUIDBytes()));

        StringBuffer url = new StringBuffer();
        url.append(Downloader.c()).append("/printer?");
        url.append("protocol_ver=").append("1");
        String key;
        // The key enters the URL and the form only when the settings enable it and one was given;
        // otherwise the URL has no api_key parameter and the form field gets an empty key.
        if (ApiKeySettings.isApiKeyEnabled() && this.apiKey != null) {
            url.append("&api_key=").append(this.apiKey);
            key = this.apiKey;
        } else {
            key = "";
        }
        url.append("&lang=");
        this.mapController.getContext();
        url.append(LocaleHelper.getLanguage());

        // Values follow the order of requestParamNames, so index 4, the "gzip" field, receives
        // protocolVersionBytes.
        byte[] postData = Downloader.a(
                requestParamNames,
                requestParamTypes, new byte[][]{
                        Downloader.getUUIDBytes(),
                        "1".getBytes(),
                        packetId.getBytes(),
                        xmlGzipData,
                        TileDownloader.protocolVersionBytes,
                        key.getBytes()
                });

        OutputStream connOut = null;
        InputStream connIn = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            // Connecting and reading each time out after 3000 ms; a timeout throws into the catch
            // below, leaving the batch queued.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            // When postData is null no body is written and the request is sent without one.
            if (null != postData) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=edge_here");
                connOut = new BufferedOutputStream(conn.getOutputStream(), postData.length);
                connOut.write(postData);
                connOut.flush();
            }
            int responseStatus = conn.getResponseCode();
            byte[] responseAllOk = null;
            boolean responseAllFail = false;
            // Any status other than 200 gives every tile one outcome: 408 sets s and passes null
            // data, so each tile counts towards its retry limit, while any other status clears s
            // and passes TiledSurface.c, so each tile is stored with that array and removed.
            if (responseStatus != 200) {
                boolean timedOut = 408 == responseStatus;
                responseAllFail = true;
                for (int i = 0; i < tileCount; ++i) {
                    Tile tile = (Tile) tilesAttempted.get(i);
                    tile.s = timedOut;
                }
                responseAllOk = timedOut ? null : TiledSurface.c;
            }
            int[] sizes = new int[tileCount];
            short[] statuses = new short[tileCount];
            byte[] dummyList = null;
            int itok = 0;

            if (!responseAllFail) {
                connIn = new BufferedInputStream(conn.getInputStream(), 16000);
                int contentLength = conn.getContentLength();
                // contentLength is -1 when the server sends none; the buffer then starts at 16384
                // and the running total is not checked against it.
                int maxSize = contentLength < 0 ? 16384 : Math.min(16384, contentLength);
                dummyList = new byte[maxSize];
                // Header: 4 bytes, then a status and a data size for each tile
                Utils.a(connIn, dummyList, 0, tileCount * 8 + 4);
                int maxDataSize = 0;
                // For 3 tiles the header is 3 * 8 + 4 = 28 bytes and tile 1's entry starts at 4 +
                // 1 * 8 = 12, status at 12 and size at 14. The total starts at the header length
                // and adds each size, as a long so the sum cannot overflow, and when a length was
                // sent the sizes may not claim more bytes than the reply holds.
                long totalSize = (long) tileCount * 8 + 4;
                for (int i = 0; i < tileCount; ++i) {
                    int pos = 4 + i * 8;
                    statuses[i] = (short) Utils.b(dummyList, pos);
                    sizes[i] = Utils.b(dummyList, pos + 2);
                    // A negative size throws IOException into the catch below before any tile in
                    // the batch has been applied.
                    checkDataSize(sizes[i]);
                    totalSize += sizes[i];
                    if (contentLength >= 0 && totalSize > contentLength) {
                        throw new IOException("Tile data sizes exceed response length");
                    }
                    if (sizes[i] <= maxDataSize) continue;
                    maxDataSize = sizes[i];
                }
                // The buffer grows to the largest tile size so each tile's bytes fit at offset 0;
                // every tile reuses it and it never shrinks.
                if (maxDataSize > maxSize) {
                    dummyList = new byte[maxDataSize];
                }
            }
            int i = 0;
            // Tiles are handled in header order because each one's bytes follow the previous
            // tile's in the stream.
            while (i < tileCount) {
                Tile tile = (Tile) tilesAttempted.get(i);
                tile.t = false;
                int parseOffset = 0;
                int parseLen = 0;
                byte[] parseData = null;
                boolean needClear = false;

                if (!responseAllFail) {
                    tile.s = false;
                    parseLen = sizes[i];
                    // A false result from Utils.a turns the tile's status into 408, sending it
                    // down the retry path in applyTileData.
                    if (!Utils.a(connIn, dummyList, 0, sizes[i])) {
                        statuses[i] = 408;
                    }
                    // 304 sets t so stored data is kept, 404 and 500 substitute TiledSurface.c,
                    // 408 sets s, and any other status, such as 200, passes the buffered bytes.
                    switch (statuses[i]) {
                        case 304: {
                            tile.t = true;
                            break;
                        }
                        case 404:
                        case 500: {
                            needClear = true;
                            break;
                        }
                        case 408: {
                            tile.s = true;
                            break;
                        }
                    }
                    if (needClear) {
                        parseData = TiledSurface.c;
                        parseOffset = 0;
                        parseLen = parseData.length;
                    } else {
                        parseData = dummyList;
                    }
                } else {
                    parseData = responseAllOk;
                    parseOffset = 0;
                    parseLen = parseData == null ? 0 : parseData.length;
                }

                this.applyTileData(tilesAttempted, i, parseData, parseOffset, parseLen);

                ++itok;
                // Resetting per processed tile means only exceptions in a row accumulate in
                // retryCount.
                this.retryCount = 0;
                ++i;
            }
            while (itok < tileCount) {
                Tile tile = (Tile) tilesAttempted.get(itok);
                tile.s = true;
                this.applyTileData(tilesAttempted, itok, null, 0, 0);
                ++itok;
            }
        } catch (Exception ex) {
            // The loop body runs once: after a 500 ms pause, retryCount rises by one unless it is
            // already above 3.
            while (true) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
                if (this.retryCount > 3) break;
                ++this.retryCount;
                break;
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            // After an OutOfMemoryError the method asks for garbage collection and pauses 500 ms;
            // retryCount is left unchanged.
            System.gc();
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
        } finally {
            // Streams close before the connection is disconnected, and close failures are ignored
            // so each later step still runs.
            if (connOut != null) {
                try {
                    connOut.close();
                } catch (IOException ex) {
                }
            }
            if (connIn != null) {
                try {
                    connIn.close();
                } catch (IOException ex) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Same flow as downloadBatch, but the request asks for scale factor 2 with protocol version 2,
     * sends no lang parameter, and each header entry is 10 bytes instead of 8, with the size taken
     * through Utils.a rather than Utils.b.
     */
    private void downloadScaledBatch(ArrayList originalBatch) {
        ArrayList<Tile> tilesAttempted = originalBatch;
        int tileCount = tilesAttempted.size();

        byte[] xmlGzipData = buildRequestBody(tilesAttempted);
        String packetId = Long.toString(Downloader.a((byte[]) xmlGzipData.clone(), Downloader.getUUIDBytes()));

        StringBuffer url = new StringBuffer();
        url.append(Downloader.c());
        url.append("/printer?");
        url.append("scalefactor=2");
        url.append("&protocol_ver=").append("2");
        String key;
        if (ApiKeySettings.isApiKeyEnabled() && this.apiKey != null) {
            url.append("&api_key=").append(this.apiKey);
            key = this.apiKey;
        } else {
            key = "";
        }

        // Values follow requestParamNamesScaled: "2" is sent as protocol_ver at index 1 and as
        // scalefactor at index 3, while the gzip field at index 5 still gets protocolVersionBytes.
        byte[] postData = Downloader.a(
                requestParamNamesScaled,
                requestParamTypesScaled,
                new byte[][]{
                        Downloader.getUUIDBytes(),
                        "2".getBytes(),
                        packetId.getBytes(),
                        "2".getBytes(),
                        xmlGzipData,
                        TileDownloader.protocolVersionBytes,
                        key.getBytes()
                });

        OutputStream connOut = null;
        InputStream connIn = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            if (null != postData) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=edge_here");
                connOut = new BufferedOutputStream(conn.getOutputStream(), postData.length);
                connOut.write(postData);
                connOut.flush();
            }
            int responseStatus = conn.getResponseCode();
            byte[] responseAllOk = null;
            boolean responseAllFail = false;
            if (responseStatus != 200) {
                boolean timedOut = 408 == responseStatus;
                responseAllFail = true;
                for (int i = 0; i < tileCount; ++i) {
                    Tile tile = (Tile) tilesAttempted.get(i);
                    tile.s = timedOut;
                }
                responseAllOk = timedOut ? null : TiledSurface.c;
            }
            int[] sizes = new int[tileCount];
            short[] statuses = new short[tileCount];
            byte[] dummyList = null;
            int itok = 0;

            if (!responseAllFail) {
                connIn = new BufferedInputStream(conn.getInputStream(), 16000);
                int contentLength = conn.getContentLength();
                int maxSize = contentLength < 0 ? 16384 : Math.min(16384, contentLength);
                dummyList = new byte[maxSize];
                // Header: 4 bytes, then a status and a 4-byte data size for each tile
                Utils.a(connIn, dummyList, 0, tileCount * 10 + 4);
                int maxDataSize = 0;
                // For 3 tiles the header is 3 * 10 + 4 = 34 bytes and tile 2's entry starts at 4 +
                // 2 * 10 = 24, status at 24 and size at 26.
                long totalSize = (long) tileCount * 10 + 4;
                for (int i = 0; i < tileCount; ++i) {
                    int pos = 4 + i * 10;
                    statuses[i] = (short) Utils.b(dummyList, pos);
                    sizes[i] = Utils.a(dummyList, pos + 2);
                    checkDataSize(sizes[i]);
                    totalSize += sizes[i];
                    if (contentLength >= 0 && totalSize > contentLength) {
                        throw new IOException("Tile data sizes exceed response length");
                    }
                    if (sizes[i] <= maxDataSize) continue;
                    maxDataSize = sizes[i];
                }
                if (maxDataSize > maxSize) {
                    dummyList = new byte[maxDataSize];
                }
            }
            int i = 0;
            while (i < tileCount) {
                Tile tile = (Tile) tilesAttempted.get(i);

                tile.t = false;

                int parseOffset = 0;
                int parseLen = 0;
                byte[] parseData = null;
                boolean needClear = false;

                if (!responseAllFail) {
                    tile.s = false;
                    parseLen = sizes[i];

                    if (!Utils.a(connIn, dummyList, 0, sizes[i])) {
                        statuses[i] = 408;
                    }
                    switch (statuses[i]) {
                        case 304: {
                            tile.t = true;
                            break;
                        }
                        case 404:
                        case 500: {
                            needClear = true;
                            break;
                        }
                        case 408: {
                            tile.s = true;
                            break;
                        }
                    }
                    if (needClear) {
                        parseData = TiledSurface.c;
                        parseOffset = 0;
                        parseLen = parseData.length;
                    } else {
                        parseData = dummyList;
                    }
                } else {
                    parseData = responseAllOk;
                    parseOffset = 0;
                    parseLen = parseData == null ? 0 : parseData.length;
                }

                this.applyTileData(tilesAttempted, i, parseData, parseOffset, parseLen);

                ++itok;
                this.retryCount = 0;
                ++i;
            }
            while (itok < tileCount) {
                Tile tile = (Tile) tilesAttempted.get(itok);
                tile.s = true;
                this.applyTileData(tilesAttempted, itok, null, 0, 0);
                ++itok;
            }
        } catch (Exception ex) {
            while (true) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
                if (this.retryCount > 3) break;
                ++this.retryCount;
                break;
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            System.gc();
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
        } finally {
            if (connOut != null) {
                try {
                    connOut.close();
                } catch (IOException ex) {
                }
            }
            if (connIn != null) {
                try {
                    connIn.close();
                } catch (IOException ex) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * Rejects negative sizes from a reply header; zero passes and yields an empty data slice for
     * that tile.
     */
    private static void checkDataSize(int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid tile data size: " + size);
        }
    }

    /**
     * Builds the tile list as XML and returns it gzip-compressed, or null if compression throws
     * IOException. Each tile becomes one element with x, y, zoom, layer from its d field and size
     * fixed at 1, plus ver and checksum only when getTileVersion() is positive; a tile at x 3, y
     * 5, zoom 10 with version 0 gives <tile x="3" y="5" zoom="10" layer="L" size="1" />, where L
     * is tile.d.
     */
    private static byte[] buildRequestBody(ArrayList tiles) {
        StringBuilder xml = new StringBuilder(500);
        xml.append("<?xml version=\"1.0\"?>");
        xml.append("<tiles>");
        int nTiles = tiles.size();
        for (int i = 0; i < nTiles; ++i) {
            Tile tile = (Tile) tiles.get(i);
            xml.append("<tile x=\"");
            xml.append(tile.i);
            xml.append("\" y=\"");
            xml.append(tile.j);
            xml.append("\" zoom=\"");
            xml.append(tile.zoom);
            xml.append("\" layer=\"");
            xml.append(tile.d);
            xml.append("\" size=\"");
            xml.append("1");
            if (tile.getTileVersion() > 0) {
                xml.append("\" ver=\"");
                xml.append(tile.getTileVersion());
                xml.append("\" checksum=\"");
                xml.append(tile.f());
            }
            xml.append("\" />");
        }
        xml.append("</tiles>");
        String tilesList = xml.toString();
        try {
            // getBytes() encodes with the platform default charset.
            byte[] xmlData = tilesList.getBytes();
            ByteArrayOutputStream gzippedBuf = new ByteArrayOutputStream();
            GZIPOutputStream compressor = new GZIPOutputStream(gzippedBuf);
            compressor.write(xmlData, 0, xmlData.length);
            // finish() writes the gzip trailer into gzippedBuf without closing it; toByteArray
            // must come after it or the data would be incomplete.
            compressor.finish();
            byte[] gzippedData = gzippedBuf.toByteArray();
            return gzippedData;
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * A new worker starts only when none exists or the previous one has ended, so repeated calls
     * from addTile never run two loops at once.
     */
    private void startThread() {
        if (this.thread == null || !this.thread.isAlive()) {
            this.thread = new Thread(this);
            this.thread.setName("ymm-downloader-tile");
            this.thread.start();
        }
    }

    private boolean canDownload() {
        // Downloads run only while tiles are queued and Downloader.e() returns 2.
        return !this.pendingTiles.isEmpty() && Downloader.e() == 2;
    }

    public void start() {
        this.stopped = false;
        this.startThread();
    }

    /**
     * Queues a tile unless one with the same tile.i() key is already pending, in which case
     * nothing happens. A new entry clears stopped, counts as one failure in the backoff counters
     * since the queue is now non-empty, and restarts the worker if it has ended.
     */
    public void addTile(Tile tile) {
        if (!this.pendingTiles.containsKey(tile.i())) {
            int tileX = tile.i;
            int tileY = tile.j;
            this.toString();
            this.pendingTiles.put(tile.i(), tile);
            this.stopped = false;
            this.updateBackoff(0);
            this.startThread();
            int addedX = tile.i;
            int addedY = tile.j;
            this.pendingTiles.size();
            String.valueOf(this.thread);
            this.pendingTiles.hashCode();
        }
    }

    /**
     * Under the queue's lock, resets each pending tile's k, data and l fields and hands it to
     * storage, then empties the queue; without storage the tiles are dropped unchanged.
     * updateBackoff(2) then sees an empty queue and resets both counters to 0.
     */
    void clearTiles() {
        synchronized (this.pendingTiles) {
            TileProvider storage = this.mapController.getTileStorage();
            if (storage != null) {
                for (Tile tile : (Collection<Tile>) this.pendingTiles.values()) {
                    tile.k = 0;
                    tile.a((byte[]) null);
                    tile.l = 0;
                    storage.processTile(tile, false);
                }
            }
            this.pendingTiles.clear();
            this.updateBackoff(2);
        }
    }

    /**
     * clearTiles runs first so storage receives each pending tile before stop discards the queue.
     */
    public void reset() {
        this.clearTiles();
        this.stop();
    }

    /**
     * Sets the flag that ends run and drops the queue without notifying storage; a download in
     * progress completes first, and an idle worker notices within its 100 ms wait.
     */
    void stop() {
        this.stopped = true;
        this.loadingTiles = null;
        this.pendingTiles.clear();
    }

    @Override
    public void run() {
        // The outer loop catches every Exception and Error and re-enters the inner loop, so the
        // worker only ends once stopped is set.
        String string = this.getClass().getName();
        while (!this.stopped) {
            try {
                string = this.getClass().getName();
                while (!this.stopped) {
                    string = this.getClass().getName();
                    this.canDownload();
                    while (this.canDownload()) {
                        string = this.getClass().getName();
                        this.canDownload();
                        // Batches hold at most 3 tiles when Tile.j() is true, which also selects
                        // the scaled request, and at most 5 otherwise.
                        ArrayList<Tile> batch = new ArrayList<Tile>(Tile.j() ? 3 : 5);
                        int limit = Tile.j() ? 3 : 5;
                        while (batch.size() < limit) {
                            // Passing the batch makes each pick skip tiles already chosen; picking
                            // stops early when no other visible tile is queued.
                            Tile next = this.pickNearestTile(batch);
                            if (next == null) break;
                            String string2 = this.getClass().getName();
                            batch.size();
                            this.canDownload();
                            String string3 = this.getClass().getName();
                            batch.size();
                            this.canDownload();
                            String.valueOf(next);
                            batch.add(next);
                        }
                        if (!batch.isEmpty()) {
                            string = this.getClass().getName();
                            batch.size();
                            // loadingTiles exposes the batch only for the duration of the download
                            // call.
                            this.loadingTiles = batch;
                            if (Tile.j()) {
                                this.downloadScaledBatch(batch);
                            } else {
                                this.downloadBatch(batch);
                            }
                            this.loadingTiles = null;
                            string = this.getClass().getName();
                        }
                    }
                    synchronized (this.pendingTiles) {
                        try {
                            // Waits up to 100 ms on the queue's monitor before checking again, so
                            // a newly queued tile or a change in Downloader.e() is seen within
                            // about that time.
                            this.pendingTiles.wait(100L);
                        } catch (Exception ex) {}
                    }
                    string = this.getClass().getName();
                    this.pendingTiles.size();
                    Downloader.e();
                }
            } catch (Exception | Error ex) {
            }
        }
    }
}
