/*
 * Runs the launch flow: a fixed chain of permission and environment checks, then either a jump to
 * AuthActivity when a company is already stored or a city and company picker. checkPermissions
 * opens at most one dialog per call, and selectAction reruns from onResume, so each return to the
 * foreground moves one step along the chain. City and company lists come from network requests
 * that fall back through a pool of server URLs, all sharing one position, index. A cached or
 * awaited location fix can preload companies and preselect their city. Saving writes the choice to
 * preferences and opens authorization.
 */
package com.cynorio.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cynorio.R;
import com.cynorio.http.request.AppConfigRequest;
import com.cynorio.http.request.CitiesRequest;
import com.cynorio.http.request.CompaniesRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.City;
import com.cynorio.json.CompaniesBatch;
import com.cynorio.json.Company;
import com.cynorio.location.LocationManager;
import com.cynorio.ui.adapter.CityAdapter;
import com.cynorio.ui.adapter.CompanyAdapter;
import com.cynorio.ui.fragment.dialog.AlertDialogFragment;
import com.cynorio.ui.fragment.dialog.EnableGpsDialogFragment;
import com.cynorio.ui.fragment.dialog.ForbiddenAppDialog;
import com.cynorio.utils.Utils;

public class LaunchActivity extends BaseActivity implements LocationManager.LocationChangeListener, View.OnClickListener {

    /**
     * Intent action set by exit(); selectAction finishes the activity with it, but only once
     * checkPermissions returns true.
     */
    public static final String ACTION_EXIT = "action_exit";
    /**
     * Bundle key under which index survives recreation of the activity.
     */
    private static final String SELECTOR = "SELECTOR";
    /**
     * Kept so a newer request can detach the listener of the one it replaces, and so onStop can
     * detach it.
     */
    private CitiesRequest citiesRequest;
    private CompaniesRequest companiesRequest;

    /**
     * Request codes that come back through onRequestPermissionsResult to pick the matching branch.
     */
    private static final int REQUEST_LOCATION = 1000;
    private static final int REQUEST_READ_PHONE_STATE = 1001;
    private static final int REQUEST_ACCESS_BACKGROUND_LOCATION = 1006;
    /**
     * Set after the first READ_PHONE_STATE denial, so the rationale dialog and its second request
     * are offered only once.
     */
    private boolean SHOW_PERMISSION_RATIONALE_FOR_READ_PHONE = false;
    /**
     * One-shot guards for checkPermissions, so each check runs at most once per activity instance.
     * They are plain fields and are not written to the saved state, so they reset when the
     * activity is recreated.
     */
    private boolean EXECUTED_CHECK_READ_PHONE_STATE_PERMISSION = false;
    private boolean EXECUTED_CHECK_GPS_FINE_LOCATION = false;
    private boolean EXECUTED_CHECK_GPS_BACKGROUND_LOCATION = false;
    private boolean EXECUTED_CHECK_INSTALLED_APPS = false;
    private boolean EXECUTED_CHECK_ACTION_OVERLAY = false;

    /**
     * Position in the url_pool_for_cities_and_companies array passed to every request and advanced
     * on failure. The city and company requests share it, so a URL that answered for cities is
     * tried first for companies.
     */
    private int index = 0;
    /**
     * Running count of taps on the city row. It only grows, so dev mode is toggled once per
     * activity instance and never again at the twentieth tap.
     */
    private int cityClicks = 0;
    /**
     * Number of URLs in the pool, read in onCreate; a failure at index urlsPoolLength - 1 ends the
     * fallback.
     */
    private int urlsPoolLength;

    private View contentLayout;

    private View cityLayout;
    private Spinner citySpinner;
    private CityAdapter cityAdapter;

    private View companyLayout;
    private Spinner companySpinner;
    private CompanyAdapter companyAdapter;
    private Button saveButton;

    private View errorLayout;
    private Button retryButton;

    /**
     * Action set by start(). It skips the stored-company shortcut in selectAction, so the choice
     * can be made again.
     */
    private static final String ACTION_CHANGE_COMPANY = "action_change_company";

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity is started. It is used only to open the overlay settings screen, and its result
     * handler does nothing.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onActivityResult);

    /**
     * Explains READ_PHONE_STATE in a dialog that back or an outside tap can't dismiss, and
     * requests the permission from its positive button. The answer arrives in
     * onRequestPermissionsResult.
     */
    void checkPhonePermission() {
        EXECUTED_CHECK_READ_PHONE_STATE_PERMISSION = true;
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setCancelable(false);
        dialog.setMessage(app.getResources().getString(R.string.read_phone_state_permission_required));
        dialog.setPositiveButtonClickListener((d, which) -> ActivityCompat.requestPermissions(LaunchActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE));
        dialog.show(this);
    }

    /**
     * Shows a ForbiddenAppDialog for each package in blacklisted_apps for which
     * Utils.getApplicationLabel returns a label. Several matching packages give several dialogs.
     */
    void checkInstalledApps() {
        String[] appsPackageName = getResources().getStringArray(R.array.blacklisted_apps);
        for (String packageName : appsPackageName) {
            String appName;
            if ((appName = Utils.getApplicationLabel(this, packageName)) != null) {
                ForbiddenAppDialog.show(this, appName, packageName);
            }
        }
    }

    /**
     * Same pattern as checkPhonePermission, but for ACCESS_FINE_LOCATION; a denial leads to
     * EnableGpsDialogFragment.
     */
    void checkLocationPermission() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setCancelable(false);
        dialog.setMessage(app.getResources().getString(R.string.location_permission_request_message));
        dialog.setPositiveButtonClickListener((d, which) -> ActivityCompat.requestPermissions(LaunchActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION));
        dialog.show(this);
    }

    /**
     * Background location is a separate runtime permission only from API 29, so on older versions
     * nothing is shown.
     */
    void checkBackgroundLocation() {
        if (Build.VERSION.SDK_INT >= 29) {
            AlertDialogFragment dialog = AlertDialogFragment.newInstance();
            dialog.setCancelable(false);
            dialog.setMessage(app.getResources().getString(R.string.background_location_permission_request_message));
            dialog.setPositiveButtonClickListener((d, which) -> ActivityCompat.requestPermissions(LaunchActivity.this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_ACCESS_BACKGROUND_LOCATION));
            dialog.show(this);
        }
    }

    /**
     * Sends the user to the system overlay settings for this package.
     * EXECUTED_CHECK_ACTION_OVERLAY is already set, so when onResume reruns selectAction the chain
     * moves on whether or not the user granted it.
     */
    void checkActionOverlayPermission() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setCancelable(false);
        dialog.setMessage(app.getResources().getString(R.string.permission_action_overlay));
        dialog.setPositiveButtonClickListener((d, which) -> {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            launcher.launch(intent);
        });
        dialog.show(this);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was cancelled, so no dialog follows.
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case REQUEST_LOCATION:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    EnableGpsDialogFragment dialog = EnableGpsDialogFragment.newInstance();
                    dialog.setCancelable(false);
                    Utils.showDialog(dialog, getSupportFragmentManager());
                }
                break;
            case REQUEST_ACCESS_BACKGROUND_LOCATION:
                // A background denial is followed up only while fine location is granted. A
                // fine-location denial already got its own dialog under REQUEST_LOCATION.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    EnableGpsDialogFragment dialog = EnableGpsDialogFragment.newInstance();
                    dialog.setCancelable(false);
                    Utils.showDialog(dialog, getSupportFragmentManager());
                }
                break;
            case REQUEST_READ_PHONE_STATE:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // The first denial gets one rationale dialog that can ask again. A second
                    // denial shows nothing more, and the chain continues on the next resume.
                    if (!SHOW_PERMISSION_RATIONALE_FOR_READ_PHONE) {
                        SHOW_PERMISSION_RATIONALE_FOR_READ_PHONE = true;
                        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance();
                        alertDialogFragment.setMessage(getString(R.string.permission_rationale_for_read_phone_state_message));
                        alertDialogFragment.setPositiveButtonClickListener((d, w) -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE));
                        alertDialogFragment.setNegativeButtonClickListener((dialog, which) -> alertDialogFragment.dismiss());
                        alertDialogFragment.show(this);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the URL pool position, so a recreated activity keeps trying from the server it
        // had reached.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt(SELECTOR);
        }
        setContentView(R.layout.activity_launch);
        urlsPoolLength = app.getResources().getStringArray(R.array.url_pool_for_cities_and_companies).length;
        // Runs here and again from onResume, which follows onCreate.
        selectAction();
    }

    private void selectAction() {
        if (checkPermissions()) {
            String action = getIntent().getAction();
            switch (action) {
                case LaunchActivity.ACTION_EXIT:
                    finish();
                    break;
                case LaunchActivity.ACTION_CHANGE_COMPANY:
                    setupActivity();
                    break;
                default:
                    // A stored company means setup was done earlier. The code fetches the app
                    // config from pool index 0, goes straight to authorization and finishes this
                    // activity, so Back doesn't return here.
                    if (app.getPreferences().getCompany() != null) {
                        app.getRequestManager().execute(new AppConfigRequest(app, 0));
                        AuthActivity.start(this);
                        finish();
                    } else {
                        setupActivity();
                    }
                    break;
            }
        }
    }

    /**
     * Views must be bound before requestCities, because its showConnecting call touches
     * contentLayout and errorLayout.
     */
    private void setupActivity() {
        initLayout();
        requestCities();
        setupUiListeners();
    }

    private void initLayout() {
        contentLayout = findViewById(R.id.launch_layout_content);

        cityLayout = findViewById(R.id.launch_layout_city);
        citySpinner = findViewById(R.id.launch_spinner_city);
        cityAdapter = new CityAdapter(this);
        citySpinner.setAdapter(cityAdapter);

        companyLayout = findViewById(R.id.launch_layout_company);
        companySpinner = findViewById(R.id.launch_spinner_company);
        companyAdapter = new CompanyAdapter(this);
        companySpinner.setAdapter(companyAdapter);
        // The company row stays hidden until a company list has loaded.
        companyLayout.setVisibility(View.GONE);

        saveButton = findViewById(R.id.launch_button_save);

        errorLayout = findViewById(R.id.launch_layout_error);
        errorLayout.setVisibility(View.GONE);
        retryButton = findViewById(R.id.launch_button_retry);
    }

    private void setupUiListeners() {
        saveButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        cityLayout.setOnClickListener(this);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ids above 0 are real cities. Choosing one stops the location listener, so a late
                // fix can't replace the user's city with the one near the device, and then loads
                // that city's companies.
                if (id > 0) {
                    app.getLocationManager().removeLocationChangeListener(LaunchActivity.this);
                    requestCompanies(id);
                } else {
                    companyLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.launch_button_save:
                saveCompany();
                break;
            case R.id.launch_button_retry:
                requestCities();
                break;
            case R.id.launch_layout_city:
                // Called with the taps so far, so the tenth tap toggles the dev mode.
                initDevMode(cityClicks++);
                break;
        }
    }

    /**
     * Both spinners must hold an entry with a non-zero id. The city is checked first, so at most
     * one toast shows.
     */
    private void saveCompany() {
        City city = (City) citySpinner.getSelectedItem();
        if (city == null || city.id == 0) {
            Utils.makeToast(app, getString(R.string.select_city));
        } else {
            Company company = (Company) companySpinner.getSelectedItem();
            if (company == null || company.id == 0) {
                Utils.makeToast(app, getString(R.string.select_company));
            } else {
                app.getPreferences().setCompany(company);
                app.getPreferences().setCity(city);
                // Version goes back to 0 with the new company and city, and the config is
                // requested from pool index 0. The activity stays open under AuthActivity, unlike
                // the stored-company path in selectAction.
                app.getPreferences().setVersion(0);
                app.getRequestManager().execute(new AppConfigRequest(app, 0));
                AuthActivity.start(this);
            }
        }
    }

    private void initDevMode(int clicksCount) {
        clicksCount++;
        // The flag is flipped, not set, so the tenth tap turns dev mode off when it was on. The
        // toast shows the new state.
        if (clicksCount == 10) {
            boolean devMode = !app.getPreferences().isDevMode();
            app.getPreferences().setDevMode(devMode);
            Utils.makeToast(app, String.format("Dev mode: %b", devMode));
        }
    }

    /**
     * Loads the city list from the URL at index while progress shows. The earlier request's
     * listener is detached first, so a slow earlier response can't overwrite the new data.
     */
    private void requestCities() {
        showConnecting(true);
        if (citiesRequest != null) {
            citiesRequest.setOnResponseListener(null);
        }
        citiesRequest = new CitiesRequest(app, index);
        citiesRequest.setOnResponseListener(new HttpRequest.OnResponseListener<City[]>() {

            @Override
            public void onResponse(City[] cities) {
                // A null list counts as an answer, not a failure. It shows the error layout
                // without moving on to the next URL.
                if (cities == null) {
                    showConnecting(false);
                    showError();
                } else {
                    cityAdapter.setData(cities);
                    // With a single city the code selects position 1 directly; position 0 is never
                    // selected by the code, in line with the id 0 checks in saveCompany and
                    // onItemSelected.
                    if (cities.length == 1) {
                        citySpinner.setSelection(1);
                    }
                    // With a cached location, the company request by location keeps progress shown
                    // until it answers. Otherwise progress ends now and the registered listener
                    // waits for a fix.
                    if (!requestLocation()) {
                        showConnecting(false);
                    }
                }
            }

            @Override
            public void onException(Exception ex) {
                // Fallback over the pool, e.g. with 3 URLs: failures at index 0 and 1 retry at 1
                // and 2. A failure at 2 resets index to 0 and shows the error layout, and Retry
                // starts over from there.
                if (index >= urlsPoolLength - 1) {
                    index = 0;
                    showConnecting(false);
                    showError();
                } else {
                    index++;
                    requestCities();
                }
            }

        });
        app.getRequestManager().execute(citiesRequest);
    }

    /**
     * Loads companies for the chosen city id with the same detach-and-replace pattern and URL
     * fallback as requestCities; each retry keeps the same city id.
     */
    private void requestCompanies(long cityId) {
        showConnecting(true);
        if (companiesRequest != null) {
            companiesRequest.setOnResponseListener(null);
        }
        companiesRequest = new CompaniesRequest(app, cityId, index);
        companiesRequest.setOnResponseListener(new HttpRequest.OnResponseListener<CompaniesBatch>() {

            @Override
            public void onResponse(CompaniesBatch batch) {
                showConnecting(false);
                // A null batch shows the error layout. Otherwise the company row is shown even
                // when the list is empty.
                if (batch == null) {
                    showError();
                } else {
                    companyAdapter.setData(batch.companies);
                    companyLayout.setVisibility(View.VISIBLE);
                    if (batch.companies.length == 1) {
                        companySpinner.setSelection(1);
                    }
                }
            }

            @Override
            public void onException(Exception ex) {
                if (index >= urlsPoolLength - 1) {
                    index = 0;
                    showConnecting(false);
                    showError();
                } else {
                    index++;
                    requestCompanies(cityId);
                }
            }

        });
        app.getRequestManager().execute(companiesRequest);
    }

    /**
     * Prefers the last GPS fix, then the last network fix, and returns true when one was used.
     * With neither, it registers this activity as a listener and returns false, and
     * onLocationChanged handles the first fix.
     */
    private boolean requestLocation() {
        Location cachedLocation;
        if ((cachedLocation = app.getLocationManager().getLastGpsLocation()) != null) {
            onLocationChanged(cachedLocation);
            return true;
        }
        if ((cachedLocation = app.getLocationManager().getLastNetworkLocation()) != null) {
            onLocationChanged(cachedLocation);
            return true;
        }
        app.getLocationManager().addLocationChangeListener(this);
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        requestCompanies(location);
        // Only one fix is used: the listener is removed right after the request is issued, so
        // later fixes start no more requests.
        app.getLocationManager().removeLocationChangeListener(LaunchActivity.this);
    }

    /**
     * Companies near the given location. Unlike the city-id version it never turns progress on
     * itself, and the batch names the city it belongs to.
     */
    private void requestCompanies(Location location) {
        if (companiesRequest != null) {
            companiesRequest.setOnResponseListener(null);
        }
        companiesRequest = new CompaniesRequest(app, location, index);
        companiesRequest.setOnResponseListener(new HttpRequest.OnResponseListener<CompaniesBatch>() {

            @Override
            public void onResponse(CompaniesBatch batch) {
                showConnecting(false);
                // A null or empty batch only hides progress and shows no error, which leaves the
                // manual city choice available.
                if (batch != null && batch.companies.length != 0) {
                    companyAdapter.setData(batch.companies);
                    if (batch.companies.length == 1) {
                        companySpinner.setSelection(1);
                    }
                    // If the batch's city is already in the list, it is selected. Otherwise the
                    // list is replaced with that single city, which is then selected at position
                    // 1.
                    int position = cityAdapter.getPosition(batch.city);
                    if (position == -1) {
                        cityAdapter.setData(new City[]{batch.city});
                        citySpinner.setSelection(1);
                    } else {
                        citySpinner.setSelection(position);
                    }
                    companyLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onException(Exception ex) {
                if (index >= urlsPoolLength - 1) {
                    index = 0;
                    showConnecting(false);
                    showError();
                } else {
                    index++;
                    requestCompanies(location);
                }
            }

        });
        app.getRequestManager().execute(companiesRequest);
    }

    /**
     * Overrides the BaseActivity hook. The connecting message shows while the content is hidden,
     * and the reverse once it ends.
     */
    @Override
    public void showConnecting(boolean connecting) {
        showProgressLayout(connecting, R.string.connecting);
        showContent(connecting);
    }

    /**
     * Every change of the connecting state also hides the error layout, so a retry clears an
     * earlier error.
     */
    private void showContent(boolean connecting) {
        contentLayout.setVisibility(!connecting ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showError() {
        contentLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reopens the picker with ACTION_CHANGE_COMPANY, which bypasses the stored-company shortcut.
     * CLEAR_TOP removes activities above an existing LaunchActivity in its task, and NEW_TASK lets
     * a non-activity Context start it.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.setAction(ACTION_CHANGE_COMPANY);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Same launch but with ACTION_EXIT, so the activity finishes as soon as checkPermissions
     * passes.
     */
    public static void exit(Context context) {
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.setAction(LaunchActivity.ACTION_EXIT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Detaches both request listeners and the location listener, so responses or fixes after the
     * stop don't touch this activity's views. When the picker path is taken, onResume runs
     * selectAction again, which rebuilds the layout and reissues the city request.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (companiesRequest != null) {
            companiesRequest.setOnResponseListener(null);
        }
        if (citiesRequest != null) {
            citiesRequest.setOnResponseListener(null);
        }
        app.getLocationManager().removeLocationChangeListener(LaunchActivity.this);
    }

    /**
     * index is saved so the fallback position survives recreation; the check flags are not.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTOR, index);
    }

    private void onActivityResult(ActivityResult result) {}

    /**
     * Returns true only when every check is done or not needed. The order is phone state, the
     * installed-app scan, fine location, overlay on API 23+, then background location on API 29+.
     * Each branch sets its flag before opening its dialog and returns false, so the next call
     * moves on to the following check.
     */
    private boolean checkPermissions() {
        if (!EXECUTED_CHECK_READ_PHONE_STATE_PERMISSION &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            EXECUTED_CHECK_READ_PHONE_STATE_PERMISSION = true;
            checkPhonePermission();
            return false;
        }
        // The installed-app scan has no condition besides its flag. It returns false even when
        // nothing is found, and the chain continues only at the next selectAction call.
        if (!EXECUTED_CHECK_INSTALLED_APPS) {
            EXECUTED_CHECK_INSTALLED_APPS = true;
            checkInstalledApps();
            return false;
        }
        if (!EXECUTED_CHECK_GPS_FINE_LOCATION &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            EXECUTED_CHECK_GPS_FINE_LOCATION = true;
            checkLocationPermission();
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!EXECUTED_CHECK_ACTION_OVERLAY && !Settings.canDrawOverlays(this)) {
                EXECUTED_CHECK_ACTION_OVERLAY = true;
                checkActionOverlayPermission();
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Background location is asked only after fine location has been granted.
                if (!EXECUTED_CHECK_GPS_BACKGROUND_LOCATION &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {

                    EXECUTED_CHECK_GPS_BACKGROUND_LOCATION = true;
                    checkBackgroundLocation();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Each resume, such as after a permission dialog or the overlay settings screen closes, either
     * advances the check chain or, once it passes, runs the intent's action.
     */
    @Override
    protected void onResume() {
        super.onResume();
        selectAction();
    }
}
