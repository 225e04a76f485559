/*
 * Shows a stored question with its possible answers in a dialog, and sends the chosen answer as an
 * AnswerPacket through the app's client. Answers are loaded asynchronously by a loader that
 * selects Answer rows whose Question column equals the question's id. finish() is overridden to
 * post a FinishEvent with the question id, so every way out of the dialog reaches the runner. The
 * nested runner opens the dialog by id, plays a sound and posts a notification keyed by the id's
 * int value. It stops them on a matching FinishEvent or on a service StopEvent.
 */
package com.cynorio.ui.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.activeandroid.widget.ModelAdapter;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Answer;
import com.cynorio.db.Question;
import com.cynorio.notification.SoundManager;
import com.cynorio.service.MainService;
import com.cynorio.socket.packet.AnswerPacket;

import java.util.List;

public class InboundQuestionActivity
        extends BaseDialogActivity
        implements LoaderManager.LoaderCallbacks<List<Answer>>, AdapterView.OnItemClickListener {

    /**
     * Extra key holding the question's database id as a long, written by the runner for both the
     * direct launch and the notification.
     */
    public static final String ID_EXTRA = "id_extra";

    private Question question;
    private ListView answersListView;
    private TextView questionTextView;
    private ModelAdapter<Answer> answerModelAdapter;
    private long questionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView is called.
        supportRequestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.activity_inbound_question);

        // A missing extra yields 0. questionId is set before the null check, so the finish() call
        // below still posts a FinishEvent carrying it.
        questionId = getIntent().getLongExtra(ID_EXTRA, 0);
        question = Question.load(Question.class, questionId);

        if (question == null) {
            finish();
            return;
        }

        answerModelAdapter = new ModelAdapter<Answer>(this, android.R.layout.simple_list_item_1);

        answersListView = findViewById(R.id.question_listView_answers);
        answersListView.setAdapter(answerModelAdapter);
        answersListView.setOnItemClickListener(this);

        questionTextView = findViewById(R.id.question_textView_text);
        questionTextView.setText(question.text);

        // The loader needs question to be non-null, which is why it is only started after the
        // check above. Results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void finish() {
        super.finish();
        app.getEventBus().post(new FinishEvent(questionId));
    }

    @Override
    public Loader<List<Answer>> onCreateLoader(int id, Bundle args) {
        return new ModelLoader<Answer>(this,
                new Select().from(Answer.class).where("Question = ?", question.getId()));
    }

    @Override
    public void onLoadFinished(Loader<List<Answer>> loader, List<Answer> data) {
        // The adapter takes the new list, and the list view is told to redraw.
        answerModelAdapter.setData(data);
        answerModelAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(
            Loader<List<Answer>> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Answer answer = answerModelAdapter.getItem(position);

        // When no answer is found at the position, nothing is sent, but the dialog still closes.
        if (answer != null) {
            AnswerPacket answerPacket = new AnswerPacket(question, answer);
            app.getClient().send(answerPacket);
        }

        finish();
    }

    public static class QuestionActivityRunner
            implements Runnable {

        /**
         * This reuses the message runner's class name, so notifications from both runners share
         * one tag and are told apart only by id.
         */
        private static final String TAG = InboundMessageActivity.MessageActivityRunner.class.getSimpleName();
        private static final String CHANNEL_ID = "inbound_question";
        private App app;
        private final NotificationManager notificationManager;
        private final SoundManager soundManager;
        private Question question;

        public QuestionActivityRunner(App app, Question question) {
            this.app = app;
            this.question = question;

            notificationManager = (NotificationManager) app.getSystemService(Service.NOTIFICATION_SERVICE);
            soundManager = app.getSoundManager();
            // The runner stays registered on the bus from construction until stop().
            app.getEventBus().register(this);
        }

        @Override
        public void run() {
            startActivity();
            soundManager.playNotificationSound(60);
            showNotification(question);
        }

        public void startActivity() {
            Intent intent = new Intent(app, InboundQuestionActivity.class);
            intent.putExtra(InboundQuestionActivity.ID_EXTRA, question.getId());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            app.startActivity(intent);
        }

        private void showNotification(Question question) {
            String text = question.text;
            Intent notifyIntent = new Intent(app, InboundQuestionActivity.class);
            notifyIntent.putExtra(InboundQuestionActivity.ID_EXTRA, question.getId());
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent intent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The long id is narrowed to an int. For example, id 42 gives request code 42, and
                // the same value serves as the notification id and in cancel().
                intent = PendingIntent.getActivity(app, question.getId().intValue(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                intent = PendingIntent.getActivity(app, question.getId().intValue(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        app.getString(R.string.inbound_question), NotificationManager.IMPORTANCE_LOW));
            }

            Notification notification = new NotificationCompat.Builder(app, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(app.getString(R.string.inbound_question))
                    .setTicker(text)
                    .setContentText(text)
                    .setSubText(app.getPreferences().getCompany().name)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(intent)
                    .build();

            notificationManager.notify(TAG, question.getId().intValue(), notification);
        }

        public void onEvent(FinishEvent event) {
            // getId() is unboxed for this comparison, so ids are compared by value.
            if (event.getQuestionId() != question.getId()) return;
            stop();
        }

        private void stop() {
            app.getEventBus().unregister(this);
            notificationManager.cancel(TAG, question.getId().intValue());
            soundManager.stop();
        }

        /**
         * A service stop ends this runner whatever its question.
         */
        public void onEvent(MainService.StopEvent event) {
            stop();
        }

    }

    /**
     * Bus event posted by finish(). It carries only the question id, which is enough to find the
     * matching runner.
     */
    public static class FinishEvent {

        private long questionId;

        public FinishEvent(long id) {
            this.questionId = id;
        }

        public long getQuestionId() {
            return questionId;
        }
    }
}
