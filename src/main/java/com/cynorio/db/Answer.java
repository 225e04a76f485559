/*
 * Stores one selectable answer to a Question as a row in the Answers table, built from socket
 * AnswerData and shown in lists through its text.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.cynorio.socket.data.AnswerData;

@Table(name = "Answers")
public class Answer extends Model {
    /**
     * The column is declared with ON DELETE CASCADE, so removing the parent Question row also
     * removes its answers.
     */
    @Column(name = "Question", onDelete = Column.ForeignKeyAction.CASCADE)
    public Question question;

    @Column(name = "AnswerId")
    public int answerId;

    @Column(name = "AnswerText")
    public String text;

    public Answer() {
        super();
    }

    /**
     * The parent question is not set here and must be assigned before saving.
     */
    public Answer(AnswerData data) {
        this.answerId = data.answerId;
        this.text = data.text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Removes every row of the table regardless of its question.
     */
    public static void deleteAll() {
        new Delete().from(Answer.class).execute();
    }
}
