/*
 * Sends a bare order id under code 0x46; the no-argument constructor sends -1 instead.
 */
package com.cynorio.socket.packet;

import org.msgpack.annotation.Message;

@Message
public class AddTariffPacket extends ClientPacket<Integer> {

    private int orderId;

    public AddTariffPacket(int orderId) {
        this.orderId = orderId;
    }

    public AddTariffPacket() {
        this.orderId = -1;
    }

    /**
     * Only this integer is serialized, not the packet's fields.
     */
    @Override
    public Integer getData() {
        return orderId;
    }

    @Override
    public byte getCode() {
        return 0x46;
    }

}
