/*
 * Plain stand-in for Yandex MapKit's native core (a renderer, served by no registry, not rebuilt): its start.
 * Written for this app from its call sites.
 */
package ru.yandex.core;

import android.content.Context;

import ru.yandex.yandexmapkit.MapsCoreApplicationParams;

/**
 * Starts the map core once per process. The stand-in has no native core, so starting only marks it started.
 */
public final class CoreApplication {
    private static boolean sStarted;

    private CoreApplication() {
    }

    /**
     * Starts the core on the first call; later calls do nothing.
     */
    public static synchronized void initOnce(Context context, MapsCoreApplicationParams params) {
        sStarted = true;
    }
}
