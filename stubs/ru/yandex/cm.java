/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt; its name is the
 * library's shortened one): the language of data downloads. Written for this app from its call sites.
 */
package ru.yandex;

/**
 * The language data downloads ask for: the same as the tile requests'.
 */
public final class cm {
    private cm() {
    }

    public static String a() {
        return LocaleHelper.getLanguage();
    }
}
