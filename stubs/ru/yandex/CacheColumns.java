/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): the columns of the
 * tile cache table. Written for this app from its call sites.
 */
package ru.yandex;

/**
 * Column names of the cache table: the tile id and the tile data.
 */
public enum CacheColumns {
    ID,
    CACHE
}
