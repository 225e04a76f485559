/*
 * Accept-order request carrying the shared order and reserved-order ids under wire code 0x42.
 */
package com.cynorio.socket.packet;

public class AcceptMultiTaxiOrderPacket extends AbstractAcceptOrderPacket {

    public AcceptMultiTaxiOrderPacket(Integer orderId, Integer reservedOrderId) {
        super(orderId, reservedOrderId);
    }

    @Override
    public byte getCode() {
        return 0x42;
    }
}
