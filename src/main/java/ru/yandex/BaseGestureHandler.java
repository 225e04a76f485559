/*
 * Turns Android touch events into map gestures sent to a MapGestureListener: scrolls, taps, double
 * taps, flings, long presses and down and up points. handleTouchEvent passes each event to a
 * GestureDetector, which calls back into this object. Only events the detector leaves unhandled
 * reach the handler's own scroll tracking. That tracking shares lastX, lastY, scrolling and
 * longPressAllowed with the detector callbacks, and the double-tap fields let onDoubleTapEvent
 * hold off onLongPress while a second tap is in progress.
 */
package ru.yandex;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import ru.yandex.yandexmapkit.utils.Utils;

public class BaseGestureHandler implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    protected GestureDetector detector;
    protected MapGestureListener listener;
    /**
     * Set on each unhandled down; onLongPress reports only while it is true.
     */
    protected boolean longPressAllowed = false;
    protected boolean scrolling = false;
    protected boolean scrolled = false;
    /**
     * Last pointer position used for scroll deltas; (0, 0) means no anchor yet, so the next move
     * only records a position.
     */
    protected float lastX = 0;
    protected float lastY = 0;

    // double tap
    boolean longPressBlocked = false;
    /**
     * Set on the second tap's down and cleared when the pointer leaves a 10-pixel box around (x,
     * y) or lifts; x and y hold that down point in whole pixels.
     */
    boolean doubleTapPending = false;
    int x, y;
    
    public BaseGestureHandler(Context context, MapGestureListener gestureListener) {
        // The detector gets this object as both gesture and double-tap listener, so the callbacks
        // below run from inside detector.onTouchEvent.
        detector = new GestureDetector(context, this);
        listener = gestureListener;
    }

    public void handleTouchEvent(MotionEvent event) {
        // With no listener, nothing reaches the detector either, so no callback fires.
        if (listener == null){
            return;
        }

        if (!detector.onTouchEvent(event)){
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Zeroing the anchor makes the first move after a down set it instead of
                // scrolling.
                lastX = lastY = 0;
                scrolling = true;
                longPressAllowed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                
                if (!scrolling){
                    return;
                }
    
                // Example: after a down, a move at (100, 200) only stores the anchor; a move at
                // (110, 195) then reports onScroll(-10, 5, 100, 200).
                if (lastX == lastY && lastY == 0){
                    lastX = event.getX();
                    lastY = event.getY();
                    return;
                }
    
                float x, y, dx, dy;
                x = event.getX();
                y = event.getY();
                dx = x - lastX;
                dy = y - lastY;
                
                // Deltas are negated to match GestureDetector's convention of previous minus
                // current position.
                listener.onScroll(-dx, -dy, lastX, lastY);
                lastX = x;
                lastY = y;
                scrolled = scrolling;
            break;
            case MotionEvent.ACTION_UP:
                listener.onUp(event.getX(), event.getY());
                // Moves after this are ignored until the next unhandled down.
                scrolling = false;
                break;
            default:
                break;
            }
        }
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (listener != null){
            float x = e.getX();
            float y = e.getY();
            listener.onSingleTapUp(x, y);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Returning false leaves confirmed taps unhandled; taps are reported from onSingleTapUp
        // instead.
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent ev) {

        int action = ev.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // The second tap's down records its point and blocks long press, so holding the second
            // tap does not raise onLongPress.
            x = (int) ev.getX();
            y = (int) ev.getY();

            doubleTapPending = true;
            longPressBlocked = true;

            return true;
        case MotionEvent.ACTION_MOVE:

            int x1, y1;
            {
                x1 = (int) ev.getX();
                y1 = (int) ev.getY();

                // moving more than 5 pixels away cancels the double tap
                if (!Utils.rectContains(x - 5, y - 5, 10, 10, x1, y1)) {
                    doubleTapPending = false;
                    // Long press stays blocked after a cancel until the up resets it.
                    longPressBlocked = true;
                }
            }

            break;

        case MotionEvent.ACTION_UP:

            // The double tap is reported at the up position, and only if the pointer never left
            // the box.
            if (doubleTapPending) {
                listener.onDoubleTap(ev.getX(), ev.getY());
            }
            doubleTapPending = false;
            longPressBlocked = false;

            return true;
        default:
            return true;
        }
        // Reached only after a move, which leaves the event unclaimed.
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        listener.onDown(e.getX(), e.getY());
        // Returning false does not claim the down, so handleTouchEvent can still reset its scroll
        // state.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        if (listener != null){
            listener.onFling(velocityX, velocityY);
            // The detector consumes the up that ends a fling, so handleTouchEvent's ACTION_UP
            // branch does not run; onUp is sent here instead.
            listener.onUp(me2.getX(), me2.getY());
            return true;
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (listener != null){
            if (longPressBlocked){
                return;    
            }
            
            if (longPressAllowed){
                float x = e.getX();
                float y = e.getY();
                
                listener.onLongPress(x, y);
                // The long-press point becomes the scroll anchor, so a drag after it scrolls
                // relative to that point.
                lastX = x;
                lastY = y;
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Returning false leaves scrolling to the ACTION_MOVE handling in handleTouchEvent.
        return false;
    }
}
