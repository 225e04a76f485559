/*
 * Schedules a repeating inexact alarm that broadcasts to NewsletterAlarmReceiver, fetches
 * newsletters over HTTP and shows one system notification per newsletter. The constructor
 * registers the instance on the app's event bus. The first SocketEvents.AuthEvent enables
 * BootReceiver, starts the alarm (first firing about 5 s later, then about every 30 min) and
 * unregisters, so this instance ignores later auth events. fetchNewsletters makes this object the
 * request's listener, so results come back through onResponse, which notifies once per newsletter
 * and posts a NewsEventCounter on the default EventBus. Notifications are keyed by TAG plus
 * newsletter id, which is how newsletterRead and cancelNotification find them again.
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
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.NewsletterReadRequest;
import com.cynorio.http.request.NewslettersRequest;
import com.cynorio.json.Company;
import com.cynorio.json.Newsletter;
import com.cynorio.json.Response;
import com.cynorio.receiver.BootReceiver;
import com.cynorio.receiver.NewsletterAlarmReceiver;
import com.cynorio.socket.SocketEvents;
import com.cynorio.ui.activity.NewslettersActivity;

import de.greenrobot.event.EventBus;

public class NewsletterManager implements HttpRequest.OnResponseListener<Response<Newsletter>> {

    /**
     * Notification tag; paired with a newsletter id it identifies one notification for both notify
     * and cancel.
     */
    private static final String TAG = NewsletterManager.class.getSimpleName();
    /**
     * Repeat period in ms: 30 * 60 * 1000 = 1,800,000, well inside int range; it widens to long
     * when passed to AlarmManager.
     */
    private static final int SCHEDULE_INTERVAL = 30 * 60 * 1000; // 30 min
    /**
     * Offset from the current time to the first alarm, 5,000 ms.
     */
    private static final int SCHEDULE_DELAY = 5 * 1000; // 5 sec delay to fetch

    /**
     * Read once in the constructor and shown as notification subtext; it is empty when no company
     * is stored, and a company changed later is not picked up by this instance.
     */
    private final String companyName;
    private final App app;
    private final NotificationManager notificationManager;
    /**
     * Launcher bitmap decoded once here and reused for every notification.
     */
    private final Bitmap largeIcon;
    private final AlarmManager alarmManager;
    /**
     * The same PendingIntent is used to set and to cancel, so cancelAlarm matches the alarm that
     * scheduleAlarm set.
     */
    private final PendingIntent alarmIntent;

    public NewsletterManager(App app) {
        this.app = app;
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Company name
        final Company company = app.getPreferences().getCompany();
        companyName = company != null ? company.name : "";
        // Scheduled newsletter fetch alarm
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Android 12 and later demand an explicit mutability flag on PendingIntents; nothing fills
        // in this alarm intent, so it is immutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmIntent = PendingIntent.getBroadcast(app, 0, new Intent(app, NewsletterAlarmReceiver.class),PendingIntent.FLAG_IMMUTABLE);
        } else {
            alarmIntent = PendingIntent.getBroadcast(app, 0, new Intent(app, NewsletterAlarmReceiver.class), 0);
        }
        largeIcon = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_launcher);
        // Registration is what makes onEvent(AuthEvent) reachable; it lasts only until the first
        // auth event.
        app.getEventBus().register(this);
    }

    //////////////////////////////////////////
    ///             EVENT BUS              ///
    //////////////////////////////////////////

    public void onEvent(SocketEvents.AuthEvent event) {
        final ComponentName receiver = new ComponentName(app, BootReceiver.class);
        final PackageManager pm = app.getPackageManager();
        // Enables BootReceiver persistently; DONT_KILL_APP keeps the running process alive while
        // the component state changes.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        scheduleAlarm();
        // Unregistering makes this one-shot: later auth events do not reschedule the alarm through
        // this instance.
        app.getEventBus().unregister(this);
    }

    //////////////////////////////////////////
    ///          PUBLIC INTERFACE          ///
    //////////////////////////////////////////

    public void scheduleAlarm() {
        // Clears any alarm set with alarmIntent, then sets an RTC inexact repeating alarm. RTC
        // does not wake a sleeping device, and the system may shift firings, so a call at time t
        // fires first near t + 5,000 ms and then about every 1,800,000 ms.
        cancelAlarm();
        // SCHEDULE ALARM
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + SCHEDULE_DELAY, SCHEDULE_INTERVAL, alarmIntent);
    }

    public void cancelAlarm() {
        alarmManager.cancel(alarmIntent);
    }

    //////////////////////////////////////////
    ///           CALLBACKS                ///
    //////////////////////////////////////////

    @Override
    public void onResponse(Response<Newsletter> response) {
        // Each newsletter in the response gets its own notification; an empty list shows nothing.
        if (!response.objects.isEmpty()) {
            for (Newsletter n : response.objects) {
                showNotification(n);
            }
        }
        // The count is posted even for an empty list, as 0; for example, three newsletters give
        // three notifications and a counter of 3.
        EventBus.getDefault().post(new NewsEvents.NewsEventCounter(Math.max(response.objects.size(), 0)));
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

    private void showNotification(Newsletter newsletter) {
        // TextUtils.isEmpty is true for both null and "", so either one falls back to the generic
        // newsletter string.
        final String title = (TextUtils.isEmpty(newsletter.title)) ? app.getString(R.string.newsletter) : newsletter.title;
        final Intent resultIntent = new Intent(app, NewslettersActivity.class);
        // The action makes this intent differ from showAllIntent, which targets the same activity
        // with no action, so the system keeps the two PendingIntents apart.
        resultIntent.setAction("action_newsletter_open");
        resultIntent.putExtra("extra_newsletter", newsletter);
        // Starts the activity in a fresh task and clears whatever that task held.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent resultPendingIntent;
        // Request code newsletter.id keeps one PendingIntent per newsletter. Extras do not count
        // when the system matches PendingIntents, so a shared code would give every notification
        // the same extra. Below S, FLAG_CANCEL_CURRENT replaces an existing one for that id, so
        // its extra is current.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = PendingIntent.getActivity(app, newsletter.id, resultIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            resultPendingIntent = PendingIntent.getActivity(app, newsletter.id, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        final Intent showAllIntent = new Intent(app, NewslettersActivity.class);
        showAllIntent.putExtra("extra_newsletter", newsletter);
        showAllIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Every newsletter notification shares request code 0 for this action.
        final PendingIntent showAllPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            showAllPendingIntent = PendingIntent.getActivity(app, 0, showAllIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            showAllPendingIntent = PendingIntent.getActivity(app, 0, showAllIntent, 0);
        }
        // From Android 8.0 a notification must be posted to a channel. Re-creating an existing
        // channel ID keeps the user's settings for it, so running this for every notification does
        // not reset them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_STRING_ID = "TxNewsletterNotificationChannelID";
            final String NOTIFICATION_CHANNEL_NAME = "TxNewsletterNotificationChannel";
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            final NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_STRING_ID, NOTIFICATION_CHANNEL_NAME, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(mChannel);
            // On these versions the channel's IMPORTANCE_DEFAULT sets how the notification alerts,
            // and setPriority has no effect.
            final Notification.Builder builder = new Notification.Builder(app.getBaseContext(), NOTIFICATION_CHANNEL_STRING_ID)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.ic_newsletter)
                    .setContentTitle(title)
                    .setContentText(newsletter.text)
                    .setSubText(companyName)
                    .setStyle(new Notification.BigTextStyle().bigText(newsletter.text))
                    .setWhen(System.currentTimeMillis())
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(resultPendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .addAction(R.drawable.ic_stat_file_folder, app.getString(R.string.all_newsletters), showAllPendingIntent);
            // Reusing the same newsletter id replaces that newsletter's earlier notification
            // instead of stacking a new one; the tag lets cancelNotification find it.
            notificationManager.notify(TAG, newsletter.id, builder.build());
        } else {
            // Before Android 8.0 there are no channels; setPriority and setDefaults decide how the
            // notification alerts.
            final Notification notification = new NotificationCompat.Builder(app)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.ic_newsletter)
                    .setContentTitle(title)
                    .setContentText(newsletter.text)
                    .setSubText(companyName)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(newsletter.text))
                    .setWhen(System.currentTimeMillis())
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(resultPendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .addAction(R.drawable.ic_stat_file_folder, app.getString(R.string.all_newsletters), showAllPendingIntent)
                    .build();
            // Same TAG and id as the channel branch, so cancelNotification works for both.
            notificationManager.notify(TAG, newsletter.id, notification);
        }
    }

    /**
     * Executes a NewsletterReadRequest for the newsletter's id, then removes its notification; no
     * listener is set, so the request's result is not handled here.
     */
    public void newsletterRead(Newsletter newsletter) {
        final NewsletterReadRequest request = new NewsletterReadRequest(app, 0, newsletter.id);
        request.execute();
        cancelNotification(newsletter);
    }

    public void cancelNotification(Newsletter newsletter) {
        // Matches only a notification posted with this TAG and id; if none is showing, nothing
        // happens.
        notificationManager.cancel(TAG, newsletter.id);
    }

    public void fetchNewsletters() {
        // This object is the listener, so the result arrives in onResponse or onException.
        final NewslettersRequest request = new NewslettersRequest(app, 0, true);
        request.setOnResponseListener(this);
        request.execute();
    }
}
