/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): a point on the map view in pixels.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.utils;

/**
 * View coordinates in pixels.
 */
public class ScreenPoint {
    private final float mX;
    private final float mY;

    public ScreenPoint(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
