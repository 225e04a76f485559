package com.cynorio.socket.packet;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * Base of the packets that accept an order; each order source has its own subclass with its own
 * code. Callers build the subclasses by reflection through the (Integer, Integer) constructor.
 */
public abstract class AbstractAcceptOrderPacket extends ClientPacket<AbstractAcceptOrderPacket.AcceptData> {

    private final AcceptData data;

    /**
     * The second value is the delivery time in minutes the driver promised, or -1 when none was
     * chosen. Neither value may be null.
     */
    public AbstractAcceptOrderPacket(Integer orderId, Integer deliveryTime) {
        data = new AcceptData();
        // Both values are unboxed into int here, so a null argument throws while the packet is
        // being built.
        data.orderId = orderId;
        data.deliveryTime = deliveryTime;
    }

    @Override
    public AcceptData getData() {
        return data;
    }

    @Override
    public String toString() {
        return super.toString() + "{orderId=" + data.orderId + ", deliveryTime=" + data.deliveryTime + '}';
    }

    @Message
    public static class AcceptData {
        /**
         * The Index values set the order on the wire: order id first, then delivery time.
         * Renumbering them changes the format.
         */
        @Index(0)
        public int orderId;

        @Index(1)
        public int deliveryTime;
    }
}
