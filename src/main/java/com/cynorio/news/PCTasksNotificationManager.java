/*
 * Schedules a repeating inexact alarm that broadcasts to PCTasksReceiver, fetches the driver's
 * photo control tasks and shows one summary notification for the whole list. The constructor
 * registers on the app's event bus. The first SocketEvents.AuthEvent enables BootReceiver, starts
 * the alarm (about 5 s later, then about every 30 min) and unregisters. fetchPCTasks sends the
 * stored driver UUID and routes the result to onResponse, which, for a non-empty list, posts the
 * notification and a PCTasksEventCounter on the default EventBus. The notification is keyed by
 * this class's tag and the first task's photoControlTaskId.
 */
package com.cynorio.news;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.PhotoControlTasksListRequest;
import com.cynorio.json.Company;
import com.cynorio.json.PhotoControlTask;
import com.cynorio.receiver.BootReceiver;
import com.cynorio.receiver.PCTasksReceiver;
import com.cynorio.socket.SocketEvents;
import com.cynorio.ui.activity.photocontrol.PhotoControlTasksListActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class PCTasksNotificationManager implements HttpRequest.OnResponseListener<ArrayList<PhotoControlTask>> {

    /**
     * Repeat period in ms: 30 * 60 * 1000 = 1,800,000.
     */
    private static final int SCHEDULE_INTERVAL = 30 * 60 * 1000; // 30 min
    /**
     * Offset from the current time to the first alarm, 5,000 ms.
     */
    private static final int SCHEDULE_DELAY = 5 * 1000; // 5 sec delay to fetch
    /**
     * Notification tag; paired with a task id it identifies the notification for notify and
     * cancel.
     */
    private static final String TAG = PCTasksNotificationManager.class.getSimpleName();

    /**
     * Not final, but set only in the constructor.
     */
    private App app;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private final NotificationManager notificationManager;
    private final Bitmap largeIcon;
    /**
     * Read once in the constructor and shown as subtext; it is empty when no company is stored.
     */
    private final String companyName;

    public PCTasksNotificationManager(App app) {
        this.app = app;
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Company name
        final Company company = app.getPreferences().getCompany();
        companyName = company != null ? company.name : "";
        // Scheduled photo control tasks fetch alarm
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and later demand a mutability flag; nothing fills in this alarm intent,
            // so it is immutable.
            alarmIntent = PendingIntent.getBroadcast(app, 0, new Intent(app, PCTasksReceiver.class),PendingIntent.FLAG_IMMUTABLE);
        } else {
            alarmIntent = PendingIntent.getBroadcast(app, 0, new Intent(app, PCTasksReceiver.class), 0);
        }
        largeIcon = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_launcher);
        // Registration lasts only until the first auth event, which onEvent handles.
        app.getEventBus().register(this);
    }

    //////////////////////////////////////////
    ///             EVENT BUS              ///
    //////////////////////////////////////////

    public void onEvent(SocketEvents.AuthEvent event) {
        final ComponentName receiver = new ComponentName(app, BootReceiver.class);
        final PackageManager pm = app.getPackageManager();
        // Enables BootReceiver persistently without killing the running process.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        scheduleAlarm();
        // One-shot: later auth events do not reschedule through this instance.
        app.getEventBus().unregister(this);
    }

    //////////////////////////////////////////
    ///          PUBLIC INTERFACE          ///
    //////////////////////////////////////////

    public void scheduleAlarm() {
        // Clears any alarm set with alarmIntent, then sets an RTC inexact repeating alarm that
        // does not wake the device. A call at time t fires first near t + 5,000 ms and then about
        // every 1,800,000 ms.
        cancelAlarm();
        // SCHEDULE ALARM
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + SCHEDULE_DELAY, SCHEDULE_INTERVAL, alarmIntent);
    }

    /**
     * Private, so outside this class the alarm can only be restarted through scheduleAlarm, not
     * stopped.
     */
    private void cancelAlarm() {
        alarmManager.cancel(alarmIntent);
    }

    //////////////////////////////////////////
    ///           CALLBACKS                ///
    //////////////////////////////////////////

    @Override
    public void onResponse(ArrayList<PhotoControlTask> response) {
        // An empty list returns before anything is posted: no notification and no counter event,
        // so counter listeners only ever see a non-zero count from here.
        if (response.isEmpty()) {
            return;
        }
        // One notification covers all tasks; for example, tasks with ids 17 and 42 give a single
        // notification with id 17 and a counter of 2.
        showNotification(response);
        EventBus.getDefault().post(new NewsEvents.PCTasksEventCounter(Math.max(response.size(), 0)));
    }

    /**
     * A failed request shows no notification and posts no counter event.
     */
    @Override
    public void onException(Exception ignored) {

    }

    //////////////////////////////////////////
    ///            PRIVATE                 ///
    //////////////////////////////////////////

    private void showNotification(ArrayList<PhotoControlTask> tasks) {
        // Title and text are fixed strings; no task data appears in the notification.
        final String title = app.getString(R.string.photo_control_tasks_list_notification_title);
        final Intent resultIntent = new Intent(app, PhotoControlTasksListActivity.class);
        // The action makes this intent differ from showAllIntent, which has no action, so the
        // system keeps the two PendingIntents apart.
        resultIntent.setAction("action_photo_control_tasks_list_open");
        // Starts the activity in a fresh task and clears whatever that task held.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent resultPendingIntent;
        // Request code is the first task's id. Below S, FLAG_CANCEL_CURRENT replaces an earlier
        // PendingIntent with the same code and intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = PendingIntent.getActivity(app, tasks.get(0).photoControlTaskId, resultIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            resultPendingIntent = PendingIntent.getActivity(app, tasks.get(0).photoControlTaskId, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        final Intent showAllIntent = new Intent(app, PhotoControlTasksListActivity.class);
        showAllIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 is shared by every notification's show-all action.
        final PendingIntent showAllPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            showAllPendingIntent = PendingIntent.getActivity(app, 0, showAllIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            showAllPendingIntent = PendingIntent.getActivity(app, 0, showAllIntent, 0);
        }
        // From Android 8.0 a notification needs a channel; re-creating an existing channel ID
        // keeps the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_STRING_ID = "TxPhotoControlTasksNotificationChannelID";
            final String NOTIFICATION_CHANNEL_NAME = "TxPhotoControlTasksNotificationChannel";
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            final NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_STRING_ID, NOTIFICATION_CHANNEL_NAME, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(mChannel);
            // Here the channel's IMPORTANCE_DEFAULT sets how the notification alerts, and
            // setPriority has no effect.
            final Notification.Builder builder = new Notification.Builder(app.getBaseContext(), NOTIFICATION_CHANNEL_STRING_ID)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.ic_outline_photo_camera_48)
                    .setContentTitle(title)
                    .setContentText(app.getString(R.string.photo_control_tasks_list_notification_description))
                    .setSubText(companyName)
                    .setStyle(new Notification.BigTextStyle().bigText(app.getString(R.string.photo_control_tasks_list_notification_description)))
                    .setWhen(System.currentTimeMillis())
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(resultPendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .addAction(R.drawable.ic_stat_file_folder, app.getString(R.string.photo_control_all_tasks), showAllPendingIntent);
            // Posting again with the same first-task id replaces the earlier notification, while a
            // list with a different first task adds a new one.
            notificationManager.notify(TAG, tasks.get(0).photoControlTaskId, builder.build());
        } else {
            // Before Android 8.0 there are no channels; setPriority and setDefaults decide how the
            // notification alerts.
            final Notification notification = new NotificationCompat.Builder(app)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.ic_outline_photo_camera_48)
                    .setContentTitle(title)
                    .setContentText(app.getString(R.string.photo_control_tasks_list_notification_description))
                    .setSubText(companyName)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(app.getString(R.string.photo_control_tasks_list_notification_description)))
                    .setWhen(System.currentTimeMillis())
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(resultPendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .addAction(R.drawable.ic_stat_file_folder, app.getString(R.string.photo_control_all_tasks), showAllPendingIntent)
                    .build();
            // Same tag and first-task id as the channel branch, so cancelNotification matches
            // either.
            notificationManager.notify(TAG, tasks.get(0).photoControlTaskId, notification);
        }
    }

    /**
     * Only removes a notification if this task was first in a list passed to showNotification,
     * since that is the only id ever posted.
     */
    public void cancelNotification(PhotoControlTask task) {
        notificationManager.cancel(TAG, task.photoControlTaskId);
    }

    public void fetchPCTasks() {
        // Requests tasks for the driver UUID stored in preferences; this object receives the
        // result in onResponse or onException.
        final PhotoControlTasksListRequest request = new PhotoControlTasksListRequest(app, 0, app.getPreferences().getPrefDriverUuid());
        request.setOnResponseListener(this);
        request.execute();
    }
}
