/*
 * Requests details of an order by sending its id alone as a MessagePack integer under code 0x0E.
 */
package com.cynorio.socket.packet;

public class OrderDetailsPacket extends ClientPacket<Integer> {

    private int orderId;

    public OrderDetailsPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public Integer getData() {
        return orderId;
    }

    @Override
    public byte getCode() {
        return 0x0E;
    }

}
