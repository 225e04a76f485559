/*
 * Asks which extras are available for an order; the packet serializes itself as a one-element
 * MessagePack array holding the order id, under code 0x4C.
 */
package com.cynorio.socket.packet;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class GetAvailableExtrasPacket extends ClientPacket<GetAvailableExtrasPacket> {

    @Index(0)
    public int orderId;

    public GetAvailableExtrasPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public byte getCode() {
        return 0x4C;
    }

    @Override
    public GetAvailableExtrasPacket getData() {
        return this;
    }
}
