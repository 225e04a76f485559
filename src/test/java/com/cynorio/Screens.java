package com.cynorio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynorio.db.TxEngine;
import com.cynorio.service.MainService;
import com.cynorio.ui.activity.AuthActivity;
import com.cynorio.ui.activity.LaunchActivity;
import com.cynorio.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIns;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the stand-in servers, the permissions a driver grants, the main looper run until
 * something shows, and the text a driver sees.
 */
public final class Screens {

    private Screens() {
    }

    /** Starts both stand-ins once for the whole run and grants the permissions LaunchActivity asks for. */
    public static void prepare() throws Exception {
        StandIns.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Opens the launcher screen as the launcher does; its first resume passes the one-time check of installed apps. */
    public static ActivityController<LaunchActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its first resume has already run on return.
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup();
    }

    /**
     * Logs in as the driver does: chooses the first city and company on LaunchActivity, types the call
     * sign and password on AuthActivity, runs the service it starts, and opens the MainActivity it
     * starts once the dispatch stand-in accepts the log-in.
     */
    public static MainActivity logIn(String callSign, String password) throws Exception {
        AuthActivity auth = openAuth();
        ((EditText) auth.findViewById(R.id.auth_editText_login)).setText(callSign);
        ((EditText) auth.findViewById(R.id.auth_editText_password)).setText(password);
        auth.findViewById(R.id.auth_button_login).performClick();
        // Robolectric records started services without running them. Without this the log-in never
        // reaches the dispatch server.
        runService(shadowOf(auth).getNextStartedService());
        // The MainActivity intent appears only after the server's answer is handled on the main
        // looper. peek leaves the intent in place, and get below takes it.
        waitUntil(() -> shadowOf(auth).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
    }

    /** Chooses the first city and company on LaunchActivity and opens the AuthActivity it starts. */
    public static AuthActivity openAuth() throws Exception {
        prepare();
        LaunchActivity launch = launch().get();
        Spinner cities = launch.findViewById(R.id.launch_spinner_city);
        Spinner companies = launch.findViewById(R.id.launch_spinner_company);
        // Entry 0 is never chosen. The cities arrive asynchronously, so this waits until at least
        // one entry follows it.
        waitUntil(() -> cities.getCount() > 1);
        cities.setSelection(1);
        // The company spinner fills and shows only after a city has been chosen.
        waitUntil(() -> companies.getCount() > 1 && companies.isShown());
        companies.setSelection(1);
        launch.findViewById(R.id.launch_button_save).performClick();
        // The AuthActivity intent is read only after TxEngine's list holds an engine.
        waitUntil(() -> !TxEngine.getTxEngineList().isEmpty());
        return Robolectric.buildActivity(AuthActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
    }

    /** Runs a service that the app started, as Android would. */
    public static void runService(Intent intent) {
        // A new service is built for each intent, with no flags and start id 1.
        Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
    }

    /** Ends the app's connection and its polling, so that nothing of an earlier test talks to the stand-ins. */
    public static void close() {
        App app = (App) RuntimeEnvironment.getApplication();
        app.getClient().close();
        app.getDriversStatesManager().cancelFetchStates();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before the check runs everything posted so far, so a condition already met
            // costs no sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which is what ends the loop on timeout.
                fail("timed out");
            }
            // The pause gives work on other threads, such as network replies, time to post to the
            // main looper before the next idle.
            Thread.sleep(20);
        }
    }

    /** The texts of the shown text views under the activity's window, top to bottom. */
    public static List<String> visibleText(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also checks the ancestors, and a hidden view hides its whole subtree, so the
        // recursion stops here.
        if (!view.isShown()) {
            return;
        }
        // Empty text views are left out, so tests can index the list without gaps.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order. Tests assert on exactly this order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
