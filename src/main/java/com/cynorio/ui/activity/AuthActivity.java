package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.json.Company;
import com.cynorio.preferences.Preferences;
import com.cynorio.service.MainService;
import com.cynorio.socket.SocketEvents;
import com.cynorio.ui.activity.registration.RegistrationChooseCompanyActivity;
import com.cynorio.ui.view.ViewOnClickListener;

/**
 * Log in with the call sign and password. The credentials are stored, because the client sends
 * them from the preferences at the start of every connection, and the main service is started to
 * connect to the dispatch server. Once the server accepts them the main screen opens; a refusal
 * stops the service and its message is shown as a toast. The screen also leads to the change of
 * company and to the registration of a new driver.
 */
public class AuthActivity extends BaseActivity {

    private EditText loginEditText;
    private EditText passwordEditText;
    private CheckBox savePasswordCheckBox;
    /**
     * True from the tap on log in until the server answers or the attempt is given up; the
     * progress stays on meanwhile, also between the connection and the server's answer.
     */
    private boolean loggingIn;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        TextView companyTextView = findViewById(R.id.auth_textView_company);
        Company company = app.getPreferences().getCompany();
        // With no company stored, the label is left empty.
        companyTextView.setText(company != null ? company.name : "");

        loginEditText = findViewById(R.id.auth_editText_login);
        passwordEditText = findViewById(R.id.auth_editText_password);
        savePasswordCheckBox = findViewById(R.id.auth_checkBox_save_password);

        // The password is filled in only when the driver chose to keep it.
        loginEditText.setText(app.getPreferences().getLogin());
        boolean savePassword = app.getPreferences().isSavePassword();
        savePasswordCheckBox.setChecked(savePassword);
        if (savePassword) {
            passwordEditText.setText(app.getPreferences().getPassword());
        }

        Button loginButton = findViewById(R.id.auth_button_login);
        loginButton.setOnClickListener(loginButtonClickListener);

        Button changeCompanyButton = findViewById(R.id.auth_button_change_company);
        changeCompanyButton.setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View view) {
                // The company is chosen again on the launch screen. This screen closes, so back
                // does not return to a form for the old company.
                LaunchActivity.start(AuthActivity.this);
                finish();
            }
        });

        Button registrationButton = findViewById(R.id.auth_button_registration);
        registrationButton.setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View view) {
                startActivity(new Intent(AuthActivity.this, RegistrationChooseCompanyActivity.class));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The server already accepted the driver on the running connection (for example when the
        // app was opened again while the service kept running).
        if (app.getEventBus().getStickyEvent(SocketEvents.AuthEvent.class) != null) {
            openMainScreen();
        }
    }

    private final ViewOnClickListener loginButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View view) {
            login();
        }
    };

    private void login() {
        // Only the call sign is trimmed. The password is kept exactly as typed.
        String login = loginEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();

        // The call sign is a number: the app reads it back as an int.
        if (TextUtils.isEmpty(login)) {
            loginEditText.setError(getString(R.string.error_empty_field));
            return;
        }
        if (!TextUtils.isDigitsOnly(login)) {
            loginEditText.setError(getString(R.string.auth_call_sign_digits_only));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordEditText.setError(getString(R.string.error_empty_field));
            return;
        }

        // Stored before the service starts, because the client reads the credentials from the
        // preferences when it connects.
        app.getPreferences().setLogin(login);
        app.getPreferences().setPassword(password);
        // The password is stored on every attempt. The checkbox only decides whether onCreate
        // fills it in next time.
        app.getPreferences().getSharedPreferences().edit()
                .putBoolean(Preferences.PREF_SAVE_PASSWORD, savePasswordCheckBox.isChecked())
                .apply();

        // Set before showConnecting, so the override keeps the progress on until the server
        // answers.
        loggingIn = true;
        showConnecting(true);
        // Starting the service is the login attempt. The outcome comes back as AuthEvent or
        // StopEvent.
        startService(new Intent(this, MainService.class));
    }

    private void openMainScreen() {
        MainActivity.start(this);
        // The screen closes, so back from the main screen does not lead here.
        finish();
    }

    /**
     * The server accepted the call sign and password.
     */
    public void onEventMainThread(SocketEvents.AuthEvent event) {
        openMainScreen();
    }

    /**
     * The server refused the log in (or the service was stopped): the form is usable again.
     */
    public void onEventMainThread(MainService.StopEvent event) {
        // Cleared before showConnecting(false). Otherwise the override would keep the progress
        // shown.
        loggingIn = false;
        showConnecting(false);
    }

    @Override
    public void showConnecting(boolean connecting) {
        // ConnectionStateEvent alone would hide the progress once connected, before the server's
        // answer. loggingIn keeps it up until then.
        super.showConnecting(connecting || loggingIn);
    }

    /**
     * Back while logging in gives up the attempt instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (loggingIn) {
            // This screen is registered on the bus, so it receives this StopEvent too and resets
            // the form.
            app.getEventBus().post(new MainService.StopEvent());
        } else {
            super.onBackPressed();
        }
    }
}
