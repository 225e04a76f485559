/*
 * Registration step that collects the driver's full name, checks it locally and posts it with the
 * driver uuid from preferences. A non-null response opens RegistrationAddDriverLicenceActivity.
 * Network exceptions move the request to the next server index and resend it until
 * updateServerIndex returns -1, after which a connection error is shown.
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
import com.cynorio.http.request.RegistrationAddDriverFullNameRequest;
import com.cynorio.json.RegistrationUuid;
import com.cynorio.ui.activity.BaseActivity;

public class RegistrationAddNameActivity extends BaseActivity {

    private Button rAddNameButton;
    private EditText nameInputEditText;
    /**
     * A field rather than a local variable, so onException can ask this request for the next
     * server index.
     */
    RegistrationAddDriverFullNameRequest registrationAddDriverFullNameRequest;
    private int index = 0;

    private final View.OnClickListener rAddNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (validateName()) {
                rAddNameButton.setText(R.string.processing_request);
                requestAddDriverName();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        setContentView(R.layout.activity_registration_add_name);
        nameInputEditText = findViewById(R.id.registration_editText_name);
        rAddNameButton = findViewById(R.id.registration_button_add_name);
        rAddNameButton.setOnClickListener(rAddNameClickListener);
    }


    /**
     * Rules are checked in order, and only the first failure is reported: empty, shorter than two
     * characters after trimming, then containing any digit. For example, " A " trims to "A" and
     * fails on length, while "Ann2" passes the length check and fails on the digit check.
     */
    private boolean validateName() {
        if (TextUtils.isEmpty(nameInputEditText.getText())) {
            Toast.makeText(app, R.string.enter_name, Toast.LENGTH_LONG).show();
            return false;
        } else if (nameInputEditText.getText().toString().trim().length() < 2) {
            Toast.makeText(app, R.string.name_length, Toast.LENGTH_LONG).show();
            return false;
        } else if (valiadateIsNameDigits()) {
            Toast.makeText(app, R.string.name_digits, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }


    /**
     * Returns true when the trimmed name contains at least one digit, so true means the name is
     * rejected. Character.isDigit also accepts digits from other scripts, not only 0 to 9.
     */
    private boolean valiadateIsNameDigits() {
        final char[] chars = nameInputEditText.getText().toString().trim().toCharArray();
        boolean isDigitsValid = false;
        for(int  i=0; i<chars.length; i++) {
            final char currentChar = chars[i];
            if(Character.isDigit(currentChar))
                isDigitsValid = true;
        }
        return isDigitsValid;
    }

    private void requestAddDriverName() {
        // The name is trimmed before it is sent, matching what validateName checked.
        registrationAddDriverFullNameRequest = new RegistrationAddDriverFullNameRequest(app, index, nameInputEditText.getText().toString().trim(), app.getPreferences().getPrefDriverUuid());
        registrationAddDriverFullNameRequest.setOnResponseListener(new HttpPostRequest.OnResponseListenerForPostRequest<RegistrationUuid>(){
            @Override
            public void onResponse(RegistrationUuid uuid) {
                // Null means there is no usable answer. The button label returns to its normal
                // text so the user can try again.
                if (uuid == null) {
                    rAddNameButton.setText(R.string.button_further);
                    Toast.makeText(app, R.string.carInfoAndEmpSettingsResponseError, Toast.LENGTH_LONG).show();
                } else {
                    Log.d("UUID", "" + uuid.uuid);
                    rAddNameButton.setText(R.string.button_further);
                    Intent intent = new Intent(RegistrationAddNameActivity.this, RegistrationAddDriverLicenceActivity.class);
                    startActivity(intent);
                }
            }
            @Override
            public void onException(Exception ex) {
                // Each exception advances the index and resends through a new request; -1 means no
                // server is left.
                index = registrationAddDriverFullNameRequest.updateServerIndex(index);
                if (index != -1)
                    requestAddDriverName();
                else
                    Toast.makeText(app, getText(R.string.error_connection_failed), Toast.LENGTH_LONG).show();
            }
        });
        registrationAddDriverFullNameRequest.execute();
    }
}
