/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): something that happened to the
 * map. Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.map;

/**
 * A map event by its message code.
 */
public class MapEvent {
    private final int mMsg;

    public MapEvent(int msg) {
        mMsg = msg;
    }

    public int getMsg() {
        return mMsg;
    }
}
