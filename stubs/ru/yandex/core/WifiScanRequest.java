/*
 * Plain stand-in for Yandex MapKit's native core (a renderer, served by no registry, not rebuilt): a Wi-Fi scan the
 * core asked for. Written for this app from its call sites.
 */
package ru.yandex.core;

/**
 * A scan request of the core, by native handle. The stand-in has no native core, so no one waits for the results.
 */
public final class WifiScanRequest {
    public volatile boolean cancelled;
    public long nativeHandle;

    /**
     * Hands the scan results to the core request of the handle; without a native core they are dropped.
     */
    public static void signal(long nativeHandle, String[] bssids, String[] ssids, int[] levels) {
    }
}
