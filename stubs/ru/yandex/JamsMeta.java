/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): the meta section of a
 * jams tile. Written for this app from its call sites.
 */
package ru.yandex;

/**
 * When the jams of a tile were taken, in milliseconds.
 */
public class JamsMeta {
    public final long time;

    public JamsMeta(long time) {
        this.time = time;
    }
}
