/*
 * Maps long keys to Tile objects through a fixed, power-of-two array of buckets, each a small Tile
 * array that doubles when full. The bucket index XORs the key's upper 32 bits into its lower ones
 * and masks the result. Lookups compare each tile's own getKey(), so a tile must report the key it
 * was put under. Removed slots become null and put fills them again.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.map.Tile;

public final class TileHashTable {

    Tile[][] buckets;
    int bucketMask;

    public TileHashTable(int size) {

        int i = 1;

        // round the bucket count up to a power of two
        while (i < size) {
            // Example: size 100 gives 128 buckets and a mask of 127; size 0 or 1 gives one bucket.
            i = (i << 1);
        }

        buckets = new Tile[i][];

        bucketMask = i - 1;
    }

    void clear() {
        // Slots are emptied, but bucket arrays keep their grown sizes.
        for (int i = this.buckets.length - 1; i >= 0; i--) {
            Tile[] bucket = this.buckets[i];
            if (bucket != null) {
                for (int j = bucket.length - 1; j >= 0; j--) {
                    bucket[j] = null;
                }
            }
        }
    }

    void remove(long key) {
        // Example: key 0x0000000500000003 with mask 127 lands in bucket (3 ^ 5) & 127 = 6; only
        // the first match is removed.
        Tile[] bucket = this.buckets[(((int) key) ^ ((int) (key >>> 32))) & bucketMask];
        if (bucket != null) {
            for (int j = bucket.length - 1; j >= 0; j--) {
                Tile tile = bucket[j];
                if (tile != null && tile.getKey() == key) {
                    bucket[j] = null;
                    break;
                }
            }
        }
    }

    void put(long key, Tile value) {

        Tile[] bucket = this.buckets[(((int) key) ^ ((int) (key >>> 32))) & bucketMask];
        if (bucket == null) {
            this.buckets[(((int) key) ^ ((int) (key >>> 32))) & bucketMask] = bucket = new Tile[2];
        }

        // Slots fill from the end, and no existing entry with the same key is checked, so putting
        // a key twice stores two entries.
        for (int i = bucket.length - 1; i >= 0; i--) {
            if (bucket[i] == null) {
                bucket[i] = value;
                return;
            }
        }

        // bucket is full: double its size
        int len = bucket.length;
        Tile[] newBucket = new Tile[len << 1];
        System.arraycopy(bucket, 0, newBucket, 0, len);

        this.buckets[(((int) key) ^ ((int) (key >>> 32))) & bucketMask] = newBucket;
        bucket = newBucket;
        // After the copy, the old entries fill the lower half, so the new tile takes the first
        // upper slot; a full 2-slot bucket becomes 4 slots with the tile at index 2.
        bucket[bucket.length >>> 1] = value;
    }

    boolean contains(long key) {
        Tile[] bucket = this.buckets[(((int) key) ^ ((int) (key >>> 32))) & bucketMask];
        if (bucket != null) {
            for (int j = bucket.length - 1; j >= 0; j--) {
                Tile tile = bucket[j];
                if (tile != null && tile.getKey() == key) {
                    return true;
                }
            }
        }
        return false;
    }

    Tile get(long key) {
        Tile[] bucket = this.buckets[(((int) key) ^ ((int) (key >>> 32))) & bucketMask];
        if (bucket != null) {
            for (int j = bucket.length - 1; j >= 0; j--) {
                Tile tile = bucket[j];
                if (tile != null && tile.getKey() == key) {
                    return tile;
                }
            }
        }
        return null;
    }

}
