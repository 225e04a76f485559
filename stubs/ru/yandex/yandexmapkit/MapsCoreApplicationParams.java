/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the settings the map core starts
 * with. Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit;

/**
 * Start settings of the map core; the defaults are all the app uses.
 */
public class MapsCoreApplicationParams {
    public MapsCoreApplicationParams() {
    }
}
