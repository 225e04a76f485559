/*
 * Robolectric tests cover a question the dispatcher sends as packet 21 with a question id. Each
 * test logs in first and clears what the dispatch side of StandIns has received. Pushing a known
 * id starts InboundQuestionActivity and posts a notification, and the test builds the activity
 * from the started intent. Choosing an answer must send packet 21 back, finish the popup, add the
 * outgoing answer to the chat and remove the notification. The last test opens
 * AnswerInputDialogFragment directly and expects its edited text in packet 20.
 */
package com.cynorio.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.query.Select;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.db.Answer;
import com.cynorio.db.ChatMessage;
import com.cynorio.db.Question;
import com.cynorio.ui.activity.InboundQuestionActivity;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.fragment.dialog.AnswerInputDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A question from the dispatcher (packet 21 with the id of a question of the config): the driver
 * picks an answer, which reaches the dispatch stand-in and joins the chat, or edits an answer in
 * its input dialog and sends it as a message.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {

    private App app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = Screens.logIn("101", "1111");
        app = (App) RuntimeEnvironment.getApplication();
        // Clears what the dispatch side received during login, so waitFor only sees packets sent
        // by this test.
        StandIns.dispatch().clearReceived();
    }

    @After
    public void tearDown() {
        Screens.close();
    }

    @Test
    public void theChosenAnswerReachesTheServerAndJoinsTheChat() throws Exception {
        StandIns.dispatch().push(21, 1);
        // peekNextStartedActivity only looks and does not consume, so the intent waited for is
        // still there for getNextStartedActivity.
        Screens.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        InboundQuestionActivity popup = Robolectric.buildActivity(InboundQuestionActivity.class, started).setup().get();
        ListView answers = popup.findViewById(R.id.question_listView_answers);
        Screens.waitUntil(() -> answers.getCount() == 2);
        // The question comes first, then its answers in list order.
        assertEquals(Arrays.asList("Can you take an order to the airport?", "Yes", "No"), Screens.visibleText(popup));
        assertEquals(1, shadowOf(notifications()).size());

        // Position 1 is the second row, "No". Choosing it must send packet 21 with value [1,2]
        // within 5000 ms.
        shadowOf(answers).performItemClick(1);

        assertEquals("[1,2]", StandIns.dispatch().waitFor(21, 5000).value().toString());
        assertTrue(popup.isFinishing());
        // The chat should hold the inbound question followed by the driver's outgoing "No".
        Screens.waitUntil(() -> ChatMessage.getQuery().execute().size() == 2);
        List<ChatMessage> chat = ChatMessage.getQuery().execute();
        assertEquals(ChatMessage.Type.INBOUND, chat.get(0).type);
        assertEquals("No", chat.get(1).text);
        assertEquals(ChatMessage.Type.OUTGOING, chat.get(1).type);
        // Answering must also remove the question's notification.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void eachQuestionsNotificationOpensItsOwnQuestion() throws Exception {
        StandIns.dispatch().push(21, 1);
        StandIns.dispatch().push(21, 2);
        Screens.waitUntil(() -> shadowOf(notifications()).size() == 2);
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            // The notification's pending intent keeps the intent it will open, and that intent
            // carries the question id. If the extra is missing, the id defaults to 0.
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            Question question = Question.getById(opens.getLongExtra(InboundQuestionActivity.ID_EXTRA, 0));
            // The notification's text matches the text of the question its intent names, so each
            // notification leads to its own question.
            assertEquals(shadowOf(notification).getContentText(), question.text);
        }
    }

    @Test
    public void aQuestionNotInTheConfigIsIgnored() throws Exception {
        // Id 42 has no question in the config. Pushing 1 after it gives the test a screen to wait
        // for.
        StandIns.dispatch().push(21, 42);
        StandIns.dispatch().push(21, 1);
        Screens.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(InboundQuestionActivity.class.getName(), started.getComponent().getClassName());
        // Only question 1 started a screen, and only it added a chat message.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, ChatMessage.getQuery().execute().size());
    }

    @Test
    public void anAnswerEditedInItsInputDialogIsSentAsAMessage() throws Exception {
        // Looks up the answer by its AnswerText column and passes its id to the dialog.
        Answer yes = new Select().from(Answer.class).where("AnswerText = ?", "Yes").executeSingle();
        AnswerInputDialogFragment.show(main, yes.getId());
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = input.findViewById(R.id.dialog_EditText_input);
        // The input starts out filled with the stored answer text.
        assertEquals("Yes", text.getText().toString());
        text.setText("Yes, in 5 minutes");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // An edited answer goes out as packet 20, with 0 ahead of the typed text.
        assertEquals("[0,\"Yes, in 5 minutes\"]", StandIns.dispatch().waitFor(20, 5000).value().toString());
        Screens.waitUntil(() -> !input.isShowing());
    }

    /**
     * Fetched through the application, so its shadow lists every notification the app has posted.
     */
    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
