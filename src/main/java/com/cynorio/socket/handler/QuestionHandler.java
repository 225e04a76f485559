/*
 * Looks up a stored question by the id the server sends, records its text as an inbound chat
 * message, and opens the question dialog on the UI thread.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.ChatMessage;
import com.cynorio.db.Question;
import com.cynorio.ui.activity.InboundQuestionActivity;

public class QuestionHandler extends AbstractPacketHandler<Integer> {

    public QuestionHandler(App app) {
        super(app, Integer.class);
    }

    @Override
    public void handle(Integer cmdId) {
        final Question question = Question.getById(cmdId.intValue());

        // An id with no stored question is ignored; nothing is saved or shown.
        if (question != null) {
            ChatMessage.create(question.text, ChatMessage.Type.INBOUND);
            notifyDriver(question);
        }
    }

    private void notifyDriver(Question question) {
        runOnUiThread(new InboundQuestionActivity.QuestionActivityRunner(app, question));
    }
}
