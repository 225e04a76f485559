/*
 * Checks the periodic photo-control check end to end: after login it fires each scheduled alarm
 * aimed at PCTasksReceiver and expects one notice that opens the task list. It then reads the task
 * count on the main menu sheet. Finally it opens the newsletters screen and checks that the menu
 * button keeps its new-notifications icon.
 */
package com.cynorio.news;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.receiver.PCTasksReceiver;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.NewslettersActivity;
import com.cynorio.ui.activity.photocontrol.PhotoControlTasksListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The periodic check of photo-control tasks: a notice that leads to the task list, and the count
 * of tasks in the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoControlNoticeTest {

    @After
    public void tearDown() {
        Screens.close();
    }

    @Test
    public void thePeriodicCheckNotifiesOfTasksAndCountsThemInTheMenu() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        App app = (App) RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires only the alarms that target PCTasksReceiver; other scheduled alarms are left
        // alone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(PCTasksReceiver.class.getName())) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The check posts its notice asynchronously, so the test waits for exactly one.
        Screens.waitUntil(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Photo control", shadowOf(notification).getContentTitle());
        assertEquals("You have photo control tasks to do", shadowOf(notification).getContentText());
        // Tapping the notice would open the task list screen.
        assertEquals(PhotoControlTasksListActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The menu sheet is the latest dialog after the menu button is clicked.
        main.findViewById(R.id.toolbar_button_menu).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet shows a count of 1 task.
        assertEquals("1", ((TextView) sheet.findViewById(R.id.notifications_count_of_photo_control_tasks_text_view))
                .getText().toString());

        // Reading the newsletters keeps the mark of the tasks on the menu button.
        sheet.findViewById(R.id.sheet_item_newsletters).performClick();
        // Building the newsletters screen runs its startup; afterwards the menu icon, compared by
        // the resource it was created from, must still be the new-notifications one.
        Robolectric.buildActivity(NewslettersActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ImageButton menu = main.findViewById(R.id.toolbar_button_menu);
        assertEquals(R.drawable.ic_new_notifications, shadowOf(menu.getDrawable()).getCreatedFromResId());
    }
}
