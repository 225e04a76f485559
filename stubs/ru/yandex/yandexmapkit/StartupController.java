/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the loading of the map's startup
 * configuration. Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.ConfigXmlHandler;

/**
 * Tells its listeners when the startup configuration has loaded. The stand-in has no map servers to load one from,
 * so its listeners are kept but never told.
 */
public class StartupController {
    private final List<StartupListener> mListeners = new ArrayList<StartupListener>();

    public synchronized void addStartupListener(StartupListener listener) {
        mListeners.add(listener);
    }

    /**
     * Told the startup configuration once it has loaded.
     */
    public interface StartupListener {
        void onStartup(ConfigXmlHandler config);
    }
}
