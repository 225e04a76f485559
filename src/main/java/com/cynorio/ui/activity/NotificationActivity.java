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
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.notification.SoundManager;
import com.cynorio.service.MainService;
import com.cynorio.ui.view.ViewOnClickListener;

/**
 * Dialog with a notice from the server about an order (changed, restored, accepted elsewhere, paid
 * or not paid by card). It and its runner are matched by the message text, as the inbound message
 * screen does.
 */
public class NotificationActivity extends BaseDialogActivity {

    public static final String TITLE_EXTRA = "title_extra";
    public static final String MESSAGE_EXTRA = "message_extra";
    /**
     * Kept so that finish can send it back to the runner in FinishEvent.
     */
    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        message = getIntent().getStringExtra(MESSAGE_EXTRA);
        setTitle(getIntent().getStringExtra(TITLE_EXTRA));

        TextView messageTextView = findViewById(R.id.notification_textView_message);
        messageTextView.setText(message);

        Button okButton = findViewById(R.id.notification_button_ok);
        okButton.setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View view) {
                finish();
            }
        });
    }

    /**
     * Every way of closing posts FinishEvent, so the runner stops its sound and notification.
     */
    @Override
    public void finish() {
        super.finish();
        // Posted after super.finish. Runners match it by text, so closing one dialog stops every
        // runner with equal text.
        app.getEventBus().post(new FinishEvent(message));
    }

    /**
     * Opens the dialog, plays the notification sound for soundTimeout seconds and posts a
     * notification. It registers on the event bus in its constructor and unregisters when its
     * dialog is closed or the service stops.
     */
    public static class NotificationActivityRunner implements Runnable {

        private static final String TAG = NotificationActivityRunner.class.getSimpleName();
        private static final String CHANNEL_ID = "notification";
        /**
         * Seconds of sound when none is given, as long as for an inbound message.
         */
        private static final int DEFAULT_SOUND_TIMEOUT = 60;

        private final App app;
        private final NotificationManager notificationManager;
        private final SoundManager soundManager;
        private final String title;
        private final String text;
        private final int soundTimeout;

        public NotificationActivityRunner(App app, String title, String text) {
            this(app, title, text, DEFAULT_SOUND_TIMEOUT);
        }

        /**
         * soundTimeout is in seconds, e.g. 1 for a short signal on a good news.
         */
        public NotificationActivityRunner(App app, String title, String text, int soundTimeout) {
            this.app = app;
            this.title = title;
            this.text = text;
            this.soundTimeout = soundTimeout;

            notificationManager = (NotificationManager) app.getSystemService(Service.NOTIFICATION_SERVICE);
            soundManager = app.getSoundManager();
            // Registering here means the runner stays on the bus until stop runs, through a
            // matching FinishEvent or a StopEvent.
            app.getEventBus().register(this);
        }

        @Override
        public void run() {
            // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application
            // context, not from an activity.
            app.startActivity(createIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            soundManager.playNotificationSound(soundTimeout);
            showNotification();
        }

        private Intent createIntent() {
            Intent intent = new Intent(app, NotificationActivity.class);
            intent.putExtra(TITLE_EXTRA, title);
            intent.putExtra(MESSAGE_EXTRA, text);
            return intent;
        }

        private void showNotification() {
            Intent notifyIntent = createIntent();
            // With CLEAR_TASK, tapping the notification clears the dialog's existing task before
            // it opens again.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent intent;
            // From API 31 (S) a PendingIntent must state its mutability, so FLAG_MUTABLE is added
            // only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The text's hash is the request code. Different texts get separate intents, and
                // equal text reuses one whose extras FLAG_UPDATE_CURRENT refreshes.
                intent = PendingIntent.getActivity(app, text.hashCode(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                intent = PendingIntent.getActivity(app, text.hashCode(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists changes nothing, so the call is repeated
                // on every notification.
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        app.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }

            Notification notification = new NotificationCompat.Builder(app, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setTicker(text)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(intent)
                    .build();

            // Tag and text hash identify the notification. stop cancels the same pair, and a
            // notice with equal text replaces this one.
            notificationManager.notify(TAG, text.hashCode(), notification);
        }

        public void onEvent(FinishEvent event) {
            // Runners of other texts ignore the event.
            if (!event.getText().equals(text)) return;
            stop();
        }

        /**
         * A stopping service ends every open notice.
         */
        public void onEvent(MainService.StopEvent event) {
            stop();
        }

        private void stop() {
            app.getEventBus().unregister(this);
            notificationManager.cancel(TAG, text.hashCode());
            soundManager.stop();
        }
    }

    public static class FinishEvent {

        private final String text;

        public FinishEvent(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
