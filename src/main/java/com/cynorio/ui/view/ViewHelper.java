package com.cynorio.ui.view;

import android.view.View;

/**
 * Small helpers for view properties.
 */
public final class ViewHelper {

    /**
     * This class holds only static helpers and has no instances.
     */
    private ViewHelper() {
    }

    /**
     * Sets the view's opacity, from 0 (transparent) to 1 (opaque).
     */
    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
