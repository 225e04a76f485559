package com.cynorio.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.h6ah4i.android.compat.preference.MultiSelectListPreferenceCompat;

/**
 * Multi-choice list preference used in res/xml/broadcast_filters. Its value is a set of strings
 * stored under the preference key, which FilterPreferences reads back with getStringSet.
 */
public class MultiSelectListPreference extends MultiSelectListPreferenceCompat {

    /**
     * This constructor is used when the preference is inflated from XML, which passes the
     * attributes.
     */
    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This constructor is for creating the preference in code.
     */
    public MultiSelectListPreference(Context context) {
        super(context);
    }
}
