/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): whether requests carry
 * the API key. Written for this app from its call sites.
 */
package ru.yandex;

/**
 * Map server requests carry the API key, when there is one.
 */
public final class ApiKeySettings {
    private ApiKeySettings() {
    }

    public static boolean isApiKeyEnabled() {
        return true;
    }
}
