package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.socket.packet.ServerPacket;

/**
 * Removes every broadcast order; the packet carries no payload, so the typed handle is a no-op.
 */
public class CleanBroadcastOrdersHandler extends AbstractPacketHandler {

    public CleanBroadcastOrdersHandler(App app) {
        super(app);
    }

    /**
     * The packet has no payload to decode.
     */
    @Override
    public void handle(Object o) {
        //do nothing
    }

    @Override
    public void handle(ServerPacket packet) {
        // Broadcast orders are removed whatever state they are in.
        Order.deleteBroadcastOrders();
    }
}
