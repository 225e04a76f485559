/*
 * Registration step that collects the driver licence number and sends it with the driver uuid from
 * preferences. The button validates the field, switches its label to a processing text and posts
 * the request. A non-null uuid in the response moves on to RegistrationAddCarActivity. A null
 * answer, or exhausted retries, restores the label and shows an error toast.
 */
package com.cynorio.ui.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.cynorio.R;
import com.cynorio.http.request.HttpPostRequest;
import com.cynorio.http.request.RegistrationAddDriverLicenceRequest;
import com.cynorio.json.RegistrationUuid;
import com.cynorio.ui.activity.BaseActivity;

public class RegistrationAddDriverLicenceActivity extends BaseActivity {

    private Button rAddPassportButton;
    private EditText passportInputEditText;
    /**
     * Kept in a field because onException reads it to compute the next server index.
     */
    RegistrationAddDriverLicenceRequest registrationAddDriverLicenceRequest;
    /**
     * Server index passed to the request. It is advanced on each exception and reset to 0 once no
     * server is left.
     */
    private int index = 0;

    private final View.OnClickListener rAddPassportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (validateLicence()) {
                rAddPassportButton.setText(R.string.processing_request);
                requestAddDriverLicence();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        setContentView(R.layout.activity_registration_add_passport);
        passportInputEditText = findViewById(R.id.registration_editText_passport);
        rAddPassportButton = findViewById(R.id.registration_button_add_passport);
        rAddPassportButton.setOnClickListener(rAddPassportClickListener);
    }

    /**
     * The text is trimmed before the length check, so " 1234 " counts as 4 characters and is
     * rejected, while "12345" passes. The empty check runs first on the raw text, so an empty
     * field gets its own message.
     */
    private boolean validateLicence() {
        if (TextUtils.isEmpty(passportInputEditText.getText())) {
            Toast.makeText(app, R.string.enter_passport, Toast.LENGTH_LONG).show();
            return false;
        } else if (passportInputEditText.getText().toString().trim().length() < 5) {
            Toast.makeText(app, R.string.passport_length, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }


    private void requestAddDriverLicence() {
        // Each call builds a new request with the current index, so a retry sends the same trimmed
        // licence text to the next server.
        registrationAddDriverLicenceRequest = new RegistrationAddDriverLicenceRequest(app, index, app.getPreferences().getPrefDriverUuid(), passportInputEditText.getText().toString().trim());
        registrationAddDriverLicenceRequest.setOnResponseListener(new HttpPostRequest.OnResponseListenerForPostRequest<RegistrationUuid>(){
            @Override
            public void onResponse(RegistrationUuid uuid) {
                if (uuid == null) {
                    rAddPassportButton.setText(R.string.button_further);
                    Toast.makeText(app, R.string.carInfoAndEmpSettingsResponseError, Toast.LENGTH_LONG).show();
                } else {
                    Log.d("UUID", "" + uuid.uuid);
                    rAddPassportButton.setText(R.string.button_further);
                    Intent intent = new Intent(RegistrationAddDriverLicenceActivity.this, RegistrationAddCarActivity.class);
                    startActivity(intent);
                }
            }
            @Override
            public void onException(Exception ex) {
                // A return of -1 from updateServerIndex ends the retries; any other value makes
                // the method call itself with the new index.
                index = registrationAddDriverLicenceRequest.updateServerIndex(index);
                if (index != -1)
                    requestAddDriverLicence();
                else {
                    index = 0;
                    Toast.makeText(app, getText(R.string.error_connection_failed), Toast.LENGTH_LONG).show();
                    rAddPassportButton.setText(R.string.button_further);
                }
            }
        });
        registrationAddDriverLicenceRequest.execute();
    }
}
