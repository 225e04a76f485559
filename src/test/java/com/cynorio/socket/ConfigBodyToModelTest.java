/*
 * Round-trips a ZoneData and a QuestionData through MessagePack write and read. The read copies
 * are then stored with Zone.createZone and ZoneCoordinate.createCoordinate, or with the Question
 * and Answer constructors and save(), and looked up again by server id. The plain Application in
 * @Config keeps App's own start-up out of these tests, so setUp initialises ActiveAndroid itself
 * before each test.
 */
package com.cynorio.socket;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.cynorio.db.Answer;
import com.cynorio.db.Question;
import com.cynorio.db.Zone;
import com.cynorio.db.ZoneCoordinate;
import com.cynorio.socket.data.AnswerData;
import com.cynorio.socket.data.PointData;
import com.cynorio.socket.data.QuestionData;
import com.cynorio.socket.data.ZoneData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Bodies of the config packet written with msgpack, as the dispatch server writes them, read back
 * as the app reads them and stored through the db models' own constructors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigBodyToModelTest {

    static {
        // As on Android: msgpack templates built by reflection, not by code generation.
        System.setProperty("msgpack.dynamic-codegen.enabled", "false");
    }

    /**
     * The same instance is used for writing and reading, so each body is read with the templates
     * it was written with.
     */
    private final MessagePack messagePack = new MessagePack();

    @Before
    public void setUp() {
        // The false argument turns off ActiveAndroid's logging.
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void zoneWithItsBorderBecomesAZoneThatContainsPoints() throws Exception {
        ZoneData sent = new ZoneData();
        sent.id = 12;
        sent.name = "Airport";
        // The four corners of a square from latitude 55 to 56 and longitude 37 to 38, in order
        // around its edge.
        sent.coordinates = Arrays.asList(point(55.0, 37.0), point(55.0, 38.0), point(56.0, 38.0), point(56.0, 37.0));

        // Reading into ZoneData.class checks that the fields come back in the order they were
        // written.
        ZoneData received = messagePack.read(messagePack.write(sent), ZoneData.class);
        // The zone is stored before its corners so that each coordinate can refer to it.
        Zone zone = Zone.createZone(received);
        for (PointData point : received.coordinates) {
            ZoneCoordinate.createCoordinate(zone, point);
        }

        // getById takes the server id 12, while getCoordinates takes the stored row id.
        Zone stored = Zone.getById(12);
        assertEquals("Airport", stored.name);
        assertEquals(4, ZoneCoordinate.getCoordinates(stored.getId()).size());
        // 55.5, 37.5 is the centre of the square; 57.0 lies north of its edge at 56.
        assertTrue(stored.contains(55.5, 37.5));
        assertFalse(stored.contains(57.0, 37.5));
    }

    @Test
    public void questionWithAnswersBecomesAQuestionAndItsAnswers() throws Exception {
        QuestionData sent = new QuestionData();
        sent.questionId = 3;
        sent.text = "Will you take the airport order?";
        sent.answers = new ArrayList<>();
        sent.answers.add(answer(31, "Yes"));
        sent.answers.add(answer(32, "In 10 minutes"));

        QuestionData received = messagePack.read(messagePack.write(sent), QuestionData.class);
        Question question = new Question(received);
        // The question is saved first so that each answer can refer to its row.
        question.save();
        for (AnswerData answerData : received.answers) {
            Answer answer = new Answer(answerData);
            // Each answer is linked to the saved question before its own save, and the query below
            // finds the answers through that link.
            answer.question = question;
            answer.save();
        }

        Question stored = Question.getById(3);
        assertEquals("Will you take the airport order?", stored.text);
        // Ordering by AnswerId makes index 1 the answer with id 32 whatever order the rows were
        // inserted in.
        List<Answer> answers = new Select().from(Answer.class).where("Question = ?", stored.getId()).orderBy("AnswerId").execute();
        assertEquals(2, answers.size());
        assertEquals(32, answers.get(1).answerId);
        // toString returns the answer's text.
        assertEquals("In 10 minutes", answers.get(1).toString());
    }

    private static PointData point(double lat, double lng) {
        PointData point = new PointData();
        point.lat = lat;
        point.lng = lng;
        return point;
    }

    private static AnswerData answer(int id, String text) {
        AnswerData answer = new AnswerData();
        answer.answerId = id;
        answer.text = text;
        return answer;
    }
}
