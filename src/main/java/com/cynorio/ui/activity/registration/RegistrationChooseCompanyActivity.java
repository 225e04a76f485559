/*
 * Lets a new driver pick the company to register with. Every time the screen starts, it fetches
 * employment settings through the app's request manager. If the settings list exactly one company,
 * the screen saves that company and goes straight to the phone step. Otherwise it lists the
 * companies and waits for a choice and a button click. Both paths save the company id, logo and
 * the settings' phone mask to preferences, which the later steps read. If the server index runs
 * out, the driver is sent back to AuthActivity.
 */
package com.cynorio.ui.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.http.request.EmploymentRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.CompanyInfo;
import com.cynorio.json.EmploymentSettings;
import com.cynorio.ui.activity.AuthActivity;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.adapter.VirtualCompanyAdapter;

public class RegistrationChooseCompanyActivity extends BaseActivity {
    /**
     * Used inside anonymous listeners, where this would refer to the listener instead of the
     * activity.
     */
    private final RegistrationChooseCompanyActivity activity = this;

    private VirtualCompanyAdapter adapter;
    /**
     * Set from each reply, including null; initViews reads its company array.
     */
    private EmploymentSettings employmentSettings;
    /**
     * Phone mask from the latest reply; it is saved with whichever company is chosen.
     */
    private String companyPhoneMask;
    private RecyclerView companiesRecyclerView;
    private int index = 0;

    @Override
    protected void onStart() {
        // The request runs on every start, not only on creation, so returning to this screen
        // fetches the settings again.
        super.onStart();
        requestCarInfoAndEmpSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        setContentView(R.layout.activity_registration_choose_company);
        companiesRecyclerView = findViewById(R.id.companies_recyclerview);

        Button rChooseCompanyButton = findViewById(R.id.registration_button_choose_company);
        rChooseCompanyButton.setOnClickListener(rChooseCompanyButtonClickListener);
    }

    private void initViews(){
        CompanyInfo[] companyInfoArray = employmentSettings.companyInfo;

        // A new adapter replaces any earlier one, and its selection resets with it.
        adapter = new VirtualCompanyAdapter(companyInfoArray);

        companiesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        companiesRecyclerView.setAdapter(adapter);
    }

    private final View.OnClickListener rChooseCompanyButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no adapter the id is 0, so the check below short-circuits before
            // getLastSelectedPosition is called on a null adapter.
            int companyId = adapter != null ? adapter.getCompanyId() : 0;
            String companyIconUrl = adapter != null ? adapter.getCompanyLogo() : null;
            // Both a positive company id and a selected row are needed; otherwise a warning toast
            // is shown.
            if((companyId > 0) && (adapter.getLastSelectedPosition() != -1)){
                app.getPreferences().setRegistrationValues(companyId, companyIconUrl, companyPhoneMask);
                Intent intent = new Intent(RegistrationChooseCompanyActivity.this
                        , RegistrationAddPhoneNumberActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(app
                        , R.string.registration_choose_company_warning
                        , Toast.LENGTH_LONG
                ).show();
            }
        }
    };

    //      get data of cars and employment from the server
    private void requestCarInfoAndEmpSettings() {
        EmploymentRequest request = new EmploymentRequest(app, index);
        request.setOnResponseListener(new HttpRequest.OnResponseListener<EmploymentSettings>() {
            @Override
            public void onResponse(EmploymentSettings response) {
                employmentSettings = response;
                if (response == null) {
                    Toast.makeText(app, R.string.carInfoAndEmpSettingsResponseError, Toast.LENGTH_LONG).show();

                } else {
                    // The mask is stored before either branch, so both the automatic path and the
                    // manual path save the same mask.
                    companyPhoneMask = employmentSettings.getPhoneMask();
//                    if there is only one company to choose, then proceed to next step automatically
                    if(response.companyInfo.length == 1){
                        int companyId = response.companyInfo[0].getCompanyId();
                        String companyIconUrl = response.companyInfo[0].getCompanyLogo();
                        app.getPreferences().setRegistrationValues(companyId, companyIconUrl, companyPhoneMask);
                        Intent intent = new Intent(RegistrationChooseCompanyActivity.this
                                , RegistrationAddPhoneNumberActivity.class);
                        startActivity(intent);
                    } else {
                        initViews();
                    }

                }
            }

            @Override
            public void onException(Exception statusCode) {
                // On failure the request is retried with the updated index; -1 means giving up,
                // opening AuthActivity and finishing this screen.
                index = request.updateServerIndex(index);
                if(index != -1) {
                    requestCarInfoAndEmpSettings();
                } else {
                    startActivity(new Intent(activity, AuthActivity.class));
                    activity.finish();
                }
            }
        });

        // Runs through the app's request manager rather than calling execute on the request
        // itself.
        app.getRequestManager().execute(request);
    }
}
