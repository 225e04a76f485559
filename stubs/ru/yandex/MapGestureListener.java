/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): the receiver of map
 * gestures. Written for this app from its call sites.
 */
package ru.yandex;

/**
 * Told of the gestures the gesture handlers recognise; positions in view pixels.
 */
public interface MapGestureListener {
    void onDown(float x, float y);

    void onUp(float x, float y);

    /**
     * A drag by dx, dy from x, y.
     */
    void onScroll(float dx, float dy, float x, float y);

    void onFling(float velocityX, float velocityY);

    void onSingleTapUp(float x, float y);

    void onDoubleTap(float x, float y);

    void onLongPress(float x, float y);

    void onScaleBegin(float x, float y);

    /**
     * A pinch around cx, cy; scale is the finger distance now over the distance at its start.
     */
    void onScale(float cx, float cy, float scale);

    void onScaleEnd();

    void onTwoFingersSingleTap(float x, float y);
}
