/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): a part of a jams
 * track. Written for this app from its call sites.
 */
package ru.yandex;

/**
 * A segment of a jams track; the tracks hold none in this app.
 */
public class JamSegment {
}
