/*
 * Logs in, opens the settings screen from the main menu, and changes settings with tap and choose.
 * tap finds a preference by key and clicks its row; choose then picks an entry in the list dialog
 * that opens. After that, the tests read Preferences, or open a new screen, to check the app uses
 * the new values. Looper passes after each click let the dialog open and the written values settle
 * before anything is read.
 */
package com.cynorio.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.util.TypedValue;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.preferences.Preferences;
import com.cynorio.ui.activity.DriverInfoActivity;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.SettingsActivity;
import com.cynorio.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen from the main menu: what the driver chooses there is what the app uses
 * next, without a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        // Ends the connection and the polling, so that nothing from this test reaches the next
        // one.
        Screens.close();
    }

    static SettingsActivity openSettings(MainActivity main) {
        // The menu item's intent is built into a fresh activity, as Android would do for the
        // started activity.
        return Robolectric.buildActivity(SettingsActivity.class,
                DriverInfoTest.openFromMenu(main, R.id.sheet_item_settings)).setup().get();
    }

    /**
     * Taps the setting with this key in the settings list.
     */
    static void tap(SettingsActivity settings, String key) {
        // Rows are matched by key, not by position, so reordering the settings does not break the
        // tests.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The row's view comes straight from the adapter, because the ListView may not
                // have laid the row out yet.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // A key missing from the list fails the test here instead of silently doing nothing.
        throw new AssertionError("no setting " + key);
    }

    /**
     * Taps a list setting and chooses the entry with this text in its dialog.
     */
    private static void choose(SettingsActivity settings, String key, String entry) throws Exception {
        tap(settings, key);
        // One looper pass lets the tap open its dialog before the newest alert dialog is read.
        Screens.waitUntil(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = dialog.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are compared by their shown text, so callers pass the text as the driver
            // sees it.
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
                // One more looper pass lets the choice be stored and the dialog close before the
                // next step.
                Screens.waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + key);
    }

    private static boolean isDark(Activity activity) {
        TypedValue background = new TypedValue();
        // Passing true resolves references, so data holds the final color value. A luminance below
        // 0.5 counts as dark: black gives 0, white gives 1.
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        return Color.luminance(background.data) < 0.5f;
    }

    @Test
    public void theDarkThemeChosenInTheSettingsDarkensTheScreensOpenedNext() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        // The light theme is the starting point, so the later check proves the choice changed it.
        assertFalse(isDark(main));
        SettingsActivity settings = openSettings(main);
        assertTrue(Screens.visibleText(settings).containsAll(java.util.Arrays.asList("Theme", "Light")));

        // The main screen was created before the choice, so the check opens a new screen, whose
        // theme is applied when it is created.
        choose(settings, Preferences.PREF_THEME, "Dark");
        DriverInfoActivity info = Robolectric.buildActivity(DriverInfoActivity.class,
                DriverInfoTest.openFromMenu(main, R.id.sheet_item_driver_info)).setup().get();
        assertTrue(isDark(info));
    }

    @Test
    public void eachSettingChosenIsWhatTheAppReadsNext() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        Preferences preferences = ((App) main.getApplication()).getPreferences();
        // Read once before, as the app does, so that stale values would show.
        assertEquals("OpenStreetMap", preferences.getMap());
        // All these values are read once before the changes, so cached old values would show in
        // the asserts below.
        assertEquals("Google Maps", preferences.getNavigator());
        assertTrue(preferences.isVibrate());
        assertEquals(1, preferences.getTypeNotificationsForBroadcastOrder());
        assertEquals(1, preferences.getMaxNotificationsForBroadcastOrder());
        assertEquals(0, preferences.getPauseNotificationsForBroadcastOrder());
        assertEquals(5, preferences.getLifetimeNotificationsForBroadcastOrder());

        SettingsActivity settings = openSettings(main);
        choose(settings, Preferences.PREF_MAP, "Yandex");
        choose(settings, Preferences.PREF_NAVIGATOR, "Waze");
        // Vibration is a switch, so one tap turns it from true to false.
        tap(settings, Preferences.PREF_VIBRATE);
        choose(settings, Preferences.PREF_TYPE_NOTIFICATIONS_FOR_BROADCAST_ORDER,
                main.getString(R.string.notification_activity));
        choose(settings, Preferences.PREF_MAX_NOTIFICATIONS_FOR_BROADCAST_ORDER, "Hide notifications");
        // Entries are stored as numbers: "Hide notifications" gives 0, "2 minutes" gives 120 and
        // "15 seconds" gives 15.
        choose(settings, Preferences.PREF_PAUSE_NOTIFICATIONS_FOR_BROADCAST_ORDER, "2 minutes");
        choose(settings, Preferences.PREF_LIFETIME_NOTIFICATIONS_FOR_BROADCAST_ORDER, "15 seconds");
        // The sound of an order offered to the driver, picked in the ringtone picker.
        tap(settings, Preferences.PREF_PERSONAL_ORDER_SOUND);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri chosen = Uri.parse("content://media/internal/audio/media/17");
        // This delivers the result to the settings screen as the ringtone picker would return it.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        // One looper pass lets the screen store the returned URI before it is read.
        Screens.waitUntil(() -> true);

        assertEquals("Yandex", preferences.getMap());
        assertFalse(preferences.isVibrate());
        assertEquals(2, preferences.getTypeNotificationsForBroadcastOrder());
        assertEquals(0, preferences.getMaxNotificationsForBroadcastOrder());
        assertEquals(120, preferences.getPauseNotificationsForBroadcastOrder());
        assertEquals(15, preferences.getLifetimeNotificationsForBroadcastOrder());
        assertEquals(chosen, preferences.getPersonalOrderSoundUri());
        // The navigator: the route opens in Waze.
        Utils.openNavigator(main, 55.75, 37.61);
        assertEquals("com.waze", shadowOf(main).getNextStartedActivity().getPackage());
    }
}
