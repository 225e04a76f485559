/*
 * Sends the driver's chosen answer to a question as question and answer ids, and once written logs
 * the answer's text as an outgoing chat message.
 */
package com.cynorio.socket.packet;

import com.cynorio.db.Answer;
import com.cynorio.db.ChatMessage;
import com.cynorio.db.Question;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

public class AnswerPacket extends ClientPacket<AnswerPacket.AnswerData> {

    private final AnswerData data;
    /**
     * Kept outside AnswerData so the text is not serialized; it serves only the local chat record.
     */
    private final String text;

    public AnswerPacket(Question question, Answer answer) {
        data = new AnswerData();
        data.questionId = question.questionId;
        data.answerId = answer.answerId;

        text = answer.text;
    }

    @Override
    public AnswerData getData() {
        return data;
    }

    @Override
    public void onWrite() {
        super.onWrite();
        ChatMessage.create(text, ChatMessage.Type.OUTGOING);
    }

    @Override
    public byte getCode() {
        return 0x15;
    }

    @Message
    public static class AnswerData {
        @Index(0)
        public int questionId;

        @Index(1)
        public int answerId;
    }

}
