/*
 * Collects the driver's phone number and asks the server to send a registration code to it. On
 * creation it reads the chosen company id and phone mask from preferences and formats the input
 * field with that mask. A click on the send button validates the field and then calls requestCode,
 * which posts the number with the company id and a server index. A reply stores the returned uuid
 * and the phone number in preferences and opens RegistrationReceiveCodeActivity. A failure
 * advances the server index and retries until updateServerIndex returns -1.
 */
package com.cynorio.ui.activity.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.activeandroid.Cache;
import com.cynorio.R;
import com.cynorio.http.request.DriverRegistrationCodeRequest;
import com.cynorio.http.request.HttpPostRequest;
import com.cynorio.json.RegistrationUuid;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.view.ViewOnClickListener;

public class RegistrationAddPhoneNumberActivity extends BaseActivity {
    /**
     * Server index handed to each request and replaced on failure; it is never reset, so later
     * requests start from the last index tried.
     */
    private int index = 0;
    private MaskedEditText phoneEditText;
    /**
     * Read once in onCreate from the value the company step saved; 0 blocks the request in
     * requestCode.
     */
    private int companyId;
    Button rVerificationButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        setContentView(R.layout.activity_registration_add_phone_number);
        phoneEditText = findViewById(R.id.phoneEditText);
        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only this action id hides the keyboard and consumes the event; any other action
                // returns false so the default editor handling still runs.
                if (actionId == KeyEvent.KEYCODE_ENTER){
                    InputMethodManager imm = (InputMethodManager) Cache.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        rVerificationButton = findViewById(R.id.registration_button_send_sms);
        rVerificationButton.setOnClickListener(rVerificationButtonClickListener);
        // The company id must be read before any click, because requestCode checks it before
        // building a request.
        companyId = app.getPreferences().getPrefRegCompany();
        setPhoneMask();
    }

    private void setPhoneMask(){
        String mask = app.getPreferences().getPrefRegPhoneMask();
        Log.d("RRR45", "Phone mask: " + mask);
        // Strips plus signs, digits, parentheses and hyphens, so a mask such as "+7(XXX)XXX-XX-XX"
        // gives the hint "XXXXXXXXXX".
        String hint = mask.replaceAll("[+1234567890()-]", "");
        phoneEditText.setMask(mask);
        phoneEditText.setHint(hint);
        // Clearing the text after setMask leaves the field showing only the mask's own characters.
        phoneEditText.setText("");
    }

    private final View.OnClickListener rVerificationButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View view) {
            // The button label changes only after validation passes, so a rejected number leaves
            // the label unchanged.
            boolean validateUser = validatePhone();
            if(validateUser){
                rVerificationButton.setText(R.string.processing_request);
                requestCode();
            }
        }
    };

//    validate the entered value for phone
    private boolean validatePhone(){
        // Any 'X' left anywhere in the trimmed text rejects the number; for example
        // "+7(912)XXX-XX-XX" gives counter 3 and shows the error toast.
        Editable editable = phoneEditText.getText();
        String userPhone = editable.toString().trim();
        char[] charArray = userPhone.toCharArray();
        int counter = 0;
        for(char ch : charArray){
            if(ch == 'X'){
                counter++;
            }
        }
        if((counter != 0)) {
            Toast.makeText(app, getResources().getString(R.string.enter_phone_error), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
    // getting code from server
    public void requestCode() {
            // With no company id the request is never built and only a toast is shown.
            if (companyId != 0){
                DriverRegistrationCodeRequest request = new DriverRegistrationCodeRequest(app
                        , phoneEditText.getText().toString().trim()
                        , index
                        , companyId
                );
                request.setOnResponseListener(new HttpPostRequest.OnResponseListenerForPostRequest<RegistrationUuid>() {
                    @Override
                    public void onResponse(RegistrationUuid response) {

                        // A null reply restores the button label so the user can try again.
                        if (response == null) {
                            rVerificationButton.setText(R.string.step_one_send_code);
                            Toast.makeText(app, R.string.carInfoAndEmpSettingsResponseError, Toast.LENGTH_LONG).show();

                        } else {

                            Intent intent = new Intent(RegistrationAddPhoneNumberActivity.this, RegistrationReceiveCodeActivity.class);
                            // The uuid is stored before the next screen starts, so later
                            // registration requests can read it from preferences.
                            app.getPreferences().setPrefDriverUuid(response.getUuid());
                            app.getPreferences().setDriverRegPhone(phoneEditText.getText().toString().trim());
                            rVerificationButton.setText(R.string.step_one_send_code);
                            Log.d("PHONE", phoneEditText.getText().toString().trim());
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onException(Exception statusCode) {
                        // Each retry rebuilds the request from the current field text with the new
                        // index; a returned -1 ends the retries with a connection error toast.
                        index = request.updateServerIndex(index);
                        if (index != -1) {
                            requestCode();
                        } else {
                            Toast.makeText(app, getText(R.string.error_connection_failed), Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
                request.execute();
            } else {
                Toast.makeText(app, R.string.carInfoAndEmpSettingsResponseError, Toast.LENGTH_LONG).show();
            }
    }
}
