package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

/**
 * Payment type from the config, with the limits a payment of this type must keep; bonus and
 * bankCard may be absent and then stay false.
 */
@Message
public class PaymentTypeData {
    @Index(0) public int id;
    @Index(1) public String name;
    @Index(2) public boolean choosable;
    /**
     * When true, a payment of this type carries PaymentData.checkNumber.
     */
    @Index(3) public boolean inputCheckNumber;
    /**
     * These four bound one payment of this type, as an amount and as a percent.
     */
    @Index(4) public float minPayment;
    @Index(5) public float maxPayment;
    @Index(6) public float minPaymentPercent;
    @Index(7) public float maxPaymentPercent;
    @Index(8) @Optional public boolean bonus;
    @Index(9) @Optional public boolean bankCard;
}
