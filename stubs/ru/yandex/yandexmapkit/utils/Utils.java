/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): byte, stream, geometry and
 * text helpers. Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Helpers of the map's internals. Numbers in the map's byte formats are little-endian (the tile cache header
 * {'Y', 'N', 'D', 'X', 1, 0} holds version 1 in its last two bytes).
 */
public final class Utils {
    private Utils() {
    }

    /**
     * Reads a 4-byte int at off.
     */
    public static int a(byte[] data, int off) {
        return (data[off] & 0xFF) | (data[off + 1] & 0xFF) << 8 | (data[off + 2] & 0xFF) << 16 | (data[off + 3] & 0xFF) << 24;
    }

    /**
     * Reads a 2-byte unsigned short at off.
     */
    public static int b(byte[] data, int off) {
        return (data[off] & 0xFF) | (data[off + 1] & 0xFF) << 8;
    }

    /**
     * Writes value as 4 bytes at off.
     */
    public static void a(int value, byte[] data, int off) {
        data[off] = (byte) value;
        data[off + 1] = (byte) (value >> 8);
        data[off + 2] = (byte) (value >> 16);
        data[off + 3] = (byte) (value >> 24);
    }

    /**
     * Writes value as 2 bytes at off.
     */
    public static void b(int value, byte[] data, int off) {
        data[off] = (byte) value;
        data[off + 1] = (byte) (value >> 8);
    }

    /**
     * Same as a(byte[], int): the 4-byte int at off.
     */
    public static int bytesToInt(byte[] data, int off) {
        return a(data, off);
    }

    /**
     * Reads the stream to its end.
     */
    public static byte[] a(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reads exactly len bytes into data at off; false when the stream ends first.
     */
    public static boolean a(InputStream in, byte[] data, int off, int len) throws IOException {
        while (len > 0) {
            final int n = in.read(data, off, len);
            if (n == -1) {
                return false;
            }
            off += n;
            len -= n;
        }
        return true;
    }

    /**
     * One read of at most len bytes; the count read, or -1 at the end of the stream.
     */
    public static int readBytes(InputStream in, byte[] data, int off, int len) throws IOException {
        return in.read(data, off, len);
    }

    /**
     * Whether two rectangles (left, top, width, height) overlap.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Whether two rectangles (left, top, width, height) overlap.
     */
    public static boolean intersectsLong(long x1, long y1, long w1, long h1, long x2, long y2, long w2, long h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Whether the rectangle (left, top, width, height) holds the point.
     */
    public static boolean rectContains(int x, int y, int w, int h, int px, int py) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * Whether a tile exists: a zoom of 0 to 23 and a column and row inside the 2^zoom tiles of each axis.
     */
    public static boolean isValidTile(int x, int y, int zoom) {
        return zoom >= 0 && zoom <= 23 && x >= 0 && y >= 0 && x < (1 << zoom) && y < (1 << zoom);
    }

    /**
     * The number written in chars from start up to end (exclusive).
     */
    public static double parseDouble(char[] chars, int start, int end) {
        return Double.parseDouble(new String(chars, start, end - start));
    }

    /**
     * Degrees with six decimals and a dot, for URLs.
     */
    public static String formatCoordinate(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    /**
     * Whether the data starts with the gzip magic bytes.
     */
    public static boolean isGzip(byte[] data) {
        return data != null && data.length >= 2 && data[0] == (byte) 0x1F && data[1] == (byte) 0x8B;
    }
}
