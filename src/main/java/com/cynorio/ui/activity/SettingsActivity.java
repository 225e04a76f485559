package com.cynorio.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.http.request.PushLogRequest;
import com.cynorio.preferences.Preferences;
import com.cynorio.utils.EventLogger;

/**
 * The driver's settings: theme, map, navigator, sounds and vibration, confirmations and what the
 * screens show, keeping the password, and how broadcast orders are announced. The preferences are
 * written to the default preference file, which Preferences reads. It also sends the app's log to
 * the company.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String KEY_SUPPORT = "settings_category_support";
    private static final String KEY_PUSH_LOG = "push_log";

    private App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before applyTheme, which reads the preferences through it.
        app = (App) getApplication();

        // The theme is set before super.onCreate so it applies to the views the framework builds.
        applyTheme();

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        initPushLog();
    }

    /**
     * Sending the log is offered only where the company and the build allow it.
     */
    private void initPushLog() {
        if (!app.getPreferences().pushLogAllowed()) {
            // The whole support category goes, so KEY_PUSH_LOG is never looked up when sending is
            // not allowed.
            getPreferenceScreen().removePreference(findPreference(KEY_SUPPORT));
            return;
        }
        findPreference(KEY_PUSH_LOG).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                pushLog();
                // True marks the click as handled.
                return true;
            }
        });
    }

    /**
     * Uploads the event log; the answer comes on OkHttp's thread, so the toast is posted.
     */
    private void pushLog() {
        PushLogRequest request = new PushLogRequest(app, EventLogger.getLogFile(app));
        request.listener = new PushLogRequest.UploadResponseListener() {
            @Override
            public void onResponse(final boolean sent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the application context, so the toast can still show after this
                        // screen has closed.
                        Toast.makeText(app, sent ? R.string.push_log_sent : R.string.push_log_not_sent,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        request.execute();
    }

    private void applyTheme() {
        // Only the app's light theme maps to the light AppCompat theme. Every other value gives
        // the dark one.
        setTheme(app.getPreferences().getCurrentTheme() == R.style.Theme_MobileDriver_Light ? R.style.Theme_AppCompat_Light_DarkActionBar
                : R.style.Theme_AppCompat);
    }

    /**
     * The listener lives while the screen is visible, paired with the unregister in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * A new theme shows at once on this screen; the screens below take it when they come back.
     * The recreation is posted, so Preferences has dropped its cached theme before it is read.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (Preferences.PREF_THEME.equals(key)) {
            // recreate runs onCreate again, and that is where applyTheme picks up the new value.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
        }
    }
}
