/*
 * Standard accept-order request under wire code 0x0B; unlike its siblings it expects a server
 * response, whose result codes are declared here.
 */
package com.cynorio.socket.packet;

public class AcceptOrderPacket extends AbstractAcceptOrderPacket {

    public static final byte RESULT_OK = 1;
    public static final byte RESULT_NOT_ALLOWED = 2;

    public AcceptOrderPacket(Integer orderId, Integer reservedOrderId) {
        super(orderId, reservedOrderId);
    }

    @Override
    public byte getCode() {
        return 0x0B;
    }

    @Override
    public boolean isResponseRequired() {
        return true;
    }

}
