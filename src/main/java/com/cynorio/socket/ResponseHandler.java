package com.cynorio.socket;

import com.cynorio.App;
import com.cynorio.socket.packet.ClientPacket;
import com.cynorio.socket.packet.ServerPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Follows the packets written to the server. Each one gets its ClientPacket.onWrite() call, and
 * one whose isResponseRequired() is true waits here until a server packet with the same code comes
 * back. An answer missing for longer than Preferences.getIdleTimeout() seconds means the
 * connection is lost, so it is made again.
 */
public class ResponseHandler {

    private static final long CHECK_PERIOD = 1000; // ms

    private final App app;
    /**
     * Write times of the unanswered packets, oldest first, by packet code.
     */
    private final Map<Byte, LinkedList<Long>> waiting = new HashMap<>();
    private Timer timer;

    public ResponseHandler(App app) {
        this.app = app;
    }

    /**
     * The packet's own onWrite runs first and outside the lock.
     */
    public void onWrite(ClientPacket packet) {
        packet.onWrite();

        if (packet.isResponseRequired()) {
            synchronized (this) {
                LinkedList<Long> times = waiting.get(packet.getCode());
                if (times == null) {
                    times = new LinkedList<>();
                    waiting.put(packet.getCode(), times);
                }
                // Appending at the end keeps each list oldest first, which onRead's poll and
                // check's getFirst rely on.
                times.add(System.currentTimeMillis());
                // The caller holds the lock here, which startTimer needs for its null check.
                startTimer();
            }
        }
    }

    /**
     * A server packet answers the oldest waiting packet with its code.
     */
    public synchronized void onRead(ServerPacket packet) {
        LinkedList<Long> times = waiting.get(packet.getCode());
        if (times != null) {
            // A server packet with no waiting code is ignored.
            times.poll();
            // Empty lists are removed, so getFirst in check never meets an empty list.
            if (times.isEmpty()) {
                waiting.remove(packet.getCode());
            }
        }
    }

    public synchronized void onDisconnected() {
        waiting.clear();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Once started, the timer keeps running even with nothing waiting, until onDisconnected.
     */
    private void startTimer() {
        if (timer != null) {
            return;
        }

        timer = new Timer("ResponseHandler");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                check();
            }
        }, CHECK_PERIOD, CHECK_PERIOD);
    }

    private void check() {
        // For example, 30 s gives 30000 ms, so a packet written 30001 ms ago expires.
        long timeout = app.getPreferences().getIdleTimeout() * 1000L;
        if (timeout <= 0) {
            return;
        }

        boolean expired = false;
        long now = System.currentTimeMillis();

        synchronized (this) {
            Iterator<LinkedList<Long>> iterator = waiting.values().iterator();
            while (iterator.hasNext() && !expired) {
                // Only the oldest time of each code needs testing. The comparison is strictly
                // greater, and the loop stops at the first expired code.
                expired = now - iterator.next().getFirst() > timeout;
            }
            if (expired) {
                // Clearing under the lock stops the next tick from reconnecting again for the same
                // packets.
                waiting.clear();
            }
        }

        if (expired) {
            // This runs after the lock is released.
            app.getClient().reconn();
        }
    }
}
