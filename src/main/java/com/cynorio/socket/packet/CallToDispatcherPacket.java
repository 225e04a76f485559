/*
 * Requests a call to the dispatcher about an order; the packet serializes itself as a one-element
 * MessagePack array holding the order id.
 */
package com.cynorio.socket.packet;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class CallToDispatcherPacket extends ClientPacket<CallToDispatcherPacket> {

    @Index(0)
    public int orderId;

    public CallToDispatcherPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public byte getCode() {
        return 0x4A;
    }

    @Override
    public CallToDispatcherPacket getData() {
        return this;
    }
}
