package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * A rating change: rating is the points added (negative when taken) and value the rating after
 * the change.
 */
@Message
public class RatingData {
    /**
     * For example, rating -5 with value 95 means the rating was 100 before.
     */
    @Index(0) public int rating;
    @Index(1) public int value;
}
