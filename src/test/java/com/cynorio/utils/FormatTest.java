package com.cynorio.utils;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

/**
 * Number text for prices and distances.
 */
public class FormatTest {

    /**
     * JUnit builds a new instance for each test, so this holds the locale from before the test
     * changed it.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void keepsAtMostTwoDecimals() {
        assertEquals("12.5", Format.formatDouble(12.5));
        assertEquals("10", Format.formatDouble(10.0));
        assertEquals("0.33", Format.formatDouble(1 / 3d));
        assertEquals("1234567.89", Format.formatDouble(1234567.891));
    }

    @Test
    public void addsTheUnitAfterASpace() {
        assertEquals("2.5 km", Format.formatDouble(2.5, "km"));
    }

    /**
     * Rounded prices are written by Format and read back with Double.parseDouble, also on a device
     * whose language writes decimal commas.
     */
    @Test
    public void pricesReadBackUnderAnyLocale() {
        // ru_RU writes 1234,5 with a comma; the expected text keeps a dot and no grouping so that
        // Double.parseDouble accepts it.
        Locale.setDefault(new Locale("ru", "RU"));

        assertEquals("1234.5", Format.formatDouble(1234.5));
        assertEquals(1234.5, Double.parseDouble(Format.formatDouble(1234.5)), 0);
    }
}
