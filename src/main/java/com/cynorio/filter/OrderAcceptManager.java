package com.cynorio.filter;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.socket.Packet;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.packet.AbstractAcceptOrderPacket;
import com.cynorio.socket.packet.AcceptExchangeOrderPacket;
import com.cynorio.socket.packet.AcceptMultiTaxiOrderPacket;
import com.cynorio.socket.packet.AcceptOrderPacket;
import com.cynorio.socket.packet.AcceptRbtOrderPacket;
import com.cynorio.socket.packet.AcceptUpUpOrderPacket;

import java.util.LinkedList;

/**
 * Queues accept packets for orders and sends at most one per call, spaced at least 100 ms apart.
 */
public class OrderAcceptManager {
    private App app;
    private LinkedList<AbstractAcceptOrderPacket> packets = new LinkedList<>();
    /**
     * Milliseconds that must pass between two sent accept packets.
     */
    private static final int THROTTLE_DELAY = 100;
    private long lastAccept;

    public OrderAcceptManager(App app) {
        this.app = app;
        app.getEventBus().register(this);
    }

    public void add(Order order) {
        // The packet class depends on the order source; -1 is passed as the second argument for
        // every source.
        switch (order.source) {
            case RBT:
                packets.add(new AcceptRbtOrderPacket(order.orderId, -1));
                break;
            case UPUP:
                packets.add(new AcceptUpUpOrderPacket(order.orderId, -1));
                break;
            case MULTI_TAXI:
                packets.add(new AcceptMultiTaxiOrderPacket(order.orderId, -1));
                break;
            case EXCHANGE:
                packets.add(new AcceptExchangeOrderPacket(order.orderId, -1));
                break;
            default:
                packets.add(new AcceptOrderPacket(order.orderId, -1));
        }
    }

    public void accept() {
        // Once an order is current, every pending accept is dropped rather than sent.
        if (Order.getCurrentOrder() != null) {
            packets.clear();
            return;
        }

        // Calls within 100 ms of the last send do nothing; the packet stays queued for a later
        // call.
        if (System.currentTimeMillis() - lastAccept > THROTTLE_DELAY) {
            Packet packet = packets.poll();
            if (packet != null) {
                app.getClient().send(packet);
                lastAccept = System.currentTimeMillis();
            }
        }
    }

    public void onEvent(SocketEvents.AuthEvent event) {
        // A new authentication drops accepts queued for the previous session.
        packets.clear();
    }
}
