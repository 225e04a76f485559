package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

/**
 * One payment of a finished order: the payment type id, the amount and, for types that ask for
 * it, the check number.
 */
@Message
public class PaymentData {
    @Index(0) public int paymentType;
    @Index(1) public double price;
    /**
     * Set only for payment types with inputCheckNumber; otherwise it stays null.
     */
    @Index(2) @Optional public String checkNumber;
}
