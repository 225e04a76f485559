package com.cynorio.ui.view;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops repeated taps: a click that comes less than
 * {@link #MIN_CLICK_INTERVAL} ms after the last accepted one is ignored, so one tap on a button
 * cannot send the same request twice. Subclasses put their action in {@link #onViewClick(View)}.
 */
public abstract class ViewOnClickListener implements View.OnClickListener {

    /**
     * Shortest time between two accepted clicks, in milliseconds.
     */
    public static final long MIN_CLICK_INTERVAL = 1000;

    private long mLastClickTime;
    private boolean mClicked;

    @Override
    public final void onClick(View view) {
        // elapsedRealtime does not jump when the wall clock is changed.
        final long now = SystemClock.elapsedRealtime();
        // For example, with taps at 5000, 5800 and 6100 ms, the second is dropped and the third is
        // accepted, 1100 ms after 5000. The flag lets the first click through regardless of the
        // clock.
        if (mClicked && now - mLastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        mClicked = true;
        mLastClickTime = now;
        // State is kept per instance, so one listener set on several views debounces them
        // together.
        onViewClick(view);
    }

    /**
     * Called for each accepted click.
     */
    public abstract void onViewClick(View view);
}
