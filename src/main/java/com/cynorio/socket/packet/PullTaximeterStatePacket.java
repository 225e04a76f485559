/*
 * Client packet that requests the taximeter state of one order; its payload is only the order id,
 * sent under PULL_TAXIMETER_STATE.
 */
package com.cynorio.socket.packet;

public class PullTaximeterStatePacket extends ClientPacket<Integer> {

    private int orderId;

    public PullTaximeterStatePacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public Integer getData() {
        return orderId;
    }

    @Override
    public byte getCode() {
        return PacketCode.PULL_TAXIMETER_STATE;
    }

}
