/*
 * Shows an incoming text message in a dialog activity, and through the nested runner opens that
 * dialog, plays a sound and posts a notification for it. The text travels as an intent extra, and
 * its hashCode is used as the notification id, the pending-intent request code and the reply
 * dialog's id. Each button posts a FinishEvent carrying the text. The runner joins the event bus
 * in its constructor, and on a matching FinishEvent or a service StopEvent it stops the sound,
 * cancels the notification and leaves the bus.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.notification.SoundManager;
import com.cynorio.service.MainService;
import com.cynorio.ui.fragment.dialog.MessageInputDialogFragment;
import com.cynorio.ui.view.ViewOnClickListener;

public class InboundMessageActivity extends BaseDialogActivity {

    /**
     * Intent extra key. The runner stores the message text under it both for the direct launch and
     * for the notification's pending intent.
     */
    public static final String MESSAGE_EXTRA = "message_extra";
    private Button replyButton;
    private Button chatButton;
    private Button okButton;
    private TextView messageTextView;
    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbound_message);
        // The listeners and onEventMainThread call message.hashCode(), so they depend on this
        // extra having been set.
        message = getIntent().getStringExtra(MESSAGE_EXTRA);

        replyButton = findViewById(R.id.message_button_reply);
        replyButton.setOnClickListener(replyButtonClickListener);

        chatButton = findViewById(R.id.message_button_chat);
        chatButton.setOnClickListener(chatButtonClickListener);

        okButton = findViewById(R.id.message_button_ok);
        okButton.setOnClickListener(okButtonClickListener);

        messageTextView = findViewById(R.id.message_textView_message);
        messageTextView.setText(message);
    }

    /**
     * Closes this dialog only when the dismissed input dialog was opened with this message's hash
     * code as its id. Dismissals of reply dialogs for other messages are ignored.
     */
    public void onEventMainThread(MessageInputDialogFragment.DismissEvent event) {
        if (event.getId() != message.hashCode()) return;
        finish();
    }

    /**
     * Reply leaves this activity open while the input dialog is shown; it closes through
     * onEventMainThread once that dialog is dismissed. FinishEvent is posted right away, so the
     * runner silences the sound and removes the notification before the reply is written.
     */
    private ViewOnClickListener replyButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View view) {
            MessageInputDialogFragment.show(InboundMessageActivity.this, message.hashCode());
            app.getEventBus()
                    .post(new FinishEvent(message));
        }
    };

    private ViewOnClickListener chatButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View view) {
            // Chat is opened before this dialog finishes, and then the runner for this text is
            // stopped.
            ChatActivity.start(InboundMessageActivity.this);
            finish();
            app.getEventBus()
                    .post(new FinishEvent(message));
        }
    };

    private ViewOnClickListener okButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View view) {
            finish();
            app.getEventBus()
                    .post(new FinishEvent(message));
        }
    };

    /**
     * Instances are created per message and stay on the event bus from construction until stop().
     * This lets them react to the dialog's buttons and to a service stop.
     */
    public static class MessageActivityRunner
            implements Runnable {

        private static final String TAG = MessageActivityRunner.class.getSimpleName();
        /**
         * Notification channel id, created on demand in showNotification.
         */
        private static final String CHANNEL_ID = "inbound_message";
        private App app;
        private final NotificationManager notificationManager;
        private final SoundManager soundManager;
        private String text;

        public MessageActivityRunner(App app, String text) {
            this.app = app;
            this.text = text;

            notificationManager = (NotificationManager) app.getSystemService(Service.NOTIFICATION_SERVICE);
            soundManager = app.getSoundManager();
            // The bus keeps this runner until stop() unregisters it.
            app.getEventBus().register(this);
        }

        @Override
        public void run() {
            startActivity();
            soundManager.playNotificationSound(60);
            showNotification(text);
        }

        public void startActivity() {
            Intent intent = new Intent(app, InboundMessageActivity.class);
            intent.putExtra(InboundMessageActivity.MESSAGE_EXTRA, text);
            // Required because the launch comes from the application context rather than from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            app.startActivity(intent);
        }

        private void showNotification(String text) {
            Intent notifyIntent = new Intent(app, InboundMessageActivity.class);
            notifyIntent.putExtra(InboundMessageActivity.MESSAGE_EXTRA, text);
            // Together with NEW_TASK, CLEAR_TASK clears any existing task for this activity before
            // the notification reopens it.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent intent;

            // Android 12 and later require an explicit mutability flag. Using the text hash as the
            // request code keeps pending intents for different texts apart, because extras do not
            // take part in matching. FLAG_UPDATE_CURRENT refreshes the extras when the same text
            // arrives again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                intent = PendingIntent.getActivity(app, text.hashCode(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                intent = PendingIntent.getActivity(app, text.hashCode(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Channels are required from Android O. Creating one with an existing id does not add
            // a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        app.getString(R.string.inbound_message), NotificationManager.IMPORTANCE_LOW));
            }

            Notification notification = new NotificationCompat.Builder(app, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(app.getString(R.string.inbound_message))
                    .setTicker(text)
                    .setContentText(text)
                    .setSubText(app.getPreferences().getCompany().name)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(intent)
                    .build();

            // The tag and id pair must match the cancel call in stop(). A second message with the
            // same text replaces the first notification.
            notificationManager.notify(TAG, text.hashCode(), notification);
        }

        public void onEvent(FinishEvent event) {
            // Matching is by text equality, so every live runner holding the same text stops on
            // one event.
            if (!event.getText().equals(text)) return;
            stop();
        }

        private void stop() {
            app.getEventBus().unregister(this);
            notificationManager.cancel(TAG, text.hashCode());
            soundManager.stop();
        }

        /**
         * A service stop ends every registered runner, whatever its text.
         */
        public void onEvent(MainService.StopEvent event) {
            stop();
        }
    }

    /**
     * Bus event that links a dialog to its runner by the message text alone.
     */
    public static class FinishEvent {

        private String text;

        public FinishEvent(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
