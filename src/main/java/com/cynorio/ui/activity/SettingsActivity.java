package com.cynorio.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.preferences.Preferences;

/**
 * The driver's settings: theme, map, navigator, sounds and vibration, confirmations and what the
 * screens show, keeping the password, and how broadcast orders are announced. The preferences are
 * written to the default preference file, which Preferences reads.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (App) getApplication();

        // The theme is set before super.onCreate so it applies to the views the framework builds.
        applyTheme();

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    private void applyTheme() {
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
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
        }
    }
}
