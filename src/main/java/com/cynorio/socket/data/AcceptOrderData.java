/*
 * MessagePack pair of an order id and a result code, read by field position.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class AcceptOrderData {
    @Index(0) public int orderId;
    @Index(1) public int result;
}
