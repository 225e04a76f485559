/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt; its name is the
 * library's shortened one): whether data downloads carry the API key. Written for this app from its call sites.
 */
package ru.yandex;

/**
 * Data downloads carry the API key as the tile requests do.
 */
public final class ch {
    private ch() {
    }

    public static boolean d() {
        return ApiKeySettings.isApiKeyEnabled();
    }
}
