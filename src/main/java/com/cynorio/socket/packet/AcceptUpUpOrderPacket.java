/*
 * Accept-order request carrying the shared order and reserved-order ids under wire code 0x34.
 */
package com.cynorio.socket.packet;

public class AcceptUpUpOrderPacket extends AbstractAcceptOrderPacket {

    public AcceptUpUpOrderPacket(Integer orderId, Integer reservedOrderId) {
        super(orderId, reservedOrderId);
    }

    @Override
    public byte getCode() {
        return 0x34;
    }
}
