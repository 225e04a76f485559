/*
 * Sends an order id alone, as a bare MessagePack integer, under wire code 0x45.
 */
package com.cynorio.socket.packet;

public class MultiTaxiTariffPacket extends ClientPacket<Integer> {

    private int orderId;

    public MultiTaxiTariffPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public Integer getData() {
        return orderId;
    }

    @Override
    public byte getCode() {
        return 0x45;
    }

}
