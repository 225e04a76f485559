package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * The order the driver is performing: its state code (2 performing, 3 arrived, 4 on route), the
 * car type of the session and the full order details.
 */
@Message
public class CurrentOrderData {
    @Index(0) public byte orderStatus;
    @Index(1) public int autoType;
    /**
     * A nested message, decoded as its own array inside this one.
     */
    @Index(2) public OrderDetailsData orderDetailsData;
}
