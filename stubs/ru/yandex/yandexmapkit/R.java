/*
 * Plain stand-in for Yandex MapKit's resources (a renderer, served by no registry, not rebuilt): the ids of the
 * pictures the map internals use, pointing at the app's own placeholder art. Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit;

/**
 * Resource ids of the map.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        /** The logo drawn in the map's corner. */
        public static final int ymk_ya_logo = com.cynorio.R.drawable.ymk_ya_logo;

        private drawable() {
        }
    }
}
