/*
 * Final registration step, where the driver picks a driver group and the registration is
 * completed. onCreate builds the spinner and its adapter and reads the company id, and onStart
 * then fetches the groups and a driver rate for that company. Picking a spinner row stores that
 * group's id. The complete button posts the stored uuid, company id, rate id and group id. A reply
 * opens RegistrationEndActivity with the new call sign and its password as extras. Both requests
 * share one server index, which advances on failure and is retried until updateServerIndex returns
 * -1.
 */
package com.cynorio.ui.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.cynorio.R;
import com.cynorio.http.request.DriverGroupAndRateRequest;
import com.cynorio.http.request.HttpPostRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.RegistrationCompleteRequest;
import com.cynorio.json.DriverGroup;
import com.cynorio.json.DriverGroupResponse;
import com.cynorio.json.NewCallSignResponse;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.adapter.DriverGroupAdapter;

public class RegistrationChooseDriverGroupActivity extends BaseActivity {
    private Button completeRegistrationButton;
    /**
     * Starts at 0, so the complete button is refused until a spinner row with a positive group id
     * is selected.
     */
    private int driverGroupId;
    /**
     * Comes from the groups reply; it stays 0 if that reply never arrives.
     */
    private int driverRateId;
    /**
     * Shared by both requests, so a failure in one shifts where the other starts.
     */
    private int index = 0;
    private DriverGroup[] driverGroups;
    private DriverGroupAdapter driverGroupAdapter;
    /**
     * Read in onCreate, before onStart sends the first request that uses it.
     */
    private int companyId;

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate, so init has already created the adapter that onResponse
        // fills.
        requestDriverGroupsAndRate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        setContentView(R.layout.activity_registration_choose_driver_group);
        completeRegistrationButton = findViewById(R.id.registration_button_complete);
        completeRegistrationButton.setOnClickListener(completeRegistrationOnClickListener);
        companyId = app.getPreferences().getPrefRegCompany();
        // Must run before any reply arrives, because onResponse calls setData on the adapter
        // created here.
        init();
    }

    private void init(){
        driverGroupAdapter = new DriverGroupAdapter(this);
        Spinner userGroupSpinner = findViewById(R.id.registration_spinner_driver_group);
        // Rows come from the same driverGroups array passed to setData, so a spinner position
        // indexes that array directly.
        userGroupSpinner.setAdapter(driverGroupAdapter);
        userGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                //                getting user group id
                driverGroupId = driverGroups[position].getDriverGroupId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    //    get DriverGroups and DriverRate from server
    private void requestDriverGroupsAndRate() {
        // An index left at -1 by exhausted retries starts the request again from server 0.
        DriverGroupAndRateRequest request = new DriverGroupAndRateRequest(app
                , (index == -1) ? 0 : index
                , companyId
        );
        request.setOnResponseListener(new HttpRequest.OnResponseListener<DriverGroupResponse>() {
            @Override
            public void onResponse(DriverGroupResponse response) {
                // A null reply leaves the groups, the rate id and the spinner unchanged and shows
                // an error.
                if (response == null) {
                    Toast.makeText(app, R.string.carInfoAndEmpSettingsResponseError, Toast.LENGTH_LONG).show();
                    return;
                }
                driverGroups = response.driverGroups;
                driverRateId = response.driverRate.getId();
                driverGroupAdapter.setData(driverGroups);
            }

            @Override
            public void onException(Exception statusCode) {
                // Retries rebuild the request with the new index; a returned -1 ends the retries
                // with a connection error toast.
                index = request.updateServerIndex(index);
                if (index != -1) {
                    requestDriverGroupsAndRate();
                } else {
                    Toast.makeText(app, getText(R.string.error_connection_failed), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
        request.execute();
    }

    private final View.OnClickListener completeRegistrationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a positive group id starts the request; the label changes to processing just
            // before it.
            if (driverGroupId > 0) {
                completeRegistrationButton.setText(R.string.processing_request);
                requestCompleteRegistration();
            } else {
                Toast.makeText(app, R.string.registration_add_driver_group_error, Toast.LENGTH_LONG).show();
            }
        }
    };

    //      complete registration request
    private void requestCompleteRegistration() {
        RegistrationCompleteRequest request;
        // Like the groups request, an index of -1 left by earlier failures restarts from server 0.
        // The uuid is the one the phone step stored in preferences.
        request = new RegistrationCompleteRequest(app
                , (index != -1) ? index : 0
                , app.getPreferences().getPrefDriverUuid()
                , companyId
                , driverRateId
                , driverGroupId
        );
        request.setOnResponseListener(new HttpPostRequest.OnResponseListenerForPostRequest<NewCallSignResponse>() {
            @Override
            public void onResponse(NewCallSignResponse response) {
                // A null reply restores the button label and shows an error, leaving the driver on
                // this screen.
                if (response == null) {
                    completeRegistrationButton.setText(R.string.button_further);
                    Toast.makeText(app, R.string.carInfoAndEmpSettingsResponseError, Toast.LENGTH_LONG).show();
                } else {

                    Log.d("ANSWER", String.valueOf(response.getNewCallSign()));
                    Intent intent = new Intent(RegistrationChooseDriverGroupActivity.this
                            , RegistrationEndActivity.class);
                    // The end screen reads the call sign and its password under these two extra
                    // keys.
                    intent.putExtra("callSign", response.getNewCallSign());
                    intent.putExtra("callSignPassword", response.getNewCallSignPassword());
                    completeRegistrationButton.setText(R.string.button_further);
                    startActivity(intent);
                }
            }

            @Override
            public void onException(Exception statusCode) {
                // The same shared index advances here; a returned -1 stops the retries with a
                // connection error.
                index = request.updateServerIndex(index);
                if (index != -1) {
                    requestCompleteRegistration();
                } else {
                    Toast.makeText(app, getText(R.string.error_connection_failed), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
        request.execute();
    }
}
