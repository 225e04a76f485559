package com.cynorio.socket;

import com.cynorio.App;
import com.cynorio.socket.packet.AckPacket;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the connection alive. Once nothing has been read for half of
 * Preferences.getIdleTimeout() seconds an acknowledgement (ACK_PACKET_CODE) is sent, which the
 * server answers; after the whole timeout without a byte from the server the connection is taken
 * as dead and made again. A timeout of 0 or less turns both off.
 */
public class IdleHandler {

    /**
     * The timer fires once a second, so a reconnect or acknowledgement can come up to a second
     * after the exact moment it is due.
     */
    private static final long CHECK_PERIOD = 1000; // ms

    private final App app;
    private Timer timer;
    private volatile long lastReadTime;
    private volatile long lastAckTime;

    public IdleHandler(App app) {
        this.app = app;
    }

    public synchronized void onConnected(final Client client) {
        // A previous connection's timer is cancelled first, so a reconnect never leaves two timers
        // checking the same handler.
        cancelTimer();
        // Both clocks start at connect, so the first acknowledgement waits a full half timeout.
        lastReadTime = System.currentTimeMillis();
        lastAckTime = lastReadTime;

        timer = new Timer("IdleHandler");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                check(client);
            }
        }, CHECK_PERIOD, CHECK_PERIOD);
    }

    public void onRead(Client client) {
        lastReadTime = System.currentTimeMillis();
    }

    public void onWrite(Client client) {
        // The app's own writes don't put the acknowledgement off.
    }

    public synchronized void onDisconnected(Client client) {
        cancelTimer();
    }

    private void check(Client client) {
        // The timeout is read on every tick, so a changed preference applies without reconnecting.
        // For example, 60 s gives an acknowledgement after 30000 ms of silence and a reconnect
        // after 60000 ms.
        long timeout = app.getPreferences().getIdleTimeout() * 1000L;
        if (timeout <= 0) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastReadTime >= timeout) {
            client.reconn();
        } else if (now - lastReadTime >= timeout / 2 && now - lastAckTime >= timeout / 2) {
            // At most one acknowledgement per half timeout while the server is silent.
            lastAckTime = now;
            client.send(new AckPacket());
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
