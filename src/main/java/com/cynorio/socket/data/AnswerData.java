package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * One prepared answer to a dispatcher question; it arrives inside QuestionData.
 */
@Message
public class AnswerData {
    /**
     * The index order is the wire order; a new field takes the next free index.
     */
    @Index(0) public int answerId;
    @Index(1) public String text;
}
