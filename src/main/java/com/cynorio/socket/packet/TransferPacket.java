/*
 * Client packet that asks for an order transfer; its payload is only the order id, sent under
 * TRANSFER.
 */
package com.cynorio.socket.packet;

public class TransferPacket extends ClientPacket<Integer> {

    private int orderId;

    public TransferPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public Integer getData() {
        return orderId;
    }

    @Override
    public byte getCode() {
        return PacketCode.TRANSFER;
    }

}
