package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * One time band of a tariff: from and to in minutes, a price per minute and a fixed price for the
 * band.
 */
@Message
public class TimePriceData {
    @Index(0) public float pricePerMinute;
    /**
     * Bounds in minutes; the price field precedes them in the wire order.
     */
    @Index(1) public float fromMinute;
    @Index(2) public float toMinute;
    @Index(3) public float fixedPrice;
}
