/*
 * Adds two-finger pinch scaling and a two-finger tap to the base gesture handling. Each event
 * first records the pointer count, the most pointers seen since the last up, and both positions
 * while exactly two are down. These fields drive the pinch in the switch for unhandled events and
 * the tap choice in onSingleTapUp. A second finger's down starts a scale around the midpoint, and
 * moves report the span against the starting span. Lifting one of two fingers ends the scale and
 * resumes scrolling from a fresh anchor.
 */
package ru.yandex;

import android.content.Context;
import android.view.MotionEvent;

public class TouchGestureHandler extends BaseGestureHandler {
    protected int pointerCount;
    protected float pointer0X;
    protected float pointer0Y;
    protected float pointer1X;
    protected float pointer1Y;
    /**
     * Most pointers down at once since the last up; reset to 1 on an up or after a two-finger tap.
     */
    protected int maxPointers;
    protected boolean scaling = false;
    protected float initialSpan;
    /**
     * Cleared by the first pinch move that comes more than 250 ms after the second finger's down.
     */
    protected boolean twoFingerTapReady = false;
    protected long lastScaleTime;
    
    public TouchGestureHandler(Context context, MapGestureListener gestureListener){
        super(context, gestureListener);
    }

    @Override
    public void handleTouchEvent(MotionEvent event) {
        pointerCount = event.getPointerCount();
        if (pointerCount > maxPointers) {
            maxPointers = pointerCount;
        }
        // Positions are refreshed only while two pointers are down, so after one lifts they keep
        // the last two-finger points, which onSingleTapUp uses as the tap's midpoint.
        if (maxPointers >= 2 && pointerCount == 2) {
            pointer0X = event.getX(0);
            pointer0Y = event.getY(0);
            pointer1X = event.getX(1);
            pointer1Y = event.getY(1);
        }
        if (listener == null){
            return;
        }

        if (!detector.onTouchEvent(event)) {
            // ACTION_MASK strips the pointer index, so POINTER_DOWN and POINTER_UP match for any
            // finger.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastX = lastY = 0;
                scrolling = true;
                scaling = false;
                longPressAllowed = true;
                return;
            case MotionEvent.ACTION_UP:
                listener.onUp(event.getX(), event.getY());
                scrolling = false;
                maxPointers = 1;
                return;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third or later finger is ignored here.
                if (pointerCount == 2) {
                    float dx = pointer0X - pointer1X;
                    float dy = pointer0Y - pointer1Y;
                    initialSpan = (float) Math.sqrt(dx * dx + dy * dy);
                    // A zero starting span becomes 1 so the scale division never divides by zero.
                    if (initialSpan == 0.0f) {
                        initialSpan = 1.0f;
                    }
                    float cx = (pointer0X + pointer1X) / 2.0f;
                    float cy = (pointer0Y + pointer1Y) / 2.0f;
                    listener.onScaleBegin(cx, cy);
                    scaling = true;
                    scrolling = false;
                    longPressAllowed = false;
                    lastScaleTime = System.currentTimeMillis();
                    twoFingerTapReady = true;
                }
                return;

            case MotionEvent.ACTION_POINTER_UP:
                // The anchor is zeroed so the remaining finger's next move sets a new point
                // instead of jumping from the old one.
                if (pointerCount == 2) {
                    scaling = false;
                    scrolling = true;
                    lastX = lastY = 0;
                    listener.onScaleEnd();
                }
                return;
            case MotionEvent.ACTION_MOVE:
                if (scaling) {
                    float dx = pointer0X - pointer1X;
                    float dy = pointer0Y - pointer1Y;
                    float span = (float) Math.sqrt(dx * dx + dy * dy);
                    float cx = (pointer0X + pointer1X) / 2.0f;
                    float cy = (pointer0Y + pointer1Y) / 2.0f;
                    // Example: fingers that start 200 px apart and are now 300 px apart give scale
                    // 1.5, measured from the pinch start, not the previous move.
                    float scale = span / initialSpan;
                    listener.onScale(cx, cy, scale);
                    // Clearing scrolled stops a fling at the end of a pinch from being reported.
                    scrolled = false;
                    if (System.currentTimeMillis() - lastScaleTime > 250) {
                        twoFingerTapReady = false;
                    }
                } else if (scrolling) {
                    if (lastX == lastY && lastY == 0.0f) {
                        lastX = event.getX();
                        lastY = event.getY();
                    } else {
                        float x = event.getX();
                        float y = event.getY();
                        float dx = x - lastX;
                        float dy = y - lastY;
                        listener.onScroll(-dx, -dy, lastX, lastY);
                        lastX = x;
                        lastY = y;
                        scrolled = scrolling;
                    }
                }
                return;
            }
        }

        // An up that the detector consumed, such as a fling, still resets the pointer maximum.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            maxPointers = 1;
        }

        return;
    }

    @Override
    public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        // Flings reach the base only when the last reported movement was a scroll rather than a
        // scale.
        return (scrolled) ? super.onFling(me1, me2, velocityX, velocityY) : true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (listener != null){
            // A two-finger tap arrives as the last finger's single-tap up: two pointers were seen,
            // one remains, and the pinch ended quickly. It is reported at the midpoint of the last
            // two-finger positions.
            if (maxPointers == 2 && pointerCount == 1 && twoFingerTapReady) {
                maxPointers = 1;
                float x = (pointer0X + pointer1X) / 2.0f;
                float y = (pointer0Y + pointer1Y) / 2.0f;
                listener.onTwoFingersSingleTap(x, y);
            } else if (maxPointers == 1) {
                float x = e.getX();
                float y = e.getY();
                listener.onSingleTapUp(x, y);
            }
        }
        return true;
    }
}
