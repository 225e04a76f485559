/*
 * Raises and clears the alert for a driver in danger. The nested runner, when run, opens this
 * dialog as a new task, posts a notification keyed by the driver id and plays a sound. The dialog
 * shows the driver's name and car. Help opens DriverFollowActivity and cancel just closes. Every
 * finish posts a FinishEvent on the app's event bus, and the runner for the same driver id ends
 * its alert on it. The runner also ends on a matching status broadcast or a MainService.StopEvent.
 * Ending means leaving the bus, cancelling the notification, stopping the sound and unregistering
 * its receiver.
 */
package com.cynorio.ui.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.notification.SoundManager;
import com.cynorio.service.MainService;
import com.cynorio.socket.data.DriverInDangerData;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

import java.util.Locale;

public class DriverInDangerActivity extends BaseDialogActivity {
    private TextView textView;
    private Button cancelButton;
    private Button helpButton;
    private DriverInDangerData driverData;

    public static final String DRIVER_EXTRA = "driver_extra";

    private ViewOnClickListener helpButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            // finish runs after the follow screen starts, and it also posts the FinishEvent that
            // ends the runner's sound and notification.
            DriverFollowActivity.start(DriverInDangerActivity.this, driverData);
            DriverInDangerActivity.this.finish();
        }
    };

    private ViewOnClickListener cancelButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            DriverInDangerActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_in_danger);
        // The runner puts the data under DRIVER_EXTRA, both when starting directly and in the
        // notification's intent.
        driverData = getIntent().getParcelableExtra(DRIVER_EXTRA);

        textView = findViewById(R.id.danger_textView);
        // The name goes on the first line and the car on the second.
        textView.setText(String.format("%s\n%s", driverData.driverName, driverData.driverCar));

        cancelButton = findViewById(R.id.danger_button_cancel);
        cancelButton.setOnClickListener(cancelButtonClickListener);

        helpButton = findViewById(R.id.danger_button_help);
        helpButton.setOnClickListener(helpButtonClickListener);

        // Locale.ENGLISH keeps the call sign in ASCII digits; driver 42 gives "42 " followed by
        // the in-danger text.
        setTitle(String.format(Locale.ENGLISH, "%d %s", driverData.driverId,
                getString(R.string.call_sign_in_danger)));

        registerDriverStatusBroadcastReceiver();
    }

    /**
     * Closes the dialog when the status broadcast names this driver. Closing goes through finish,
     * so the runner is told too.
     */
    private BroadcastReceiver driverStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int driverId = intent.getIntExtra(DriverFollowActivity.EXTRA_DRIVER_ID, -1);

            if (driverId == driverData.driverId) {
                Utils.makeToast(DriverInDangerActivity.this, driverData.driverId + getString(R.string.driver_out_of_danger));
                finish();
            }
        }
    };

    private void registerDriverStatusBroadcastReceiver() {
        IntentFilter driverStatusBroadcastFilter = new IntentFilter();
        driverStatusBroadcastFilter.addAction(DriverFollowActivity.ACTION_RECEIVED_DRIVER_STATUS);
        ContextCompat.registerReceiver(this, driverStatusBroadcastReceiver, driverStatusBroadcastFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(driverStatusBroadcastReceiver);
    }

    /**
     * Every way out (cancel, help or the status broadcast) passes through here, so the runner
     * always gets a FinishEvent carrying this driver's data.
     */
    @Override
    public void finish() {
        super.finish();
        app.getEventBus().post(new FinishEvent(driverData));
    }

    /**
     * Carries the whole driver data so that each runner can check the driver id and ignore alerts
     * for other drivers.
     */
    public static class FinishEvent {
        private DriverInDangerData driverData;

        public FinishEvent(DriverInDangerData driverData) {
            this.driverData = driverData;
        }

        public DriverInDangerData getDriverData() {
            return driverData;
        }
    }

    /**
     * Owns one driver's alert outside any activity. Its event-bus and broadcast registrations are
     * made in the constructor, so it listens even before run is called. It stays registered until
     * stop.
     */
    public static class DriverInDangerActivityRunner implements Runnable {
        private static final String TAG = "DriverInDangerActivityRunner";
        private static final String CHANNEL_ID = "driver_in_danger";
        private final NotificationManager notificationManager;
        private final SoundManager soundManager;

        private App app;
        private DriverInDangerData driverData;

        public DriverInDangerActivityRunner(App app, DriverInDangerData driverData) {
            this.app = app;
            this.driverData = driverData;
            this.notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            this.soundManager = app.getSoundManager();
            app.getEventBus().register(this);

            registerDriverStatusBroadcastReceiver();
        }

        /**
         * Unlike the activity's receiver, this one only ends the notification and sound; the
         * dialog closes through its own receiver.
         */
        private BroadcastReceiver driverStatusBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int driverId = intent.getIntExtra(DriverFollowActivity.EXTRA_DRIVER_ID, -1);

                if (driverId == driverData.driverId) {
                    DriverInDangerActivityRunner.this.stop();
                }
            }
        };

        private void registerDriverStatusBroadcastReceiver() {
            IntentFilter driverStatusBroadcastFilter = new IntentFilter();
            driverStatusBroadcastFilter.addAction(DriverFollowActivity.ACTION_RECEIVED_DRIVER_STATUS);
            // Registered on the application context, so it outlives the dialog until stop
            // unregisters it from the same context.
            ContextCompat.registerReceiver(app, driverStatusBroadcastReceiver, driverStatusBroadcastFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        @Override
        public void run() {
            startActivity();
            showNotification();
            // The sound starts last, after the dialog and the notification are up; the value 60 is
            // passed through to SoundManager as is.
            soundManager.playNotificationSound(60);
        }

        public void startActivity() {
            Intent intent = new Intent(app, DriverInDangerActivity.class);
            intent.putExtra(DRIVER_EXTRA, driverData);
            // Starting an activity from the application context needs NEW_TASK, because there is
            // no calling activity task to join.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
        }

        private void showNotification() {
            String label = String.format(Locale.ENGLISH, "%d %s", driverData.driverId,
                    app.getString(R.string.call_sign_in_danger));
            String text = app.getString(R.string.driver_in_danger);

            Intent intent = new Intent(app, DriverInDangerActivity.class);
            intent.putExtra(DRIVER_EXTRA, driverData);
            // NEW_TASK together with CLEAR_TASK clears any existing task before the dialog opens
            // from the notification.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // From S onward a mutability flag is required. The driver's id is the request code,
            // so each driver's alert keeps its own PendingIntent and extras.
            PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.getActivity(app, driverData.driverId, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    : PendingIntent.getActivity(app, driverData.driverId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Channels exist only from O onward. IMPORTANCE_LOW stops the channel from making its
            // own sound, so the alert sound comes only from SoundManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        text, NotificationManager.IMPORTANCE_LOW));
            }

            Notification notification = new NotificationCompat.Builder(app, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(text)
                    .setTicker(text)
                    .setContentText(label)
                    .setSubText(app.getPreferences().getCompany().name)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .build();

            // The TAG and driver id pair lets several drivers' alerts exist side by side, and stop
            // cancels exactly this one.
            notificationManager.notify(TAG, driverData.driverId, notification);
        }

        public void onEvent(FinishEvent event) {
            // Several runners can be registered at once, one for each alert, so each one reacts
            // only to its own driver.
            if (event.getDriverData().driverId != driverData.driverId) {
                return;
            }

            stop();
        }

        /**
         * Undoes everything that the constructor and run set up.
         */
        private void stop() {
            app.getEventBus().unregister(this);
            notificationManager.cancel(TAG, driverData.driverId);
            soundManager.stop();
            app.unregisterReceiver(driverStatusBroadcastReceiver);
        }

        public void onEvent(MainService.StopEvent event) {
            // A service stop ends the alert whatever the driver.
            stop();
        }
    }
}
