/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): the language of map
 * requests. Written for this app from its call sites.
 */
package ru.yandex;

import java.util.Locale;

/**
 * The language map server requests ask for: the device's.
 */
public final class LocaleHelper {
    private LocaleHelper() {
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
