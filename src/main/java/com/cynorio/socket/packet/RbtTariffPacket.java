/*
 * Client packet that asks for the RBT tariff of one order; its payload is only the order id, sent
 * under RBT_TARIFF.
 */
package com.cynorio.socket.packet;

public class RbtTariffPacket extends ClientPacket<Integer> {

    private int orderId;

    public RbtTariffPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public Integer getData() {
        return orderId;
    }

    @Override
    public byte getCode() {
        return PacketCode.RBT_TARIFF;
    }

}
