/*
 * Holds server-provided questions as ActiveAndroid rows keyed by a unique QuestionId, which
 * replaces a stored row on conflict. It offers a bulk delete and a lookup by that id, and toString
 * gives the question text.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.QuestionData;

@Table(name = "Questions")
public class Question extends Model {

    @Column(name = "QuestionId",
            onUniqueConflict = Column.ConflictAction.REPLACE,
            unique =  true)
    public int questionId;

    @Column(name = "QuestionText")
    public String text;

    public Question() {}
    public Question(QuestionData question) {
        this.questionId = question.questionId;
        this.text = question.text;
    }

    public static void deleteAll() {
        new Delete().from(Question.class).execute();
    }

    /**
     * Filters on the server QuestionId column, not the local row id, even though the parameter is
     * a long.
     */
    public static Question getById(long questionId) {
        return new Select().from(Question.class).where("QuestionId = ?", questionId).executeSingle();
    }

    @Override
    public String toString() {
        return text;
    }

}
