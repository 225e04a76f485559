package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * A reason the driver can give when refusing an order.
 */
@Message
public class RejectReasonData {
    /**
     * This is the positive id CancelOrderData.reasonId carries for this reason.
     */
    @Index(0) public int reasonId;
    @Index(1) public String reasonText;
}
