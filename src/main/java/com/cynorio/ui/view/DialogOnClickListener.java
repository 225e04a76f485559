package com.cynorio.ui.view;

import android.content.DialogInterface;
import android.os.SystemClock;

/**
 * Dialog button listener that drops repeated taps: a click that comes less than
 * {@link ViewOnClickListener#MIN_CLICK_INTERVAL} ms after the last accepted one is ignored.
 * Subclasses put their action in {@link #onDebouncedClick(DialogInterface, int)}.
 */
public abstract class DialogOnClickListener implements DialogInterface.OnClickListener {

    private long mLastClickTime;
    private boolean mClicked;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final long now = SystemClock.elapsedRealtime();
        // The flag lets the first click through whatever the clock reads. Dropped clicks do not
        // move the window, which counts from the last accepted click.
        if (mClicked && now - mLastClickTime < ViewOnClickListener.MIN_CLICK_INTERVAL) {
            return;
        }
        mClicked = true;
        mLastClickTime = now;
        // State is kept per instance, so one listener shared by several buttons debounces them
        // together.
        onDebouncedClick(dialog, which);
    }

    /**
     * Called for each accepted click, with the same arguments as
     * {@link DialogInterface.OnClickListener#onClick(DialogInterface, int)}.
     */
    public abstract void onDebouncedClick(DialogInterface dialog, int which);
}
