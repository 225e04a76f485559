package com.cynorio.utils;

import android.util.Log;

import com.cynorio.App;

/**
 * Writes every event posted on the app's event bus to the log, so the log shows what the socket
 * handlers and screens told each other. Created once by App.
 */
public class EventLogger {

    private static final String TAG = "EventLogger";

    private EventLogger() {
    }

    public static EventLogger create(App app) {
        EventLogger eventLogger = new EventLogger();
        app.getEventBus().register(eventLogger);
        return eventLogger;
    }

    /**
     * Receives every event: the bus hands each event to the subscribers of its supertypes too.
     */
    public void onEvent(Object event) {
        Log.d(TAG, event.getClass().getName() + ": " + event);
    }
}
