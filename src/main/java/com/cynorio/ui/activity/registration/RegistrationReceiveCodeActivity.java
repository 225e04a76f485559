/*
 * Code-entry step of registration: the user types an SMS code, which is checked locally for length
 * and then sent with the stored driver UUID. An answer code of 0 opens the name step. A repeat
 * button asks again for a code for the stored phone and company and saves the returned UUID. It
 * then hides itself behind a 30-second countdown. Both requests share the index field: on a
 * network exception they ask the request for the next server index and retry, and they stop with
 * an error toast when it returns -1.
 */
package com.cynorio.ui.activity.registration;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.cynorio.R;
import com.cynorio.http.request.DriverRegistrationCodeRequest;
import com.cynorio.http.request.HttpPostRequest;
import com.cynorio.http.request.RegistrationValidatePhoneRequest;
import com.cynorio.json.RegistrationUuid;
import com.cynorio.json.ValidatePhoneResponse;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.view.ViewOnClickListener;

import java.util.Objects;

public class RegistrationReceiveCodeActivity extends BaseActivity {

    private EditText codeInputEditText;
    private TextView countDownTimerTextView;
    private Button verifyNumberButton;
    private Button requestCodeRepeatButton;
    /**
     * The countdown ticks every 1000 ms, so the displayed seconds run from 30 down toward 0.
     */
    private static final long COUNTER = 1000 * 30; // 30 seconds

    private String phone;
    private int companyId;
    /**
     * index is the server index shared by both requests: it starts at 0 and moves on after each
     * failure, and -1 means retries are exhausted. Requests send 0 in place of -1, so a later
     * attempt starts again from the first server.
     */
    private int index = 0;

    /**
     * Holds the latest validation response; it is assigned and read only inside the response
     * callback.
     */
    private ValidatePhoneResponse validatePhoneResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        ActionBar supportActionBar = getSupportActionBar();
        Objects.requireNonNull(supportActionBar).hide();
        setContentView(R.layout.activity_registration_receive_code);

        codeInputEditText = findViewById(R.id.registration_editText_code);
        countDownTimerTextView = findViewById(R.id.textView_countdown_timer);

        verifyNumberButton = findViewById(R.id.registration_button_verify);
        verifyNumberButton.setOnClickListener(verifyNumberButtonClickListener);

        requestCodeRepeatButton = findViewById(R.id.button_repeat_request_code);
        requestCodeRepeatButton.setOnClickListener(repeatRequestCodeClickListener);

        // Read once at creation; requestCodeRepeat refuses to send anything while companyId is 0.
        companyId = app.getPreferences().getPrefRegCompany();
        phone = app.getPreferences().getPrefDriverRegPhone();
    }

    /**
     * If validation fails the click returns before the button text changes; otherwise the button
     * shows the processing text until a response restores it.
     */
    private final View.OnClickListener verifyNumberButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            if (!validateCode())
                return;
            verifyNumberButton.setText(R.string.processing_request);
            requestValidatePhoneCode();
        }
    };

    /**
     * The code is trimmed first, then rejected with a toast if it is empty or shorter than 4
     * characters. E.g. " 12 " becomes "12", length 2, and triggers the code_length message. Any
     * content of 4 or more characters passes; digits are not checked.
     */
    private boolean validateCode() {
        final String code = codeInputEditText.getText()
                .toString()
                .trim();
        if (code.isEmpty()) {
            Toast.makeText(app, R.string.enter_code, Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        if (code.length() < 4) {
            Toast.makeText(app, R.string.code_length, Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        return true;
    }

    private void requestValidatePhoneCode() {
        // The code is read from the field again here, so it matches what validateCode checked as
        // long as the field is unchanged in between.
        RegistrationValidatePhoneRequest registrationValidatePhoneRequest = new RegistrationValidatePhoneRequest(
                app, (index == -1) ? 0 : index, app.getPreferences()
                .getPrefDriverUuid(), codeInputEditText.getText()
                .toString()
                .trim());
        registrationValidatePhoneRequest
                .setOnResponseListener(new HttpPostRequest.OnResponseListenerForPostRequest<ValidatePhoneResponse>() {

                    @Override
                    public void onResponse(ValidatePhoneResponse response) {
                        validatePhoneResponse = response;
                        // Answer code 0 is success and moves to RegistrationAddNameActivity; any
                        // other value restores the button label and shows the validation error
                        // toast.
                        if (validatePhoneResponse.getAnswerCode() == 0) {
                            Log.d("UUID",
                                    validatePhoneResponse.getUuid() + "  " + validatePhoneResponse.getAnswerCode());
                            Intent intent = new Intent(RegistrationReceiveCodeActivity.this,
                                    RegistrationAddNameActivity.class);
                            verifyNumberButton.setText(R.string.step_two_verify_phone);
                            startActivity(intent);
                        } else {
                            verifyNumberButton.setText(R.string.step_two_verify_phone);
                            Toast.makeText(app, R.string.request_code_validation_exeption, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                    @Override
                    public void onException(Exception error) {
                        // The returned index is stored before the retry, so the new request built
                        // by the recursive call uses it; a result of -1 ends the retries with a
                        // connection error toast.
                        index = registrationValidatePhoneRequest.updateServerIndex(index);
                        if (index != -1) {
                            requestValidatePhoneCode();
                        } else {
                            Toast.makeText(app, getText(R.string.error_connection_failed), Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
        registrationValidatePhoneRequest.execute();
    }

    private final View.OnClickListener repeatRequestCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The request is sent before the button is hidden, and the countdown runs whether or
            // not the request succeeds or companyId is 0.
            requestCodeRepeat();

            countDownTimerTextView.setVisibility(View.VISIBLE);
            requestCodeRepeatButton.setEnabled(false);
            requestCodeRepeatButton.setVisibility(View.INVISIBLE);

            // onTick receives the remaining milliseconds about once per second; onFinish hides the
            // counter and shows and enables the button again.
            new CountDownTimer(COUNTER, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    updateTimer(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    countDownTimerTextView.setVisibility(View.GONE);
                    requestCodeRepeatButton.setEnabled(true);
                    requestCodeRepeatButton.setVisibility(View.VISIBLE);
                }
            }.start();
        }
    };

    public void requestCodeRepeat() {
        // A companyId of 0 sends no request and only shows the settings error toast.
        if (companyId != 0) {

            DriverRegistrationCodeRequest driverRegistrationCodeRequest = new DriverRegistrationCodeRequest(app, phone,
                    (index == -1) ? 0 : index, companyId);
            driverRegistrationCodeRequest
                    .setOnResponseListener(new HttpPostRequest.OnResponseListenerForPostRequest<RegistrationUuid>() {

                        @Override
                        public void onResponse(RegistrationUuid response) {
                            // A null response shows the SMS error; otherwise the new UUID replaces
                            // the stored one, and the next validation request reads it.
                            if (response == null) {
                                Toast.makeText(app, R.string.sendingSMSError, Toast.LENGTH_LONG)
                                        .show();
                            } else
                                app.getPreferences().setPrefDriverUuid(response.getUuid());
                        }

                        @Override
                        public void onException(Exception error) {
                            // Same retry scheme as validation: the next server index is kept in
                            // the shared field, and -1 stops with a connection error toast.
                            index = driverRegistrationCodeRequest.updateServerIndex(index);
                            if (index != -1) {
                                requestCodeRepeat();
                            } else {
                                Toast.makeText(app, getText(R.string.error_connection_failed), Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    });
            driverRegistrationCodeRequest.execute();
        } else {
            Toast.makeText(app, R.string.carInfoAndEmpSettingsResponseError, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @SuppressLint("DefaultLocale")
    private void updateTimer(long millisUntilFinished) {
        // E.g. 29400 ms gives 29 and 7000 ms gives "07", so single-digit seconds are zero-padded
        // before going into the counter string.
        int seconds = (int) millisUntilFinished / 1000;
        String time = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
        countDownTimerTextView.setText(String.format(getResources().getString(R.string.request_code_repeat_counter),
                time));
    }
}
