/*
 * Lets a new driver name a referring driver by phone number, or skip that step. On creation it
 * applies the registration phone mask from preferences and reads the chosen company id. The add
 * button validates the field and posts the referrer number with the stored driver uuid, the
 * company id and a server index. A reply with a positive referrer id opens
 * RegistrationChooseDriverGroupActivity. The skip button opens that same screen directly without
 * sending anything. A failure advances the server index and retries until updateServerIndex
 * returns -1.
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
import com.cynorio.http.request.HttpPostRequest;
import com.cynorio.http.request.RegistrationReferralRequest;
import com.cynorio.json.RegistrationReferrerResponse;
import com.cynorio.ui.activity.BaseActivity;

public class RegistrationAddRefererActivity extends BaseActivity {
    private Button rAddRefDriverButton;
    private MaskedEditText refNumberEditText;
    /**
     * Server index for the referral request; a failure replaces it, and it carries over to later
     * clicks.
     */
    private int index = 0;
    private int companyId;
    /**
     * Holds the last reply, including null, and is written before the reply is checked.
     */
    RegistrationReferrerResponse driverIdResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        setContentView(R.layout.activity_registration_add_referer);
        refNumberEditText = findViewById(R.id.referrerPhoneEditText);
        refNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only this action id hides the keyboard and reports the event as handled; other
                // actions fall through to the default behavior.
                if (actionId == KeyEvent.KEYCODE_ENTER){
                    InputMethodManager imm = (InputMethodManager) Cache.getContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(refNumberEditText.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        rAddRefDriverButton = findViewById(R.id.registration_button_add_ref_number);
        rAddRefDriverButton.setOnClickListener(rAddRefDriverClickListener);

        // The skip button sends no request, so no referrer is recorded before the driver group
        // step.
        findViewById(R.id.reg_without_referrer_button)
                .setOnClickListener(rRegWithoutReferrerClickListener);

        companyId = app.getPreferences().getPrefRegCompany();
        setPhoneMask();
    }

    private void setPhoneMask(){
        String mask = app.getPreferences().getPrefRegPhoneMask();
        // Removes plus signs, digits, parentheses and hyphens from the mask to build the hint, for
        // example "+7(XXX)XXX-XX-XX" becomes "XXXXXXXXXX".
        String hint = mask.replaceAll("[+1234567890()-]", "");
        refNumberEditText.setMask(mask);
        refNumberEditText.setHint(hint);
        refNumberEditText.setText("");
    }

    private final View.OnClickListener rAddRefDriverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            boolean validateUser = validateRefNumber();
            if(validateUser) {
                // The label switches to processing only after validation succeeds.
                rAddRefDriverButton.setText(R.string.processing_request);
                requestReferer();
            }
        }
    };

    private final View.OnClickListener rRegWithoutReferrerClickListener = view -> startActivity(new Intent(this,
            RegistrationChooseDriverGroupActivity.class));

    /*
         validate the entered value for referer phone
    */
    private boolean validateRefNumber() {
        // The number is rejected if any 'X' remains in the trimmed text, for example
        // "+7(912)345-XX-XX" counts 2.
        Editable editable = refNumberEditText.getText();
        String userPhone = editable.toString().trim();

        char[] charArray = userPhone.toCharArray();
        int counter = 0;
        for (char ch : charArray) {
            if (ch == 'X') counter++;
        }
        if ((counter != 0)) {
            Toast.makeText(app, getResources().getString(R.string.enter_phone_error), Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }


    //    send the referrer phone to the server
    private void requestReferer() {
        // Unlike the phone step, this request is built without checking the company id first. The
        // uuid comes from the value the phone step stored in preferences.
        RegistrationReferralRequest request = new RegistrationReferralRequest(app
                , index
                , app.getPreferences().getPrefDriverUuid()
                , companyId
                , refNumberEditText.getText().toString().trim()
        );
        request.setOnResponseListener(new HttpPostRequest.OnResponseListenerForPostRequest<RegistrationReferrerResponse>() {
            @Override
            public void onResponse(RegistrationReferrerResponse response) {
                driverIdResponse = response;
                // A null reply shows the referrer error and stops before the id is read.
                if (response == null) {
                    Toast.makeText(app
                            , R.string.request_referrer_error
                            , Toast.LENGTH_LONG
                    ).show();
                    return;
                }
                Log.d("ANSWER", "" + driverIdResponse.getReferrerId());
                // Only a positive referrer id counts as a match; 0 or a negative value shows the
                // same error as a null reply.
                if (response.getReferrerId() > 0) {
                    Log.d("ANSWER","" + driverIdResponse.getReferrerId());
                    Intent intent = new Intent(RegistrationAddRefererActivity.this, RegistrationChooseDriverGroupActivity.class);
                    rAddRefDriverButton.setText(R.string.button_further);
                    startActivity(intent);
                } else {
                    Toast.makeText(app
                            , R.string.request_referrer_error
                            , Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onException(Exception statusCode) {
                // Each retry builds a new request with the new index and the current field text; a
                // returned -1 stops the retries and shows a connection error.
                index = request.updateServerIndex(index);
                if (index != -1) {
                    requestReferer();
                } else {
                    Toast.makeText(app, getText(R.string.error_connection_failed), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
        request.execute();
    }
}
