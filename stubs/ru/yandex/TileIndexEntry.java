/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): an entry of a tile
 * data index. Written for this app from its call sites.
 */
package ru.yandex;

/**
 * The id of one entry of a tile's index.
 */
public class TileIndexEntry {
    public int id;
}
