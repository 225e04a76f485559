package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * A question the dispatcher can ask, with the answers the driver may pick from.
 */
@Message
public class QuestionData {
    @Index(0) public int questionId;
    @Index(1) public String text;
    /**
     * Nested AnswerData arrays, in the order the server sends them.
     */
    @Index(2) public List<AnswerData> answers;
}
