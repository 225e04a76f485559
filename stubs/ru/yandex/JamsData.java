/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): the traffic jams
 * style set. Written for this app from its call sites.
 */
package ru.yandex;

/**
 * The parsed style set of the jams layer. The stand-in draws no jams, so it keeps nothing of the document; once
 * parsed it only tells that the style set has loaded.
 */
public class JamsData extends XmlHandler {
}
