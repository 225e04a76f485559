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
import java.util.Timer;
import java.util.TimerTask;

/**
 * Queues accept packets for orders and sends at most one per call, spaced at least 100 ms apart;
 * a call that comes sooner is made again once the 100 ms have passed.
 */
public class OrderAcceptManager {
    private App app;
    private LinkedList<AbstractAcceptOrderPacket> packets = new LinkedList<>();
    /**
     * Milliseconds that must pass between two sent accept packets.
     */
    private static final int THROTTLE_DELAY = 100;
    private long lastAccept;
    private final Timer timer = new Timer(true);

    public OrderAcceptManager(App app) {
        this.app = app;
        app.getEventBus().register(this);
    }

    public synchronized void add(Order order) {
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

    public synchronized void accept() {
        // Once an order is current, every pending accept is dropped rather than sent, and the
        // dropped orders are offered again.
        if (Order.getCurrentOrder() != null) {
            for (AbstractAcceptOrderPacket packet : packets) {
                Order order = Order.getOrderById(packet.getData().orderId);
                if (order != null && order.status == Order.Status.AUTO_ACCEPTING) {
                    order.status = Order.Status.NEW;
                    order.save();
                }
            }
            packets.clear();
            return;
        }

        // A call within 100 ms of the last send is made again once they have passed, so the
        // packet it would have sent is not left queued.
        if (System.currentTimeMillis() - lastAccept > THROTTLE_DELAY) {
            Packet packet = packets.poll();
            if (packet != null) {
                app.getClient().send(packet);
                lastAccept = System.currentTimeMillis();
            }
        } else {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    accept();
                }
            }, THROTTLE_DELAY);
        }
    }

    public void onEvent(SocketEvents.AuthEvent event) {
        // A new authentication drops accepts queued for the previous session.
        packets.clear();
    }
}
