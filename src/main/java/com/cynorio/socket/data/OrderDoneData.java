package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * A finished order: the payments the driver entered and the final taximeter state.
 */
@Message
public class OrderDoneData {
    @Index(0) public int orderId;
    /**
     * A list, so one order may be paid in more than one payment.
     */
    @Index(1) public List<PaymentData> payments;
    @Index(2) public TaximeterStateData taximeterState;
}
