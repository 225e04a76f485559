/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): whether the map needs
 * an API key. Written for this app from its call sites.
 */
package ru.yandex;

/**
 * The map works for callers with an API key only.
 */
public final class ApiKeyConfig {
    private ApiKeyConfig() {
    }

    public static boolean isApiKeyRequired() {
        return true;
    }
}
