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

import androidx.core.app.NotificationCompat;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.notification.SoundManager;
import com.cynorio.service.MainService;
import com.cynorio.ui.view.OrderView;
import com.cynorio.ui.view.ViewOnClickListener;

/**
 * Reminds the driver of a reserved order whose time to start performing has come (OrderReminder
 * finds it). The driver opens the order, where it is started, or closes the reminder; each order
 * is reminded once per connection.
 */
public class OrderReminderActivity extends BaseDialogActivity {

    /**
     * Database id of the order (Order.getId()), as OrderActivity takes it.
     */
    public static final String ID_EXTRA = "id_extra";
    /**
     * Holds -1 when the extra is missing.
     */
    private long id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_reminder);
        setTitle(R.string.reminder);
        id = getIntent().getLongExtra(ID_EXTRA, -1);

        // The order may be gone by the time the reminder is opened, e.g. from its notification.
        Order order = Order.get(id);
        // finish also posts FinishEvent, so the runner's sound and notification stop even when the
        // order is gone.
        if (order == null) {
            finish();
            return;
        }

        OrderView orderView = findViewById(R.id.order_reminder_orderView);
        orderView.setOrder(order);

        Button openButton = findViewById(R.id.order_reminder_button_open);
        openButton.setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View view) {
                // The reminder closes right after opening the order, and its finish ends the sound
                // and notification.
                OrderActivity.start(OrderReminderActivity.this, id);
                finish();
            }
        });

        Button closeButton = findViewById(R.id.order_reminder_button_close);
        closeButton.setOnClickListener(new ViewOnClickListener() {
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
        // Carries the database id, which the runner compares with order.getId().
        app.getEventBus().post(new FinishEvent(id));
    }

    /**
     * Opens the reminder, plays the notification sound and posts a notification until the
     * reminder is closed or the service stops.
     */
    public static class OrderRemindActivityRunner implements Runnable {

        private static final String TAG = OrderRemindActivityRunner.class.getSimpleName();
        /**
         * Seconds of sound, the same as NotificationActivity's default.
         */
        private static final int SOUND_TIMEOUT = 60;

        private final App app;
        private final NotificationManager notificationManager;
        private final SoundManager soundManager;
        private final Order order;

        public OrderRemindActivityRunner(App app, Order order) {
            this.app = app;
            this.order = order;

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
            soundManager.playNotificationSound(SOUND_TIMEOUT);
            showNotification();
        }

        private Intent createIntent() {
            Intent intent = new Intent(app, OrderReminderActivity.class);
            // The screen takes the database id (getId), while the request code and notification id
            // use orderId.
            intent.putExtra(ID_EXTRA, order.getId());
            return intent;
        }

        private void showNotification() {
            Intent notifyIntent = createIntent();
            // With CLEAR_TASK, tapping the notification clears the reminder's existing task before
            // it opens again.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent intent;
            // From API 31 (S) a PendingIntent must state its mutability, so FLAG_MUTABLE is added
            // only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // orderId as the request code gives each order its own PendingIntent. A repeat for
                // the same order is refreshed by FLAG_UPDATE_CURRENT.
                intent = PendingIntent.getActivity(app, order.orderId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                intent = PendingIntent.getActivity(app, order.orderId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // On API 26 and later the notification needs its channel; the reminder's sound is the
            // app's own, so the channel makes none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel("TxOrderReminderNotificationChannelID",
                        "TxOrderReminderNotificationChannel", NotificationManager.IMPORTANCE_LOW));
            }
            Notification notification = new NotificationCompat.Builder(app, "TxOrderReminderNotificationChannelID")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(app.getString(R.string.reminder))
                    .setTicker(order.address)
                    .setContentText(order.address)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(intent)
                    .build();

            // Tag and orderId identify the notification, and stop cancels the same pair.
            notificationManager.notify(TAG, order.orderId, notification);
        }

        public void onEvent(FinishEvent event) {
            // Reminders for other orders ignore the event.
            if (event.getId() != order.getId()) return;
            stop();
        }

        public void onEvent(MainService.StopEvent event) {
            // A stopping service ends every open reminder.
            stop();
        }

        private void stop() {
            app.getEventBus().unregister(this);
            notificationManager.cancel(TAG, order.orderId);
            soundManager.stop();
        }
    }

    public static class FinishEvent {

        private final long id;

        public FinishEvent(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }
}
