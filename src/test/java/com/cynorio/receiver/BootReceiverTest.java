/*
 * Checks under Robolectric that Screens.logIn leaves BootReceiver explicitly enabled in the
 * package manager. It then cancels every scheduled alarm and sends ACTION_BOOT_COMPLETED.
 * Afterwards exactly two alarms must be scheduled again: one whose intent targets
 * NewsletterAlarmReceiver and one that targets PCTasksReceiver.
 */
package com.cynorio.receiver;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cynorio.App;
import com.cynorio.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The boot receiver, enabled by the first log-in, sets the newsletter and photo control alarms
 * again after the phone restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @After
    public void tearDown() {
        // Runs after every test, a failed one included, so whatever Screens opened for this test
        // is closed before the next one.
        Screens.close();
    }

    @Test
    public void afterTheFirstLogInARestartSetsTheAlarmsAgain() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        ComponentName boot = new ComponentName(app, BootReceiver.class);
        Screens.logIn("101", "1111");
        // The assertion asks for ENABLED, not the manifest's default state, so it passes only if
        // the log-in switched the receiver on.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

        // A restart loses the alarms.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Cancelling by each alarm's PendingIntent leaves the shadow with no alarms, so any
            // alarm found later was set while handling the boot broadcast.
            alarms.cancel(alarm.operation);
        }
        // sendBroadcast only queues the delivery; the receiver runs once pending main-looper work
        // is processed.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The condition is already true, so the call is made only for the waiting it does, which
        // lets the queued broadcast be handled.
        Screens.waitUntil(() -> true);

        List<String> targets = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Each alarm's PendingIntent keeps the Intent it was created with, and that Intent's
            // component names the receiver the alarm will wake.
            targets.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        // A null comparator sorts by natural String order, so the check does not depend on the
        // order the alarms were set; ...NewsletterAlarmReceiver sorts before ...PCTasksReceiver
        // because N comes before P.
        targets.sort(null);
        // Comparing one joined string makes a missing, extra or duplicated alarm fail this single
        // assertion.
        assertEquals(NewsletterAlarmReceiver.class.getName() + "," + PCTasksReceiver.class.getName(), String.join(",", targets));
    }
}
