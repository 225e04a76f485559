/*
 * Plain stand-in for Yandex MapKit's core (a renderer, served by no registry, not rebuilt): the address of the
 * device id store. Written for this app from its call sites.
 */
package ru.yandex.core.device.id;

import android.net.Uri;

/**
 * The content address where the device id is kept. No provider is registered under it in this app, so reads find
 * nothing and writes are dropped.
 */
public final class DeviceIdProvider {
    private static final Uri CONTENT_URI = Uri.parse("content://ru.yandex.core.device.id/device_id");

    private DeviceIdProvider() {
    }

    public static Uri getContentUri() {
        return CONTENT_URI;
    }
}
