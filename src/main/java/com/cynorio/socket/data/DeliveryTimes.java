package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * One delivery time the driver may offer when accepting an order, in minutes, with its button
 * color.
 */
@Message
public class DeliveryTimes {
    /**
     * In minutes, so 15 offers a quarter hour.
     */
    @Index(0) public int time;
    @Index(1) public String color;
}
