/*
 * Cancels an order by sending its id and a reason code under 0x11, and expects a response.
 */
package com.cynorio.socket.packet;

import com.cynorio.socket.data.CancelOrderData;

public class CancelOrderPacket extends ClientPacket<CancelOrderData> {

    /**
     * Predefined reasons are negative bytes; any other byte passed to the constructor is sent
     * unchanged as reasonId.
     */
    public static final byte REASON_DRIVER_REJECT = -1;
    public static final byte REASON_TIMEOUT_REJECT = -2;
    public static final byte REASON_RETURN_REJECT = -3;

    private CancelOrderData data;

    public CancelOrderPacket(int orderId, byte reason) {
        data = new CancelOrderData();
        data.orderId = orderId;
        data.reasonId = reason;
    }

    @Override
    public CancelOrderData getData() {
        return data;
    }

    @Override
    public byte getCode() {
        return 0x11;
    }

    @Override
    public boolean isResponseRequired() {
        return true;
    }

}
