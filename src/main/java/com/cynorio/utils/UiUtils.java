package com.cynorio.utils;

import android.content.Context;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

public class UiUtils {

    /**
     * Fits the tabs to the screen: when all tabs at their natural width fit across the screen
     * they share its whole width (fixed mode), otherwise the strip scrolls. Called again whenever
     * tabs are added.
     */
    public static void dynamicSetTabLayoutMode(TabLayout tabLayout, Context context) {
        // Scrollable mode comes first, so the measure below gives the tabs' natural width rather
        // than a width squeezed to the screen. If the tabs do not fit, this mode stays.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // An UNSPECIFIED spec sets no limit on the measure.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tabLayout.measure(unspecified, unspecified);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (tabLayout.getMeasuredWidth() <= screenWidth) {
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }
    }
}
