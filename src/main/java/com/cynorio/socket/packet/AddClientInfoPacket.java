/*
 * Sends client details for an order; the packet serializes itself as a MessagePack array of order
 * id, phone and optional name under code 0x49.
 */
package com.cynorio.socket.packet;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class AddClientInfoPacket extends ClientPacket<AddClientInfoPacket> {

    @Index(0)
    public int clientCurrentOrderId;

    @Index(1)
    public String clientPhone;

    @Optional
    @Index(2)
    public String clientName;

    /**
     * clientCurrentOrderId must not be null, since it is unboxed into the int field.
     */
    public AddClientInfoPacket(Integer clientCurrentOrderId, String clientPhone, String clientName) {
        this.clientCurrentOrderId = clientCurrentOrderId;
        this.clientPhone = clientPhone;
        this.clientName = clientName;
    }

    @Override
    public byte getCode() {
        return 0x49;
    }

    @Override
    public AddClientInfoPacket getData() {
        return this;
    }
}
