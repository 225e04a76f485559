/*
 * Stand-in for ActiveAndroid's util.Log (no registry serves ActiveAndroid): android.util.Log that
 * writes only while ActiveAndroid.initialize(context, true) turned logging on.
 */
package com.activeandroid.util;

/**
 * Debug log gated by the ActiveAndroid logging flag.
 */
public final class Log {
    private static volatile boolean sEnabled;

    private Log() {
    }

    /**
     * Turns logging on or off; set by ActiveAndroid.initialize.
     */
    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    /**
     * Logs at debug level when logging is on; returns the number of bytes written, 0 when off.
     */
    public static int d(String tag, String msg) {
        return sEnabled ? android.util.Log.d(tag, msg) : 0;
    }
}
