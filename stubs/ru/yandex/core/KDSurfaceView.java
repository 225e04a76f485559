/*
 * Plain stand-in for Yandex MapKit's native core (a renderer, served by no registry, not rebuilt): the core's
 * gesture recognizers. Written for this app from its call sites.
 */
package ru.yandex.core;

/**
 * The stand-in has no native core, so it holds no gesture recognizers to shut down.
 */
public final class KDSurfaceView {
    private KDSurfaceView() {
    }

    /**
     * Shuts down the recognizers of a native handle; none exist in the stand-in.
     */
    public static void shutdownGestureRecognizers(long handle) {
    }
}
