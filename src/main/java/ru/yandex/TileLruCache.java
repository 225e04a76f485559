/*
 * Least-recently-used cache of Tile objects. A TileHashTable finds tiles by key, and an intrusive
 * doubly linked list built from each Tile's newer and older fields orders them, head newest and
 * tail oldest. Adding a tile past maxSize evicts the tail, releasing its bitmap. Separately, the
 * static activeCount tracks activated cached tiles. Above purgeThreshold, each further activation
 * frees the bitmaps of up to purgeBatch old, undisplayed tiles, and those tiles stay in the cache.
 * Instance methods synchronize on the cache, but activeCount is shared by every instance.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TileRenderListener;

public final class TileLruCache {
    public static volatile int activeCount;
    private final int purgeThreshold;
    private final int purgeBatch;
    private int maxSize;
    private final TileHashTable tileMap;
    private int size;
    private Tile head;
    private Tile tail;

    public TileLruCache(int purgeThreshold, int maxSize) {
        this.tileMap = new TileHashTable(maxSize);
        this.maxSize = maxSize;
        this.purgeThreshold = purgeThreshold;
        // One sixth of the threshold and at least 1: 150 gives 25, 37 gives 6, and 5 gives 1.
        this.purgeBatch = Math.max(purgeThreshold / 6, 1);
        activeCount = 0;
        this.size = 0;
    }

    /**
     * Evicts from the tail until no more than threshold tiles remain. A threshold of 0 also clears
     * the table and both list ends.
     */
    private synchronized void trimTo(int threshold) {
        if (threshold < 0) {
            threshold = 0;
        }
        while (this.size > threshold) {
            evictOldest();
        }
        if (threshold == 0) {
            tileMap.clear();
            this.tail = null;
            this.head = null;
        }
    }

    /**
     * Expects a non-empty list, because removeTail returns null when empty; trimTo and the insert
     * paths only call it when size is positive.
     */
    private synchronized void evictOldest() {
        Tile evicted = removeTail();
        if (evicted.getBitmap() != null) {
            evicted.releaseBitmap();
        }
        tileMap.remove(evicted.getKey());
    }

    /**
     * Detaches the oldest tile, makes its newer neighbour the tail, and decrements size.
     */
    private synchronized Tile removeTail() {
        Tile old = this.tail;
        if (old != null) {
            this.size--;
            old.older = null;
            Tile n = old.newer;
            old.newer = null;
            if (n == null) {
                this.tail = this.head;
            } else {
                this.tail = n;
            }
        }
        return old;
    }

    /**
     * Links the tile in front of the current head, or makes it both ends of an empty list.
     */
    private synchronized void addToHead(Tile o) {
        this.size++;
        if (this.head == null) {
            this.head = o;
            this.tail = o;
            o.newer = null;
            o.older = null;
            return;
        }
        this.head.newer = o;
        o.newer = null;
        o.older = this.head;
        this.head = o;
    }

    /**
     * A head tile stays put. A tail tile hands the tail to its newer neighbour. A middle tile is
     * unlinked by joining its neighbours, and in each moving case the tile becomes the new head.
     */
    private synchronized void moveToHead(Tile o) {
        if (o != this.head) {
            if (o == this.tail) {
                this.tail = o.newer;
                this.tail.older = null;
                o.newer = null;
                o.older = this.head;
                this.head.newer = o;
                this.head = o;
                return;
            }
            o.newer.older = o.older;
            o.older.newer = o.newer;
            o.newer = null;
            o.older = null;
            if (this.head == null) {
                this.head = o;
                this.tail = o;
                o.newer = null;
                o.older = null;
                return;
            }
            this.head.newer = o;
            o.newer = null;
            o.older = this.head;
            this.head = o;
        }
    }

    /**
     * A hit is moved to the head, so frequently read tiles survive eviction; a miss returns null
     * and the caller creates and stores the tile.
     */
    public synchronized Tile getTile(long tileId) {
        Tile tile = tileMap.get(tileId);
        if (tile != null && this.maxSize > 0) {
            if (tileMap.contains(tileId)) {
                moveToHead(tile);
            } else {
                addToHead(tile);
                tileMap.put(tileId, tile);
                if (this.size > this.maxSize) {
                    evictOldest();
                }
            }
        }
        return tile;
    }

    /**
     * Walks from the oldest tile toward the newest and releases bitmaps only of undisplayed tiles
     * that still hold one, stopping after purgeBatch releases; the tiles stay cached.
     */
    public synchronized void releaseTiles() {
        int remainingPurge = this.purgeBatch;
        for (Tile tile = this.tail; remainingPurge > 0 && tile != null; tile = tile.newer) {
            if (tile.getBitmap() != null && !tile.displayed) {
                tile.releaseBitmap();
                remainingPurge--;
            }
        }
    }

    /**
     * A key already present is ignored, and the new tile is not linked. A single insert can
     * overflow by one at most, so one eviction is enough.
     */
    public synchronized void putTile(long tileId, Tile tile) {
        if (this.maxSize > 0 && !tileMap.contains(tileId)) {
            addToHead(tile);
            tileMap.put(tileId, tile);
            if (this.size > this.maxSize) {
                evictOldest();
            }
        }
    }

    /**
     * Only tiles held in the table are reordered; others are ignored.
     */
    public synchronized void touchTile(Tile tile) {
        if (this.maxSize > 0 && tileMap.contains(tile.getKey())) {
            moveToHead(tile);
        }
    }

    /**
     * Removes the given render listener from every cached tile, newest first.
     */
    public synchronized void forEachTile(TileRenderListener r) {
        Tile tile = this.head;
        while (tile != null) {
            tile.removeRenderListener(r);
            tile = tile.older;
        }
    }

    /**
     * Empties the cache, releasing each tile's bitmap, while keeping the configured capacity.
     */
    void reset() {
        int maxSz = this.maxSize;
        trimTo(0);
        trimTo(maxSz);
    }

    public synchronized void onTileActivated(Tile tile) {
        if (tileMap.contains(tile.getKey())) {
            // Compares the count before incrementing. With a threshold of 150, the activation that
            // raises the count from 151 to 152 purges, and so does every later one while the count
            // stays that high.
            if (activeCount++ > this.purgeThreshold) {
                releaseTiles();
            }
        }
    }

    /**
     * Only cached tiles decrement, matching onTileActivated, so the count stays balanced while a
     * tile remains cached between the two calls.
     */
    public synchronized void onTileDeactivated(Tile tile) {
        if (tileMap.contains(tile.getKey())) {
            activeCount--;
        }
    }
}
