package com.cynorio.socket;

import java.nio.ByteBuffer;

/**
 * Callbacks of a Client. They all run on the client's connection thread, in the order things
 * happen on the socket.
 */
public interface SocketClientListener {

    /**
     * One decoded server packet.
     */
    void onRead(Client client, Packet packet);

    /**
     * The raw bytes of one read, before they are decoded.
     */
    void onRead(Client client, ByteBuffer buffer);

    /**
     * A packet has been written to the socket in full.
     */
    void onWrite(Client client, Packet packet);

    /**
     * Comes before an attempt. A failed attempt gets onExceptionCaught but no onDisconnected.
     */
    void onConnecting(Client client);

    /**
     * The connection is established, and onDisconnected follows when it ends.
     */
    void onConnected(Client client);

    /**
     * Called only for a connection that had been established.
     */
    void onDisconnected(Client client);

    /**
     * A connection attempt failed or an open connection broke.
     */
    void onExceptionCaught(Client client, Throwable ex);
}
