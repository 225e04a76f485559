/*
 * Reports an order's progress to the server as order id plus a state byte under code 0x0D, and
 * expects a response.
 */
package com.cynorio.socket.packet;

import com.cynorio.socket.data.OrderStateData;

public class OrderStatePacket extends ClientPacket<OrderStateData> {

    /**
     * The state bytes run from 2 for starting the order to 5 for done; any other byte is sent as
     * given.
     */
    public static final byte STATE_START_PERFORMING = 0x02;
    public static final byte STATE_ARRIVED = 0x03;
    public static final byte STATE_ON_ROUTE = 0x04;
    public static final byte STATE_DONE = 0x05;

    private OrderStateData data;

    public OrderStatePacket(int orderId, byte state) {
        data = new OrderStateData();
        data.state = state;
        data.orderId = orderId;
    }

    @Override
    public OrderStateData getData() {
        return data;
    }

    @Override
    public byte getCode() {
        return 0x0D;
    }

    @Override
    public boolean isResponseRequired() {
        return true;
    }

}
