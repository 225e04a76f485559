package com.cynorio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The db models on the SQLite ORM: rows saved and read back, a join, cascade deletes and the
 * unique-replace rule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbModelsTest {

    @Before
    public void setUp() {
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void savedRowsAreLoadedBack() {
        final Zone zone = new Zone();
        zone.zoneId = 3;
        zone.name = "Centre";
        zone.save();
        saveCoordinate(zone, 55.0, 37.0);
        saveCoordinate(zone, 55.0, 38.0);
        saveCoordinate(zone, 56.0, 38.0);
        saveCoordinate(zone, 56.0, 37.0);

        final Zone loaded = Zone.getById(3);
        assertEquals("Centre", loaded.name);
        final List<ZoneCoordinate> coordinates = ZoneCoordinate.getCoordinates(loaded.getId());
        assertEquals(4, coordinates.size());
        assertEquals(3, coordinates.get(0).zone.zoneId);
        assertTrue(loaded.contains(55.5, 37.5));
        assertFalse(loaded.contains(55.5, 39.0));

        final WebApp webApp = new WebApp(7, "Rating", "http://127.0.0.1/rating", WebApp.Type.DRIVER_TAB);
        webApp.save();
        final List<WebApp> tabs = WebApp.getByTypeQuery(WebApp.Type.DRIVER_TAB).execute();
        assertEquals(1, tabs.size());
        assertEquals("Rating", tabs.get(0).name);
        assertEquals(WebApp.Type.DRIVER_TAB, tabs.get(0).type);
        assertTrue(WebApp.getByTypeQuery(WebApp.Type.MAIN_MENU).execute().isEmpty());
    }

    @Test
    public void joinReadsTheRowsOfTheFromTable() {
        saveQuestion(1, "Unused");
        saveQuestion(2, "Unused too");
        final Question question = saveQuestion(7, "Where are you?");
        final Answer answer = saveAnswer(question, 70, "At the station");

        final List<Answer> answers = new Select().from(Answer.class)
                .innerJoin(Question.class).on("Answers.Question = Questions.Id")
                .where("QuestionId = ?", 7).execute();

        assertEquals(1, answers.size());
        assertEquals(answer.getId(), answers.get(0).getId());
        assertEquals("At the station", answers.get(0).text);
        assertEquals("Where are you?", answers.get(0).question.text);
    }

    @Test
    public void deletingAQuestionDeletesItsAnswers() {
        saveAnswer(saveQuestion(1, "Ready?"), 1, "Yes");
        saveAnswer(saveQuestion(2, "Late?"), 2, "No");

        Question.getById(1).delete();
        final List<Answer> answers = new Select().from(Answer.class).execute();
        assertEquals(1, answers.size());
        assertEquals("No", answers.get(0).text);

        Question.deleteAll();
        assertTrue(new Select().from(Answer.class).execute().isEmpty());
    }

    @Test
    public void aSecondQuestionWithTheSameIdReplacesTheFirst() {
        saveQuestion(5, "Old text");
        saveQuestion(5, "New text");

        assertEquals("New text", Question.getById(5).text);
        assertEquals(1, new Select().from(Question.class).execute().size());
        assertNull(Question.getById(6));
    }

    private static void saveCoordinate(Zone zone, double lat, double lng) {
        final ZoneCoordinate coordinate = new ZoneCoordinate();
        coordinate.zone = zone;
        coordinate.lat = lat;
        coordinate.lng = lng;
        coordinate.save();
    }

    private static Question saveQuestion(int questionId, String text) {
        final Question question = new Question();
        question.questionId = questionId;
        question.text = text;
        question.save();
        return question;
    }

    private static Answer saveAnswer(Question question, int answerId, String text) {
        final Answer answer = new Answer();
        answer.question = question;
        answer.answerId = answerId;
        answer.text = text;
        answer.save();
        return answer;
    }
}
