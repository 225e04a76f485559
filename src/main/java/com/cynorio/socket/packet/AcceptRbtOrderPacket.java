/*
 * Accept-order request carrying the shared order and reserved-order ids under wire code 0x39.
 */
package com.cynorio.socket.packet;

public class AcceptRbtOrderPacket extends AbstractAcceptOrderPacket {

    public AcceptRbtOrderPacket(Integer orderId, Integer reservedOrderId) {
        super(orderId, reservedOrderId);
    }

    @Override
    public byte getCode() {
        return 0x39;
    }

}
