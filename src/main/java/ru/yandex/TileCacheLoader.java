/*
 * Runs one low-priority background worker that saves finished tiles to a TileCacheHelper and fills
 * requested tiles, first from that helper and then from per-zoom cache files on disk. cacheTile
 * adds tiles to pendingTiles and requestTile adds them to queuedTiles, both under tileLock, and
 * then startThread creates the worker if none exists. Each pass of run stores a batch of pending
 * tiles, fills the requested ones, returns every requested tile to the TileProvider through
 * releaseTile, and then waits on threadLock until flush, wakeWorker or detachThread notifies it.
 * formatVersion, header and prefixLength are static, so all instances share them.
 */
package ru.yandex;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.utils.Utils;

public final class TileCacheLoader implements Runnable {
    /**
     * Its first bytes give headerCode. setFormatVersion overwrites bytes 4 and 5.
     */
    private static final byte[] header = {89, 78, 68, 88, 1, 0};

    /**
     * Computed once when the class loads, so later writes to header by setFormatVersion do not
     * change it. It is compared with the value read the same way from offset 0 of each cache file.
     */
    private static final int headerCode = Utils.a(header, 0);
    /**
     * Indexed by values from 0 to 15 when path characters are emitted in loadTiles.
     */
    private static final char[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
    /**
     * Set by run to two less than the length of the zoom-0 prefix. The path comparison in
     * loadTiles only checks characters after this index.
     */
    private static int prefixLength;
    public static int pendingVersion = -1;
    private static int formatVersion = 1;
    private final char separator;
    /**
     * Filled by reset for each of the 24 zoom levels; it sets how many directory levels loadTiles
     * builds for a zoom.
     */
    private final int[] zoomByteCounts;
    /**
     * Tiles waiting to be written by storeTile, guarded by tileLock.
     */
    private final ArrayList pendingTiles = new ArrayList();
    /**
     * Tiles waiting to be filled, guarded by tileLock. requestTile keeps out duplicates with the
     * same i, j, zoom and type.
     */
    private final ArrayList queuedTiles;
    private final String locale;
    private final char[][] zoomPaths;
    private final char[] pathBuffer;
    private final Object tileLock = new Object();
    private final Object threadLock = new Object();
    private TileCacheHelper storage;
    private volatile boolean paused;
    private volatile int state;
    private volatile Thread worker;
    private Context context;
    private boolean yielding;
    private String baseDir;
    /**
     * Holds the array positions of the tiles that share one cache file; loadTiles doubles it when
     * it fills.
     */
    private int[] indexOrder;
    /**
     * Only the first 10 bytes are used: the file header and the 6-byte index entries.
     */
    private byte[] readBuffer;
    private TileProvider mapHost;
    /**
     * Cleared when storing or loading throws an Exception; while false, cacheTile accepts no
     * tiles. reset sets it again.
     */
    public volatile boolean ready;
    public volatile boolean stopped;
    public volatile boolean cancelled;
    private boolean enabled;
    private boolean wakeupPending;
    private boolean flushRequested;
    private boolean forceRewrite;
    private boolean retrying;

    public TileCacheLoader(Context context, String locale) {
        this.queuedTiles = new ArrayList();
        this.baseDir = "";
        this.state = 0;
        this.yielding = false;
        this.indexOrder = new int[600];
        this.readBuffer = new byte[6000];
        this.pathBuffer = new char[300];
        this.zoomPaths = new char[24][];
        this.enabled = false;
        if (locale == null) {
            locale = "ru-RU";
        }

        this.storage = new TileCacheHelper(context);
        this.worker = null;
        this.locale = locale;
        this.separator = File.separatorChar;
        this.context = context;
        // initBaseDir reads this.context, so the context must be assigned first.
        this.initBaseDir();
        this.zoomByteCounts = new int[24];
        // setContext calls reset, which writes zoomByteCounts, so the array has to exist before
        // this call.
        this.setContext(context);
    }

    /**
     * Does nothing when no host is set. It clears q before handing the tile over, and swallows any
     * exception so one failing tile does not stop the caller's loop.
     */
    private void releaseTile(Tile t) {
        if (this.mapHost != null) {
            t.q = null;

            try {
                this.mapHost.processTile(t, true);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Fills tiles from cache files and sorts the array in place; the returned array is the
     * argument itself. It works in three steps: build each tile's file path and index offset, sort
     * by file and offset, then open each distinct file once and read the index entries and tile
     * data.
     */
    private Tile[] loadTiles(Tile[] tiles) throws IOException {
        if (tiles != null && tiles.length != 0 && !this.stopped) {
            for (int i = 0; i < tiles.length; ++i) {
                Tile t = tiles[i];
                // zoomPaths is only filled by run, so this needs the worker's setup to have
                // finished and t.zoom to be below 24.
                char[] buf = this.zoomPaths[t.zoom];
                System.arraycopy(buf, 0, this.pathBuffer, 0, buf.length);
                int pos = buf.length;
                int bytesPerAxis = this.zoomByteCounts[t.zoom];
                // Starts at 16 to the power (bytesPerAxis - 1). For zoom 11, bytesPerAxis is 3, so
                // the radius is 256 and the loop runs once: tile (1000, 300) gets cells (3, 1),
                // and the remainders become 232 and 44.
                int interleaveRadius = 1 << (bytesPerAxis - 1) * 4;
                int cellX = 0;
                int cellY = 0;
                int tileX = 0;
                int tileY = 0;

                // Each directory level takes one hex digit of x and one of y
                for (int level = 0; level < bytesPerAxis - 2; ++level) {
                    cellX = (t.i - tileX) / interleaveRadius;
                    cellY = (t.j - tileY) / interleaveRadius;
                    tileX += interleaveRadius * cellX;
                    tileY += interleaveRadius * cellY;
                    interleaveRadius >>= 4;
                    if (level < bytesPerAxis - 3) {
                        this.pathBuffer[pos++] = hexDigits[cellX];
                        this.pathBuffer[pos++] = hexDigits[cellY];
                    }

                    if (level < bytesPerAxis - 3) {
                        this.pathBuffer[pos++] = this.separator;
                    }
                }

                // The last cell pair is always written here, even when the loop wrote nothing. At
                // zoom 11 the file name therefore begins with the digits for 3 and 1.
                this.pathBuffer[pos++] = hexDigits[cellX];
                this.pathBuffer[pos++] = hexDigits[cellY];
                tileX = t.i - tileX;
                tileY = t.j - tileY;
                // Interleave the remaining x and y bits to get the slot in the file index
                tileX = (tileX | tileX << 8) & 16711935;
                tileX = (tileX | tileX << 4) & 252645135;
                tileX = (tileX | tileX << 2) & 858993459;
                tileX = (tileX | tileX << 1) & 1431655765;
                tileY = (tileY | tileY << 8) & 16711935;
                tileY = (tileY | tileY << 4) & 252645135;
                tileY = (tileY | tileY << 2) & 858993459;
                tileY = (tileY | tileY << 1) & 1431655765;
                // The tile type's low four bits become the final path character, so each type has
                // its own file.
                this.pathBuffer[pos++] = hexDigits[t.type & 15];
                t.q = String.valueOf(this.pathBuffer, 0, pos);
                // Each index entry is 6 bytes, which is why the interleaved slot is multiplied by
                // 6.
                t.o = (tileX | tileY << 1) * 6;
            }

            // Insertion sort. Paths of equal length that match after prefixLength count as the
            // same file and are ordered by o; other paths are ordered by String.compareTo. Tiles
            // of one file thus end up together in index order.
            for (int i = 0; i < tiles.length; ++i) {
                for (int j = i; j > 0; --j) {
                    Tile t;
                    boolean samePath;
                    compare:
                    {
                        t = tiles[j - 1];
                        Tile next = tiles[j];
                        String s1 = t.q;
                        String s2 = next.q;
                        int len = s1.length();
                        if (len == s2.length()) {
                            while (--len > prefixLength) {
                                if (s1.charAt(len) != s2.charAt(len)) {
                                    samePath = false;
                                    break compare;
                                }
                            }

                            samePath = true;
                        } else {
                            samePath = false;
                        }
                    }

                    boolean ordered;
                    if (samePath) {
                        ordered = t.o <= tiles[j].o;
                    } else {
                        ordered = tiles[j - 1].q.compareTo(tiles[j].q) <= 0;
                    }

                    if (ordered) {
                        break;
                    }

                    Tile tmp = tiles[j];
                    tiles[j] = tiles[j - 1];
                    tiles[j - 1] = tmp;
                }
            }

            // Each file is opened only once because the sort put tiles with equal paths next to
            // each other.
            String lastPath = null;

            for (int i = 0; i < tiles.length; ++i) {
                String path = tiles[i].q;
                if (!path.equals(lastPath)) {
                    RandomAccessFile file = null;

                    try {
                        File cacheFile = new File(tiles[i].q);
                        if (cacheFile.exists()) {
                            file = new RandomAccessFile(cacheFile, "r");
                            // The 10 header bytes hold the magic value at offset 0, the version at
                            // offset 4 and the index start at offset 6.
                            file.readFully(this.readBuffer, 0, 10);
                            int magic = Utils.a(this.readBuffer, 0);
                            int version = Utils.b(this.readBuffer, 4);
                            if (magic == headerCode) {
                                // A file version that is older and not 1 lowers the shared
                                // formatVersion and sets forceRewrite.
                                if (version != 1 && version < formatVersion) {
                                    setFormatVersion(version, true);
                                }

                                int indexOffset = Utils.a(this.readBuffer, 6);
                                int count = 0;

                                // Scans the whole array, not just from i, and picks the tiles for
                                // this file for which e() returns null.
                                for (int k = 0; k < tiles.length; ++k) {
                                    if (tiles[k].q.compareTo(path) == 0 && tiles[k].e() == null) {
                                        this.indexOrder[count++] = k;
                                        // The array grows right after the write, so the next write
                                        // always has room.
                                        if (count >= this.indexOrder.length) {
                                            int[] newOrder = new int[this.indexOrder.length << 1];
                                            System.arraycopy(this.indexOrder, 0, newOrder, 0, this.indexOrder.length);
                                            this.indexOrder = newOrder;
                                        }

                                        // The value at entry offset 0 goes to n and the value at
                                        // offset 4 goes to p.
                                        file.seek(tiles[k].o + indexOffset);
                                        try {
                                            file.readFully(this.readBuffer, 0, 6);
                                        } catch (Exception readError) {
                                            try {
                                                file.close();
                                            } catch (Exception ignored) {
                                            }
                                            // A short read of the index ends the whole call, so
                                            // tiles in later files stay unfilled.
                                            return tiles;
                                        }

                                        tiles[k].n = Utils.a(this.readBuffer, 0);
                                        tiles[k].p = Utils.b(this.readBuffer, 4);
                                    }
                                }

                                // Read the tiles in file order
                                for (int a = 0; a < count; ++a) {
                                    // Sorting by n lets the data reads below move forward through
                                    // the file.
                                    for (int fi = a; fi > 0 && tiles[this.indexOrder[fi - 1]].n > tiles[this.indexOrder[fi]].n; --fi) {
                                        int swap = this.indexOrder[fi];
                                        this.indexOrder[fi] = this.indexOrder[fi - 1];
                                        this.indexOrder[fi - 1] = swap;
                                    }
                                }

                                for (int start = 0; start < count; ++start) {
                                    Tile cached = tiles[this.indexOrder[start]];
                                    // Entries with n of 0 or less are skipped.
                                    if (cached.n > 0) {
                                        file.seek(cached.n);
                                        byte[] imageData;
                                        try {
                                            // The buffer is a 38-byte header plus p bytes from the
                                            // file. After an OutOfMemoryError it runs the
                                            // collector, sleeps 250 ms and tries once more; a
                                            // second failure propagates.
                                            imageData = new byte[cached.p + 38];
                                        } catch (OutOfMemoryError oom) {
                                            System.gc();
                                            System.gc();

                                            try {
                                                Thread.sleep(250L);
                                            } catch (Exception ignored) {
                                            }

                                            imageData = new byte[cached.p + 38];
                                        }

                                        int size = cached.p;
                                        // Header layout: offsets 0, 4 and 6, then 16 zero bytes
                                        // from offset 8, formatVersion at 24, then 0, 1 and the
                                        // payload size at 26, 30 and 34.
                                        Utils.a(Tile.a, imageData, 0);
                                        Utils.b(1, imageData, 4);
                                        Utils.b(1, imageData, 6);
                                        System.arraycopy(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, imageData, 8, 16);
                                        Utils.b(formatVersion, imageData, 24);
                                        Utils.a(0, imageData, 26);
                                        Utils.a(1, imageData, 30);
                                        Utils.a(size, imageData, 34);

                                        int read = file.read(imageData, 38, imageData.length - 38);
                                        // Keeps reading until the buffer is full; end of file
                                        // before then closes the file and ends the whole call.
                                        while (read + 38 < imageData.length) {
                                            int chunk = file.read(imageData, read + 38, imageData.length - read - 38);
                                            if (chunk == -1) {
                                                try {
                                                    file.close();
                                                } catch (Exception ignored) {
                                                }
                                                return tiles;
                                            }
                                            read += chunk;
                                        }

                                        cached.a(imageData);
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        if (file != null) {
                            try {
                                file.close();
                            } catch (Exception ignored) {
                            }
                        }

                        throw e;
                    }

                    if (file != null) {
                        try {
                            file.close();
                        } catch (Exception ignored) {
                        }
                    }

                    lastPath = path;
                }
            }

            return tiles;
        } else {
            return tiles;
        }
    }

    private void startThread() {
        // The null check runs inside the lock, so only one caller starts a thread.
        synchronized (this.threadLock) {
            if (this.worker == null) {
                this.worker = new Thread(this);
                this.worker.setPriority(1);
                this.worker.start();
            }
        }
    }

    /**
     * Hands every queued tile back to the host; it synchronizes on this, not on tileLock.
     */
    private synchronized void releaseQueued() {
        if (this.queuedTiles != null && !this.queuedTiles.isEmpty()) {
            for (int i = 0; i < this.queuedTiles.size(); ++i) {
                this.releaseTile((Tile) this.queuedTiles.get(i));
            }
        }
    }

    private String buildCachePath() {
        StringBuilder sb = new StringBuilder("data/cache/").append(this.locale).append("/");
        // Chooses "200" when Tile.j() returns true and "100" otherwise.
        Object dimension = Tile.j() ? "200" : "100";
        return sb.append(dimension).toString();
    }

    public String getCacheDir() {
        // baseDir is set again if it is null or empty.
        if (this.baseDir == null || this.baseDir.equals("")) {
            this.initBaseDir();
        }

        this.buildCachePath();
        return this.baseDir + this.buildCachePath();
    }

    /**
     * With immediate or retrying it clears worker and sets stopped, and the loop exits at its next
     * check. Otherwise it only sets cancelled, so the loop breaks after its store step and takes
     * no more requests. notifyAll wakes a waiting worker so it sees the new flags; the return
     * value is the thread that was running, or null.
     */
    public Thread detachThread(boolean immediate) {
        synchronized (this.threadLock) {
            Thread thread = this.worker;
            this.yielding = false;
            if (!immediate && !this.retrying) {
                this.cancelled = true;
            } else {
                this.worker = null;
                this.stopped = true;
            }

            if (this.retrying) {
                this.retrying = false;
            }

            this.threadLock.notifyAll();
            return thread;
        }
    }

    public void setFormatVersion(int version, boolean clearCacheOnLoad) {
        // Shared by all instances. Besides the field, it changes bytes 4 and 5 of header, and it
        // ORs the flag into forceRewrite, which only reset clears.
        TileCacheLoader.formatVersion = version;
        Utils.b(TileCacheLoader.formatVersion, header, 4);
        this.forceRewrite |= clearCacheOnLoad;
    }

    public void setContext(Context ctx) {
        this.context = ctx;
        this.reset();
    }

    public void setMapHost(TileProvider host) {
        this.mapHost = host;
    }

    public void storeTile(Tile tile) {
        TileCacheHelper helper = this.storage;
        long key = tile.i();
        byte[] data = tile.e();
        helper.saveTile(key, data);
    }

    public void cacheTile(Tile tile, TileProvider host) {
        // Accepts a tile only when no key is required or the host has one, its e() data is 8 to
        // 65535 bytes long, its coordinates are non-negative and below 2 << z (16 at zoom 3), and
        // ready is true.
        if (!ApiKeyConfig.isApiKeyRequired() || host.getMapController().getApiKey() != null) {
            if (tile.e() != null && tile.e().length >= 8 && tile.e().length < 65536) {
                int x = tile.i;
                int y = tile.j;
                int z = tile.zoom;
                boolean valid = false;
                if (x >= 0 && y >= 0 && z >= 0 && z < 24) {
                    int max = 2 << z;
                    if (x < max && y < max) {
                        valid = true;
                    }
                }

                if (valid && this.ready) {
                    Bitmap bmp = null;

                    try {
                        bmp = tile.g();
                    } catch (Throwable ignored) {
                    }

                    // Unlike requestTile, this does no duplicate check, so a tile added twice is
                    // stored twice.
                    if (bmp != null || tile.e) {
                        synchronized (this.tileLock) {
                            this.pendingTiles.add(tile);
                        }

                        this.startThread();
                    }
                }
            }
        }
    }

    public void fillFromStorage(Tile[] tiles) {
        for (Tile tile : tiles) {
            long key = tile.i();
            byte[] data = this.storage.loadTile(key);
            // tile.a gets whatever loadTile returns for the key.
            tile.a(data);
        }
    }

    public char getSeparator() {
        return this.separator;
    }

    public void requestTile(Tile tile, TileProvider host) {
        // Once stopped, or when a required key is missing, the tile goes straight back through
        // releaseTile instead of being queued.
        if (!this.stopped && (!ApiKeyConfig.isApiKeyRequired() || host.getMapController().getApiKey() != null)) {
            synchronized (this.tileLock) {
                int tx = tile.i;
                int ty = tile.j;
                int tz = tile.zoom;
                int tt = tile.type;
                int count = this.queuedTiles.size();

                for (int idx = 0; idx < count; ++idx) {
                    Tile existing = (Tile) this.queuedTiles.get(idx);
                    if (existing.i == tx && existing.j == ty && existing.zoom == tz && existing.type == tt) {
                        return;
                    }
                }

                this.queuedTiles.add(tile);
            }

            this.startThread();
        } else {
            this.releaseTile(tile);
        }
    }

    public void setEnabled(boolean on) {
        // Only a change of value stops the worker and resets state; the queues are cleared without
        // handing tiles back.
        if (this.enabled != on) {
            this.enabled = on;
            this.detachThread(true);
            this.reset();
        }
    }

    public void reset() {
        this.ready = true;
        this.stopped = false;
        this.wakeupPending = false;
        this.flushRequested = false;
        this.pendingTiles.clear();
        this.queuedTiles.clear();

        for (int zoomLevel = 0; zoomLevel < 24; ++zoomLevel) {
            // count becomes the smallest number of bytes whose 256^count reaches 4^(z+1). Zoom 0
            // gives 1, zoom 11 gives 3 and zoom 23 gives 6.
            long threshold = 1L << (zoomLevel << 1) << 2;

            int count;
            long multiplier = 1L;
            for (count = 0; multiplier < threshold; ++count) {
                multiplier <<= 8;
            }

            this.zoomByteCounts[zoomLevel] = count;
        }

        this.cancelled = false;
        this.forceRewrite = false;
        // A pendingVersion newer than formatVersion is applied here and also sets forceRewrite.
        if (pendingVersion > formatVersion) {
            this.setFormatVersion(pendingVersion, true);
        }

    }

    public synchronized void initBaseDir() {
        // Needs a non-null context; the failure path of run sets context to null.
        this.baseDir = this.context.getFilesDir().getAbsolutePath();
    }

    public void flush() {
        synchronized (this.threadLock) {
            // Makes the next pass store every pending tile, whatever their number or age.
            this.flushRequested = true;
            this.wakeupPending = true;
            this.threadLock.notifyAll();
        }
    }

    public void wakeWorker() {
        synchronized (this.threadLock) {
            // Setting the flag under the lock means a call made while the worker is busy still
            // stops its next wait.
            this.wakeupPending = true;
            this.threadLock.notifyAll();
        }
    }

    @Override
    public void run() {
        try {
            this.initBaseDir();

            for (int i = 0; i < this.zoomPaths.length; ++i) {
                // Index i is the zoom level; zoomPaths has an entry for every zoom that passes
                // validation.
                this.zoomPaths[i] = (this.baseDir + "cache" + this.separator + i + this.separator).toCharArray();
            }

            // Kept for the path comparison in loadTiles.
            prefixLength = this.zoomPaths[0].length - 2;
            this.flushRequested = false;
            this.ready = true;
        } catch (Throwable e) {
            // If setup fails, the worker drops pending tiles, marks itself stopped and hands back
            // the queued requests.
            if (this.pendingTiles != null) {
                this.pendingTiles.clear();
            }

            this.worker = null;
            this.context = null;
            this.stopped = true;
            this.releaseQueued();
            return;
        }

        // Time of the last store pass; it is updated only after a batch is written.
        long now = System.currentTimeMillis();

        while (this.worker != null && !this.stopped) {
            Tile[] tiles;
            Tile[] toCache;
            synchronized (this.tileLock) {
                // Store pending tiles in batches, or after a quiet period
                boolean due;
                // With no requests queued, pending tiles are stored once more than 15 s have
                // passed since the last store; with requests queued, only when at least 10 are
                // pending. For example, 3 pending tiles with no requests are stored after 16 s.
                if (this.queuedTiles.isEmpty()) {
                    due = this.pendingTiles.size() > 0
                            && System.currentTimeMillis() - now > 15000L;
                } else {
                    due = this.pendingTiles.size() >= 10;
                }

                if (!due && !this.flushRequested) {
                    tiles = null;
                } else {
                    this.flushRequested = false;
                    tiles = new Tile[this.pendingTiles.size()];
                    this.pendingTiles.toArray(tiles);
                    this.pendingTiles.clear();
                }

                int size;
                // A cancelled worker takes no new requests.
                if (!this.cancelled && (size = this.queuedTiles.size()) > 0) {
                    toCache = new Tile[size];
                    this.queuedTiles.toArray(toCache);
                    this.queuedTiles.clear();
                } else {
                    toCache = null;
                }
            }

            if (!this.paused && tiles != null && tiles.length > 0) {
                try {
                    for (int i = 0; i < tiles.length; ++i) {
                        this.storeTile(tiles[i]);
                    }
                } catch (Exception | Error e) {
                    this.ready = false;
                }

                now = System.currentTimeMillis();
            }

            // Cancellation exits after the store step, so requests still in queuedTiles stay there
            // until releaseQueued runs at the end.
            if (this.cancelled) {
                break;
            }

            if (toCache != null) {
                try {
                    this.fillFromStorage(toCache);
                    ArrayList unresolved = new ArrayList(toCache.length);

                    for (int i = 0; i < toCache.length; ++i) {
                        // Tiles with data get u = false and are passed their own e() through a.
                        // Other tiles that are not PlaceholderTile get u = true and go to the file
                        // load if i and j are non-negative; otherwise they receive TiledSurface.c.
                        if (toCache[i].e() != null && toCache[i].e().length != 0) {
                            toCache[i].u = false;
                            toCache[i].a(toCache[i].e());
                        } else if (!(toCache[i] instanceof PlaceholderTile)) {
                            toCache[i].u = true;
                            if (toCache[i].i >= 0 && toCache[i].j >= 0) {
                                unresolved.add(toCache[i]);
                            } else {
                                toCache[i].a(TiledSurface.c);
                            }
                        }
                    }

                    if (unresolved.size() > 0) {
                        Tile[] resolved = (Tile[]) unresolved.toArray(new Tile[0]);
                        // loadTiles sorts this copy, so the order of toCache stays the same.
                        this.loadTiles(resolved);
                    }
                } catch (Exception e) {
                    this.ready = false;
                } catch (Error ignored) {
                }

                // Every requested tile is released, filled or not, and the batch ends with one
                // repaint request.
                for (int i = toCache.length - 1; i >= 0; --i) {
                    this.releaseTile(toCache[i]);
                }

                this.mapHost.getMapController().notifyRepaint();
            }

            if (!this.stopped && !this.cancelled) {
                synchronized (this.threadLock) {
                    // The worker waits only when no wake-up is pending and yielding is false; the
                    // flag is cleared afterwards in both cases.
                    if (!this.wakeupPending && !this.yielding) {
                        try {
                            this.threadLock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    } else {
                        Thread.yield();
                    }

                    this.wakeupPending = false;
                }
            }
        }

        // Unstored pending tiles are dropped. worker is cleared and stopped set, and the requests
        // still queued are handed back through releaseQueued.
        if (this.pendingTiles != null) {
            this.pendingTiles.clear();
        }

        this.worker = null;
        this.stopped = true;
        this.cancelled = false;
        this.releaseQueued();
    }
}
