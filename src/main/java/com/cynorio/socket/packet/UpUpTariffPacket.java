/*
 * Client packet that asks for the UpUp tariff of one order; its payload is only the order id, sent
 * under UPUP_TARIFF.
 */
package com.cynorio.socket.packet;

public class UpUpTariffPacket extends ClientPacket<Integer> {

    private int orderId;

    public UpUpTariffPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public Integer getData() {
        return orderId;
    }

    @Override
    public byte getCode() {
        return PacketCode.UPUP_TARIFF;
    }

}
