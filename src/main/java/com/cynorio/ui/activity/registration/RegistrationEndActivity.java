/*
 * Final registration screen: it reads the call sign and its numeric password from the launching
 * intent and shows both through format strings. On button press it saves them as the stored login
 * and password, then opens AuthActivity. The company logo is loaded from a URL kept in
 * preferences, with a bundled image as fallback.
 */
package com.cynorio.ui.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.squareup.picasso.Picasso;
import com.cynorio.R;
import com.cynorio.ui.activity.AuthActivity;
import com.cynorio.ui.activity.BaseActivity;

import java.util.Objects;

public class RegistrationEndActivity extends BaseActivity {

    private ImageView companyImageView;
    /**
     * login and password are the string forms of the intent integers; onCreate sets them and only
     * the click listener reads them.
     */
    private String login;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request the action bar feature, then hide the action bar
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        ActionBar supportActionBar = getSupportActionBar();
        // requireNonNull makes a missing support action bar fail here with a NullPointerException
        // rather than on a later call.
        Objects.requireNonNull(supportActionBar).hide();

        setContentView(R.layout.activity_registration_end);

        TextView driverIdTextView = findViewById(R.id.step_eight_driver_id);
        TextView authPassTextView = findViewById(R.id.step_eight_driver_auth_pass);
        companyImageView = findViewById(R.id.logo_imageView);

        Button onEndRegistrationButton = findViewById(R.id.registration_button_end_registration);
        onEndRegistrationButton.setOnClickListener(rEndRegistrationButtonClickListener);

        setCompanyLogo();

        Intent intent = getIntent();
        // Missing extras default to 0, so without them the screen shows and stores "0" for both
        // values.
        int callSign = intent.getIntExtra("callSign", 0);
        int callSignPassword = intent.getIntExtra("callSignPassword", 0);

        // The integer is substituted into the resource's placeholder; e.g. callSign 1234 fills it
        // with 1234.
        String driverId = String.format(getResources().getString(R.string.step_nine_driver_id), callSign);
        String authPassword = String.format(getResources().getString(R.string.step_nine_auth_pass), callSignPassword);

        driverIdTextView.setText(driverId);
        authPassTextView.setText(authPassword);

        login = String.valueOf(callSign);
        password = String.valueOf(callSignPassword);
    }

    private final View.OnClickListener rEndRegistrationButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both credentials are written to preferences before AuthActivity is started, so they
            // are already stored when it opens.
            app.getPreferences().setLogin(login);
            app.getPreferences().setPassword(password);
            startActivity(new Intent(RegistrationEndActivity.this, AuthActivity.class));
        }
    };

    private void setCompanyLogo() {
        String imageUrl = app.getPreferences().getPrefRegCompanyLogo();
        // The bundled logo shows while loading and if loading fails; resize with centerInside
        // scales the image to fit within 300x200 while keeping its aspect ratio.
        Picasso.with(app)
                .load(imageUrl)
                .placeholder(R.drawable.ic_taxi_logo_test_1024)
                .error(R.drawable.ic_taxi_logo_test_1024)
                .resize(300, 200)
                .centerInside()
                .into(companyImageView);
    }
}
