/*
 * Shows a preference screen for one tab's broadcast filters and keeps every value in a separate
 * SharedPreferences file for that tab, named from the tab id. Settings that FilterPreferences
 * reports as disabled are removed from the screen. The remaining ones are inflated from XML. The
 * destination-parking choices are filled from the Parking table, with an extra leading "none"
 * entry. Summaries for price, radius and destination are refreshed in onStart and again on every
 * matching key change while the screen is started. Pressing back asks the app's client to reconn.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Parking;
import com.cynorio.filter.FilterPreferences;
import com.cynorio.ui.view.MultiSelectListPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BroadcastFilterSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Intent extra keys read in onCreate; start fills both, and a missing TAB_ID falls back to tab
     * 0.
     */
    public static final String TAB_ID = "tab_id";
    public static final String TAB_NAME = "tab_name";

    private App app;
    private SharedPreferences sharedPreferences;
    public EditTextPreference radiusPreference;
    public EditTextPreference pricePreference;
    private FilterPreferences filterPreference;
    private CheckBoxPreference nonePricePreference;
    private MultiSelectListPreference destinationParkingPreference;
    private CheckBoxPreference autoAcceptPreference;

    public static void start(Context context, int tabId, String tabName) {
        Intent intent = new Intent(context, BroadcastFilterSettingsActivity.class);
        intent.putExtra(TAB_ID, tabId);
        intent.putExtra(TAB_NAME, tabName);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (App) getApplication();

        // setTheme has to run before super.onCreate so that the chosen theme applies to everything
        // the activity builds. Only the light app theme maps to the light AppCompat theme; any
        // other value gets the dark one.
        applyTheme();

        super.onCreate(savedInstanceState);

        int tabId = getIntent().getIntExtra(TAB_ID, 0);
        filterPreference = new FilterPreferences(app, tabId);

        String title  = getIntent().getStringExtra(TAB_NAME);
        // The file name must be set before addPreferencesFromResource, so the inflated preferences
        // read and write this tab's file; tab id 3, for example, uses "tab_3". Formatting with
        // Locale.US keeps the digits ASCII, so each tab always resolves to the same file.
        getPreferenceManager().setSharedPreferencesName(String.format(Locale.US, "tab_%d", tabId));
        addPreferencesFromResource(R.xml.broadcast_filters);

        PreferenceCategory filtersCategory = (PreferenceCategory) findPreference("filtersCategory");
        filtersCategory.setTitle(title);

        // Taken after the name is set, so this is the per-tab file that the change listener
        // watches.
        sharedPreferences = getPreferenceManager().getSharedPreferences();

        radiusPreference = (EditTextPreference) findPreference("pref_filter_radius");
        pricePreference = (EditTextPreference) findPreference("pref_filter_min_price");
        nonePricePreference = (CheckBoxPreference) findPreference("pref_filter_none_price");
        autoAcceptPreference = (CheckBoxPreference) findPreference("pref_auto_accept");
        destinationParkingPreference = (MultiSelectListPreference) findPreference("pref_filter_destination_parking");

        // The references are looked up before removal, so the fields stay non-null and onStart can
        // still set summaries on preferences that are no longer shown.
        removeDisabledPreferences(filtersCategory);

        initDestinationParkingPreference();
    }

    private void applyTheme() {
        setTheme(app.getPreferences().getCurrentTheme() == R.style.Theme_MobileDriver_Light ? R.style.Theme_AppCompat_Light_DarkActionBar
                : R.style.Theme_AppCompat);
    }

    /**
     * Each filter kind is checked separately; turning off the price filter hides both the minimum
     * price and its "none price" checkbox.
     */
    private void removeDisabledPreferences(PreferenceCategory filtersCategory) {
        if (!filterPreference.isRadiusFilterEnabled()) {
            filtersCategory.removePreference(radiusPreference);
        }

        if (!filterPreference.isPriceFilterEnabled()) {
            filtersCategory.removePreference(pricePreference);
            filtersCategory.removePreference(nonePricePreference);
        }

        if (!filterPreference.isDestionationFilterEnabled()) {
            filtersCategory.removePreference(destinationParkingPreference);
        }

        if (!filterPreference.isAutoAcceptFilterEnabled()) {
            filtersCategory.removePreference(autoAcceptPreference);
        }
    }

    /**
     * Builds parallel label and value arrays one longer than the parking list. Slot 0 is the
     * "none" choice with value "-1", and parking i goes to slot i+1. For example, parkings with
     * ids 5 and 9 give the values ["-1", "5", "9"]. Values are strings because list preferences
     * store strings.
     */
    private void initDestinationParkingPreference() {
        List<Parking> parkingSet = Parking.getAll();

        String[] entries = new String[parkingSet.size() + 1];
        String[] entryValues = new String[parkingSet.size() + 1];

        entries[0] = getString(R.string.none_parking);
        entryValues[0] = String.valueOf(-1);

        for (int i = 0; i < parkingSet.size(); i++) {
            Parking parking = parkingSet.get(i);
            entries[i + 1] = parking.name;
            entryValues[i + 1] = String.valueOf(parking.parkingId);
        }

        destinationParkingPreference.setEntries(entries);
        destinationParkingPreference.setEntryValues(entryValues);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here pairs with the registration in onStart, so no summaries are updated
        // while the activity is stopped.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Summaries are rebuilt on every start because changes made while the listener was off
        // would otherwise not show.
        updatePricePreferenceSummary(pricePreference);
        updateRadiusPreferenceSummary(radiusPreference);
        updateDestinationParkingPreferenceSummary(destinationParkingPreference);

        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public void updatePricePreferenceSummary(EditTextPreference preference) {
        // The number comes from filterPreference, not from the preference's own text; a price of
        // 150 shows as "150" followed by the app's currency string.
        String summary = String.format(Locale.US, "%d %s", filterPreference.getPriceFilter(),
                app.getPreferences().getCurrency());
        preference.setSummary(summary);
    }

    public void updateRadiusPreferenceSummary(EditTextPreference preference) {
        String summary = String.format(Locale.US, "%d %s", filterPreference.getRadiusFilter(),
                getString(R.string.meters));
        preference.setSummary(summary);
    }

    /**
     * Maps each stored value to its label through findIndexOfValue and skips values that no longer
     * exist among the entries, such as a parking id that is gone from the table. The labels are
     * joined with ", " in the Set's iteration order. An empty selection gives an empty summary.
     */
    public void updateDestinationParkingPreferenceSummary(MultiSelectListPreference destinationParking) {
        Set<String> selectedValues = destinationParking.getValues();
        CharSequence[] entries = destinationParking.getEntries();

        List<CharSequence> selectedEntries = new ArrayList<>();
        for (String selectedValue : selectedValues) {
            int selectedValueIndex = destinationParking.findIndexOfValue(selectedValue);
            if (selectedValueIndex != -1) {
                selectedEntries.add(entries[selectedValueIndex]);
            }
        }

        StringBuilder summary = new StringBuilder();
        if (selectedEntries.size() > 0) {
            summary.append(selectedEntries.get(0));
        }

        if (selectedEntries.size() > 1) {
            for (int index = 1; index < selectedEntries.size(); index++) {
                summary.append(", ");
                summary.append(selectedEntries.get(index));
            }
        }

        destinationParking.setSummary(summary.toString());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // reconn runs only when the screen is left with back; leaving in other ways does not call
        // it.
        app.getClient().reconn();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The keys match the ones used with findPreference in onCreate. Changes to the none-price
        // and auto-accept checkboxes need no summary refresh and fall through.
        if (key.equals("pref_filter_min_price")) {
            updatePricePreferenceSummary(pricePreference);
        } else if (key.equals("pref_filter_radius")) {
            updateRadiusPreferenceSummary(radiusPreference);
        } else if (key.equals("pref_filter_destination_parking")) {
            updateDestinationParkingPreferenceSummary(destinationParkingPreference);
        }
    }
}
