package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * Order id and state code; the codes are those of the OrderStatePacket constants (2 to 5).
 */
@Message
public class OrderStateData {
    @Index(0) public int orderId;
    /**
     * Read as a byte, like CurrentOrderData.orderStatus.
     */
    @Index(1) public byte state;
}
