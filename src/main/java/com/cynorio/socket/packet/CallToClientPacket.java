/*
 * Requests a call to the client of an order by sending just its id under code 0x21.
 */
package com.cynorio.socket.packet;

public class CallToClientPacket extends ClientPacket<Integer> {

    private int orderId;

    public CallToClientPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public Integer getData() {
        return orderId;
    }

    @Override
    public byte getCode() {
        return 0x21;
    }

}
