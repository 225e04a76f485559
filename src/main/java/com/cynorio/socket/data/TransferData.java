package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * Transfer (fixed-price trip) of an order: its price and the distance and times it includes. A
 * transferId of 0 means the order has none.
 */
@Message
public class TransferData {
    @Index(0) public int orderId;
    /**
     * When 0, the other values describe no transfer.
     */
    @Index(1) public int transferId;
    @Index(2) public String transferName;
    @Index(3) public float price;
    @Index(4) public float distance;
    @Index(5) public float time;
    @Index(6) public float waitTime;
}
