/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): hex text of bytes.
 * Written for this app from its call sites.
 */
package ru.yandex;

/**
 * Bytes as lower-case hex digits, two a byte.
 */
public final class HexUtils {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexUtils() {
    }

    public static String toHex(byte[] data) {
        final char[] text = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            text[2 * i] = DIGITS[(data[i] >> 4) & 0xF];
            text[2 * i + 1] = DIGITS[data[i] & 0xF];
        }
        return new String(text);
    }
}
