package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * Order id and reason of a cancellation. A negative reason is one of the CancelOrderPacket
 * constants, a positive one the id of a RejectReason.
 */
@Message
public class CancelOrderData {
    @Index(0) public int orderId;
    /**
     * The sign alone tells the two kinds apart, so RejectReason ids must be positive.
     */
    @Index(1) public int reasonId;
}
