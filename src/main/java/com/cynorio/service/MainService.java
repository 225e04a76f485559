package com.cynorio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cynorio.App;

/**
 * Runs while the driver is logged in: it keeps the connection to the dispatch server and the
 * location updates going. It stops on a StopEvent (login refused, connection ended by the server)
 * or when it is stopped on exit, and then closes the connection and stops the updates.
 */
public class MainService extends Service {

    private App app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (App) getApplication();
        // Unregistered first in onDestroy, so no StopEvent reaches a destroyed service.
        app.getEventBus().register(this);
    }

    /**
     * Starting the service again while it runs keeps the open connection.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        app.getClient().connect();
        app.getLocationManager().startUpdates();
        // After the system kills the process it restarts the service with a null intent; the
        // intent is not read, so it just reconnects.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        app.getEventBus().unregister(this);
        app.getClient().close();
        app.getLocationManager().stopUpdates();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    public void onEvent(StopEvent event) {
        stopSelf();
    }

    /**
     * Ends the service and everything that lives only while it runs.
     */
    public static class StopEvent {
    }
}
