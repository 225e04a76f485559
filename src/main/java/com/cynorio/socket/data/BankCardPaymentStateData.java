package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * State of the bank card payment of an order; the values are those of
 * Order.BankCardPaymentState.
 */
@Message
public class BankCardPaymentStateData {
    @Index(0) public int orderId;
    /**
     * A byte, so every state code must fit in -128 to 127.
     */
    @Index(1) public byte state;
}
