package com.cynorio.location;

import android.location.Location;
import android.os.SystemClock;

import com.cynorio.App;
import com.cynorio.socket.packet.DriverLocationPacket;
import com.cynorio.utils.TimeUtils;

/**
 * Sends the driver's kept fixes to the dispatch server while a session is open, at most one
 * every SEND_INTERVAL; the fixes in between are dropped.
 */
public class LocationSender implements LocationManager.LocationChangeListener {

    /**
     * Ten seconds, measured on the uptime clock.
     */
    static final long SEND_INTERVAL = TimeUtils.secondsToMilliseconds(10);

    private final App app;
    /**
     * Uptime of the last send, or -1 before the first one.
     */
    private long lastSendTime = -1;

    public LocationSender(App app) {
        this.app = app;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Uptime clock, so changing the wall clock neither delays nor hurries a send.
        long now = SystemClock.elapsedRealtime();
        if (!isSendDue(now))
            return;
        // Stamped before sending, so a packet the client drops still starts a new interval.
        lastSendTime = now;
        app.getClient().send(new DriverLocationPacket(app, location));
    }

    /**
     * True while a session is open and no fix went out in the SEND_INTERVAL before now (uptime).
     */
    boolean isSendDue(long now) {
        // Example: last send at 5000, a fix at 14999 is dropped and one at 15000 is sent.
        return app.getPreferences().isSessionOpened()
                && (lastSendTime < 0 || now - lastSendTime >= SEND_INTERVAL);
    }
}
