/*
 * Accept-order request carrying the shared order and reserved-order ids under wire code 0x25.
 */
package com.cynorio.socket.packet;

public class AcceptExchangeOrderPacket extends AbstractAcceptOrderPacket {

    public AcceptExchangeOrderPacket(Integer orderId, Integer reservedOrderId) {
        super(orderId, reservedOrderId);
    }

    @Override
    public byte getCode() {
        return 0x25;
    }
}
