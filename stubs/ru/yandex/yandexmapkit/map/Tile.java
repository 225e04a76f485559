/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): one map tile and its data; the
 * short names are the library's shortened ones that the map internals use. Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import ru.yandex.TileProvider;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * A tile: column i and row j of the 2^zoom tiles of each axis of one layer, its data, its loading state and its
 * links in the tile cache.
 */
public class Tile {
    /** First four bytes of tile data that has a header ("YNDX", as the tile cache files). */
    public static int a = 0x58444E59;
    /** Size of the header in front of the picture in such data. */
    private static final int HEADER_SIZE = 38;

    public int i;
    public int j;
    public int zoom;
    /** The layer id. */
    public int type;
    /** The layer's name in tile requests. */
    public String d;
    public int state;
    public int loadLevel;
    public int displayLevel;
    public boolean custom;
    public boolean displayed;
    public boolean forceDownload;
    public boolean fullDetail;
    public boolean keepOutdated;
    public boolean processed;
    public boolean cacheable;
    /** Neighbours in the tile cache's recency list. */
    public Tile newer;
    public Tile older;
    /** Night colours. */
    public boolean e;
    /** Tile cache file path, index offset, data offset and data length in that file. */
    public String q;
    public int o;
    public int n;
    public int p;
    /** Not found in the tile store, to be looked up in the cache files. */
    public boolean u;
    /** Download state: timed out, unchanged on the server. */
    public boolean s;
    public boolean t;
    /** Download bookkeeping: detail level of the data, loading state, timeouts so far. */
    public int k;
    public int l;
    public int r;

    private final long mKey;
    private final List<TileRenderListener> mRenderListeners = new ArrayList<TileRenderListener>();
    private byte[] mData;
    private Bitmap mBitmap;
    private int mVersion;
    private int mScaleFactor;

    public Tile(Context context, TileProvider provider, long key, int x, int y, int zoom, int layerId,
            String requestName, boolean service, boolean nightMode) {
        mKey = key;
        this.i = x;
        this.j = y;
        this.zoom = zoom;
        this.type = layerId;
        this.d = requestName;
        this.cacheable = !service;
        this.e = nightMode;
    }

    /**
     * Whether the screen is dense enough for tiles drawn at twice the scale.
     */
    public static boolean isHighDensity() {
        return Resources.getSystem().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
    }

    /**
     * Whether tiles are asked for at twice the scale: on dense screens.
     */
    public static boolean j() {
        return isHighDensity();
    }

    /**
     * Size of a tile's picture in pixels.
     */
    public static int getSizeTile() {
        return 256;
    }

    /**
     * Share of a tile's picture size that one tile step takes (128 of 256 pixels).
     */
    public static float getFactorScaleTile() {
        return 0.5f;
    }

    /**
     * One key per layer, zoom, column and row.
     */
    public static long makeKey(int x, int y, int zoom, int layerId) {
        return ((long) (layerId & 0x1FF) << 55) | ((long) (zoom & 0x1F) << 50)
                | ((long) (x & 0x1FFFFFF) << 25) | (y & 0x1FFFFFF);
    }

    public long getKey() {
        return mKey;
    }

    /**
     * The key, as the downloads and the tile store use it.
     */
    public long i() {
        return mKey;
    }

    public byte[] getData() {
        return mData;
    }

    /**
     * The data, as the tile cache uses it.
     */
    public byte[] e() {
        return mData;
    }

    /**
     * Sets the data (null for none); it was fetched at the scale of this screen.
     */
    public void a(byte[] data) {
        mData = data;
        mScaleFactor = j() ? 100 : 0;
        releaseBitmap();
    }

    /**
     * Checksum of the data (CRC-32), sent with the version so the server can tell it is unchanged.
     */
    public long f() {
        final CRC32 crc = new CRC32();
        if (mData != null) {
            crc.update(mData);
        }
        return crc.getValue();
    }

    /**
     * The picture of the data, decoded once; null when the data holds none. Data with a header has the
     * picture after it.
     */
    public Bitmap g() {
        if (mBitmap == null && mData != null && mData.length > 0) {
            if (mData.length >= HEADER_SIZE && Utils.a(mData, 0) == a) {
                mBitmap = BitmapFactory.decodeByteArray(mData, HEADER_SIZE, mData.length - HEADER_SIZE);
            } else {
                mBitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length);
            }
        }
        return mBitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void releaseBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public int getTileVersion() {
        return mVersion;
    }

    public void updateVersion(int version) {
        mVersion = version;
    }

    /**
     * 100 for data fetched at twice the scale, else 0.
     */
    public int getTileScaleFactor() {
        return mScaleFactor;
    }

    /**
     * The stand-in's download queue cannot drop a tile; an answer that still comes is handled like any other.
     */
    public void cancelDownload() {
    }

    public void addRenderListener(TileRenderListener listener) {
        if (listener != null && !mRenderListeners.contains(listener)) {
            mRenderListeners.add(listener);
        }
    }

    public void removeRenderListener(TileRenderListener listener) {
        mRenderListeners.remove(listener);
    }
}
