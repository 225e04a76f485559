/*
 * Tests the newsletters screens with StandIns.http() providing the newsletters and recording read
 * marks. setUp logs in as driver 101 and keeps the main screen, whose menu sheet the first test
 * uses to open the list. The second test builds the list screen directly and scrolls it to fetch
 * the next page. The third finds the alarm the app scheduled for NewsletterAlarmReceiver, fires it
 * and follows the notification into the screen.
 */
package com.cynorio.news;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.receiver.NewsletterAlarmReceiver;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.NewslettersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The company's newsletters: the paged list opened from the menu, reading one (which reaches the
 * HTTP stand-in), and the periodic check that notifies of the newsletters the driver must read.
 */
@RunWith(RobolectricTestRunner.class)
public class NewslettersTest {

    private App app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = Screens.logIn("101", "1111");
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Screens.close();
    }

    @Test
    public void theListFromTheMenuOpensANewsletterAndMarksItRead() throws Exception {
        // The menu opens a sheet as the latest dialog; its newsletters item makes the main screen
        // start NewslettersActivity, which is built here from that intent.
        main.findViewById(R.id.toolbar_button_menu).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.sheet_item_newsletters).performClick();
        NewslettersActivity screen = Robolectric.buildActivity(NewslettersActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.fragment_recyclerView);
        // Rows are added asynchronously, so the test waits for the first one.
        Screens.waitUntil(() -> list.getChildCount() > 0);
        // Each newsletter shows a date, title and text, newest first, so the first six texts cover
        // two newsletters.
        assertEquals(Arrays.asList("May 2, 2024", "Office hours", "The office is open on Saturday from 10 to 16.",
                "May 1, 2024", "New tariff from Monday", "From Monday the city tariff is 35 per km."),
                Screens.visibleText(screen).subList(0, 6));

        // Adapter position 3 is the tariff newsletter, as the text asserted after the tap shows.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // The opened newsletter is on screen once the visible text drops to three entries.
        Screens.waitUntil(() -> Screens.visibleText(screen).size() == 3);

        assertEquals(Arrays.asList("New tariff from Monday", "From Monday the city tariff is 35 per km."),
                Screens.visibleText(screen).subList(0, 2));
        // Polls until the HTTP side reports the read mark, which arrives after the screen changes.
        Screens.waitUntil(() -> StandIns.http().isNewsletterRead(1, 1));
    }

    @Test
    public void scrollingToTheEndOfTheListLoadsTheNextPage() throws Exception {
        NewslettersActivity screen = Robolectric.buildActivity(NewslettersActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.fragment_recyclerView);
        Screens.waitUntil(() -> list.getChildCount() > 0);
        List<String> firstPage = Screens.visibleText(screen);
        // The first page's last newsletter title is the third text from the end.
        assertEquals("Weekly notice 21", firstPage.get(firstPage.size() - 3));

        NestedScrollView scroll = screen.findViewById(R.id.fragment_nested_scroll_view);
        // Scrolling to the height of the scroll view's only child reaches the bottom, which starts
        // loading the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());

        Screens.waitUntil(() -> Screens.visibleText(screen).contains("Weekly notice 23"));
        // The next page is requested with offset 20, right after the first page's items.
        assertTrue(StandIns.http().waitForRequest("driver_newsletters/?driver_id=1&offset=20", 0) != null);
    }

    @Test
    public void thePeriodicCheckNotifiesOfANewsletterToReadUntilItIsOpened() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm check = null;
        // Keeps the alarm whose PendingIntent targets NewsletterAlarmReceiver; with several
        // matches the last one wins, and with none check stays null and the next line throws.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(NewsletterAlarmReceiver.class.getName())) {
                check = alarm;
            }
        }
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, check.interval);

        // Fires the check by hand instead of waiting out the half hour.
        shadowOf(alarms).fireAlarm(check);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Screens.waitUntil(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New tariff from Monday", shadowOf(notification).getContentTitle());
        assertEquals("From Monday the city tariff is 35 per km.", shadowOf(notification).getContentText());
        // The news counter in the preferences records one newsletter to read.
        assertEquals(1, app.getPreferences().getNotificationsNewsCounter());

        // Sending the notification's PendingIntent starts the list screen with the tariff
        // newsletter open.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        NewslettersActivity screen = Robolectric.buildActivity(NewslettersActivity.class, opened).setup().get();

        assertEquals(Arrays.asList("New tariff from Monday", "From Monday the city tariff is 35 per km."),
                Screens.visibleText(screen).subList(0, 2));
        // Opening it clears both the notification and the counter.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, app.getPreferences().getNotificationsNewsCounter());
        Screens.waitUntil(() -> StandIns.http().isNewsletterRead(1, 1));
    }
}
