/*
 * Reads and writes one tab's order filter settings in a private SharedPreferences file named after
 * the tab id; tab 3, for example, uses "tab_3". Each instance binds one file at construction.
 * Setters write a single key and commit it, and getters fall back to fixed defaults when a key is
 * absent. A fresh tab therefore has every filter switch off, a 3000 radius, a minimum price of 0,
 * none-price orders allowed and time sorting.
 */
package com.cynorio.filter;

import android.content.Context;
import android.content.SharedPreferences;

import com.h6ah4i.android.compat.utils.SharedPreferencesJsonStringSetWrapperUtils;
import com.cynorio.App;
import com.cynorio.utils.Utils;

import java.util.Locale;
import java.util.Set;

public class FilterPreferences {

    /**
     * These are the values stored under PREF_SORT; getSort returns SORT_TIME when nothing was
     * saved.
     */
    public static final int SORT_TIME = 0;
    public static final int SORT_DISTANCE = 1;
    public static final int SORT_DISTANCE_DESTINATION = 2;

    public static final String PREF_SORT = "pref_sort";

    public static final String PREF_PRICE_FILTER_ENABLE = "pref_price_filter_enable";
    public static final String PREF_RADIUS_FILTER_ENABLE = "pref_radius_filter_enable";
    public static final String PREF_DESTINATION_FILTER_ENABLE = "pref_destination_filter_enable";
    public static final String PREF_AUTO_ACCEPT_FILTER_ENABLE = "pref_auto_accept_filter_enable";

    public static final String PREF_FILTER_ENABLE = "pref_filter_enable";
    /**
     * Shared default for the master switch and every per-filter enable switch, so all filters
     * start disabled.
     */
    public static final boolean PREF_FILTER_DEFAULT_ENABLE = false;

    public static final String PREF_FILTER_RADIUS = "pref_filter_radius";
    /**
     * Radius and price are stored as strings and parsed on read, hence the string defaults.
     */
    public static final String PREF_FILTER_DEFAULT_RADIUS = "3000";

    public static final String PREF_FILTER_PRICE = "pref_filter_min_price";
    public static final String PREF_FILTER_DEFAULT_PRICE = "0";

    public static final String PREF_FILTER_NONE_PRICE = "pref_filter_none_price";
    public static final boolean PREF_FILTER_NONE_PRICE_DEFAULT = true;

    public static final String PREF_FILTER_DESTINATION_PARKING = "pref_filter_destination_parking";

    public static final String PREF_FILTER_AUTO_ACCEPT = "pref_auto_accept";
    public static final boolean PREF_FILTER_DEFAULT_AUTO_ACCEPT = false;

    /**
     * Matches the -1 that BroadcastOrderFilter uses for an order with no destination parking.
     * Parking ids are compared as strings, so "-1" in the allowed set lets such orders through.
     */
    public static final int NONE_DESTINATION_PARKING = -1;

    public static final String PREF_NAME = "tab_%d";

    private final App app;
    private final SharedPreferences preferences;

    public FilterPreferences(App app, int tabId) {
        this.app = app;
        this.preferences = getSharedPreferences(tabId);
    }

    /**
     * Public and taking its own tab id, so it can open any tab's file, not only the one bound to
     * this instance.
     */
    public SharedPreferences getSharedPreferences(int tabId) {
        return app.getSharedPreferences(getTabPreferencesName(tabId), Context.MODE_PRIVATE);
    }

    public static String getTabPreferencesName(int tabId) {
        return String.format(Locale.US, PREF_NAME, tabId);
    }

    public void setPriceFilterEnable(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_PRICE_FILTER_ENABLE, enabled);
        // commit() writes synchronously before returning; its success flag is ignored.
        editor.commit();
    }

    public boolean isPriceFilterEnabled() {
        return preferences.getBoolean(PREF_PRICE_FILTER_ENABLE, PREF_FILTER_DEFAULT_ENABLE);
    }

    public void setRadiusFilterEnable(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_RADIUS_FILTER_ENABLE, enabled);
        editor.commit();
    }

    public boolean isRadiusFilterEnabled() {
        return preferences.getBoolean(PREF_RADIUS_FILTER_ENABLE, PREF_FILTER_DEFAULT_ENABLE);
    }

    public void setDestinationFilterEnable(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_DESTINATION_FILTER_ENABLE, enabled);
        editor.commit();
    }

    public boolean isDestionationFilterEnabled() {
        return preferences.getBoolean(PREF_DESTINATION_FILTER_ENABLE, PREF_FILTER_DEFAULT_ENABLE);
    }

    public void setAutoAcceptFilterEnable(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_AUTO_ACCEPT_FILTER_ENABLE, enabled);
        editor.commit();
    }

    public int getSort() {
        return preferences.getInt(PREF_SORT, SORT_TIME);
    }

    public void setSort(int sort) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_SORT, sort);
        editor.commit();
    }

    public boolean isAutoAcceptFilterEnabled() {
        return preferences.getBoolean(PREF_AUTO_ACCEPT_FILTER_ENABLE, PREF_FILTER_DEFAULT_ENABLE);
    }

    public int getRadiusFilter() {
        int radiusFilter;

        try {
            // Integer.valueOf throws on anything that is not a plain integer, such as "2.5" or
            // "abc", and both then read as 0. A missing key yields 3000.
            radiusFilter = Integer.valueOf(preferences.getString(PREF_FILTER_RADIUS, PREF_FILTER_DEFAULT_RADIUS));
        } catch (NumberFormatException ex) {
            radiusFilter = 0;
        }

        return radiusFilter;
    }

    public int getPriceFilter() {
        int priceFilter;

        try {
            // Parsed the same way as the radius: an unparsable value reads as 0, which makes the
            // price check in BroadcastOrderFilter reject only prices below 0.
            priceFilter = Integer.valueOf(preferences.getString(PREF_FILTER_PRICE, PREF_FILTER_DEFAULT_PRICE));
        } catch (NumberFormatException ex) {
            priceFilter = 0;
        }

        return priceFilter;
    }

    public boolean isNonePriceOrders() {
        return preferences.getBoolean(PREF_FILTER_NONE_PRICE, PREF_FILTER_NONE_PRICE_DEFAULT);
    }

    public boolean isAutoAccept() {
        return preferences.getBoolean(PREF_FILTER_AUTO_ACCEPT, PREF_FILTER_DEFAULT_AUTO_ACCEPT);
    }

    public Set<String> getDestinationParkingFilter() {
        // When Utils.hasHoneycomb() is true the platform getStringSet is used; otherwise the set
        // is read through SharedPreferencesJsonStringSetWrapperUtils. A missing key returns null
        // on both paths, which BroadcastOrderFilter treats as no destination filter.
        if (Utils.hasHoneycomb()) {
            return preferences.getStringSet(PREF_FILTER_DESTINATION_PARKING, null);
        } else {
            return SharedPreferencesJsonStringSetWrapperUtils.getStringSet(preferences, PREF_FILTER_DESTINATION_PARKING, null);
        }
    }
    
    public boolean isFilterEnabled() {
        return preferences.getBoolean(PREF_FILTER_ENABLE, PREF_FILTER_DEFAULT_ENABLE);
    }
}
