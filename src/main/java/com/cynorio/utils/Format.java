package com.cynorio.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number text for prices, distances and times. The text never depends on the device's locale: a
 * dot separates the decimals and there is no grouping, so a price written here reads back with
 * Double.parseDouble.
 */
public class Format {

    /**
     * At most two decimals, trailing zeros dropped: 12.5 gives "12.5", 10.0 gives "10", 1.005 gives
     * "1".
     */
    public static String formatDouble(double value) {
        // Locale.US symbols give the dot, and "0.##" keeps at least one integer digit, so 0.5
        // gives "0.5". Rounding is half-even, so 0.125 gives "0.12". DecimalFormat is not
        // thread-safe, and a new instance per call lets any thread use this method.
        DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(value);
    }

    /**
     * The number followed by a space and the unit or currency, e.g. "12.5 km".
     */
    public static String formatDouble(double value, String unit) {
        // A null unit gives, for example, "12.5 null".
        return formatDouble(value) + " " + unit;
    }
}
