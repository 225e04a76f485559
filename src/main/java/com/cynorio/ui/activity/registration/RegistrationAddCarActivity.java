/*
 * Registration step in which the driver enters a car id and picks a car type, model and colour
 * from three spinners. Each time the activity starts, requestCompanyCarInfo loads the type, model
 * and colour lists for the company stored in preferences and hands them to the spinner adapters.
 * Selecting an item copies its id into carTypeId, carModelId or carColorId. The button runs
 * validateCarId; if that passes, requestAddCar posts the four values plus the driver uuid from
 * preferences and, on a non-null answer, opens RegistrationAddRefererActivity. Both requests retry
 * on exceptions through a server index kept separately for each request.
 */
package com.cynorio.ui.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.cynorio.R;
import com.cynorio.http.request.CarInfoFromCompanyRequest;
import com.cynorio.http.request.HttpPostRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.RegistrationAddCarRequest;
import com.cynorio.json.CarColor;
import com.cynorio.json.CarInfo;
import com.cynorio.json.CarModel;
import com.cynorio.json.CarType;
import com.cynorio.json.RegistrationUuid;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.adapter.CarColorAdapter;
import com.cynorio.ui.adapter.CarModelAdapter;
import com.cynorio.ui.adapter.CarTypeAdapter;

public class RegistrationAddCarActivity extends BaseActivity {

    private Button rAddCarButton;
    private EditText carIdInputEditText;

    private CarModelAdapter carModelAdapter;
    private CarTypeAdapter carTypeAdapter;
    private CarColorAdapter carColorAdapter;

    /**
     * Filled only by the car info response. The spinner listeners index these arrays by the
     * selected position, so each array must hold the same items, in the same order, as its
     * adapter.
     */
    private CarType [] carTypes;
    private CarModel[] carModels;
    private CarColor[] carColors;
    private int companyId;

    /**
     * Server index for the car info request. addCarIndex is kept apart so that retries of one
     * request do not move the other request's index.
     */
    private int index = 0;
    private int addCarIndex = 0;

    /**
     * -1 means no item has been selected in that spinner yet. validateCarId refuses to send while
     * any of the three ids is still -1.
     */
    private int carTypeId = -1;
    private int carModelId = -1;
    private int carColorId = -1;

    private final View.OnClickListener rAddCarButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (validateCarId()) {
                // The label shows that a request is running; requestAddCar sets it back when the
                // response arrives.
                rAddCarButton.setText(R.string.processing_request);
                requestAddCar();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Running in onStart rather than onCreate reloads the lists every time the activity
        // returns to the foreground, for example when the user comes back from the next
        // registration step.
        requestCompanyCarInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getSupportActionBar();
        // The action bar is hidden after the feature is requested, and the request must happen
        // before setContentView.
        actionBar.hide();

        setContentView(R.layout.activity_registration_add_car);
        carIdInputEditText = findViewById(R.id.registration_editText_car_id);
        rAddCarButton = findViewById(R.id.registration_button_add_car);
        rAddCarButton.setOnClickListener(rAddCarButtonClickListener);
        // Company id read from preferences; it is used only for the car info request.
        companyId = app.getPreferences().getPrefRegCompany();
        init();
    }

    private void init() {
        carColorAdapter = new CarColorAdapter(this);
        Spinner carColorSpinner = findViewById(R.id.registration_spinner_car_color);
        carColorSpinner.setAdapter(carColorAdapter);
        carColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the spinner and maps to the same index in the array
                // given to carColorAdapter. carColors must already be filled when this runs.
                carColorId = carColors[position].getId();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        carModelAdapter = new CarModelAdapter(this);
        Spinner carModelSpinner = findViewById(R.id.registration_spinner_car_model);
        carModelSpinner.setAdapter(carModelAdapter);
        carModelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                carModelId = carModels[position].getId();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        carTypeAdapter = new CarTypeAdapter(this);
        Spinner carTypeSpinner = findViewById(R.id.registration_spinner_car_type);
        carTypeSpinner.setAdapter(carTypeAdapter);
        carTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                carTypeId = carTypes[position].getId();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Checks run in a fixed order, and only the first failure is shown: an empty car id, then the
     * type, model and colour. For example, a filled-in id with no type selected shows only the
     * type error.
     */
    private boolean validateCarId() {
        if (TextUtils.isEmpty(carIdInputEditText.getText())) {
            Toast.makeText(app, R.string.enter_carId, Toast.LENGTH_LONG).show();
            return false;
        } else if (carTypeId == -1) {
            Toast.makeText(app, R.string.registration_add_car_type_error, Toast.LENGTH_LONG).show();
            return false;
        } else if (carModelId == -1) {
            Toast.makeText(app, R.string.registration_add_car_model_error, Toast.LENGTH_LONG).show();
            return false;
        } else if (carColorId == -1) {
            Toast.makeText(app, R.string.registration_add_car_color_error, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void requestCompanyCarInfo() {
        final CarInfoFromCompanyRequest carInfoRequest = new CarInfoFromCompanyRequest(app, index, companyId);
        carInfoRequest.setOnResponseListener(new HttpRequest.OnResponseListener<CarInfo>(){
            @Override
            public void onResponse(CarInfo carInfo) {
                // A null body means the server answered without usable data. The spinners keep
                // whatever they showed before.
                if (carInfo == null) {
                    Toast.makeText(app, R.string.carInfoAndEmpSettingsResponseError, Toast.LENGTH_LONG).show();
                } else {
                            // The three arrays are stored before they go to the adapters, so the
                            // selection listeners can map positions back to ids.
                            carTypes = carInfo.carTypes;
                            carModels = carInfo.carModels;
                            carColors = carInfo.carColors;
                            carColorAdapter.setData(carColors);
                            carModelAdapter.setData(carModels);
                            carTypeAdapter.setData(carTypes);
                }
            }
            @Override
            public void onException(Exception ex) {
                // updateServerIndex returns the next index to try, or -1 when none is left. On -1
                // the index goes back to 0, so the next onStart begins again from the first
                // server, and the user sees a connection error.
                index = carInfoRequest.updateServerIndex(index);
                if (index != -1)
                    requestCompanyCarInfo();
                else {
                    index = 0;
                    Toast.makeText(app, getText(R.string.error_connection_failed), Toast.LENGTH_LONG).show();
                }
            }
        });
        app.getRequestManager().execute(carInfoRequest);
    }

    private void requestAddCar() {
        // The car id is trimmed before sending, so " AB123 " is sent as "AB123". The driver uuid
        // stored in preferences goes along with the selected type, model and colour ids.
        final RegistrationAddCarRequest registrationAddCarRequest = new RegistrationAddCarRequest(app, addCarIndex, carTypeId, carModelId, carColorId, carIdInputEditText.getText().toString().trim(), app.getPreferences().getPrefDriverUuid());
        registrationAddCarRequest.setOnResponseListener(new HttpPostRequest.OnResponseListenerForPostRequest<RegistrationUuid>(){
            @Override
            public void onResponse(RegistrationUuid uuid) {
                if (uuid == null) {
                    // The button label is restored on both outcomes so the user can press it
                    // again.
                    rAddCarButton.setText(R.string.button_further);
                    Toast.makeText(app, R.string.carInfoAndEmpSettingsResponseError, Toast.LENGTH_LONG).show();
                } else {
                    rAddCarButton.setText(R.string.button_further);
                    Intent intent = new Intent(RegistrationAddCarActivity.this, RegistrationAddRefererActivity.class);
                    startActivity(intent);
                }
            }
            @Override
            public void onException(Exception ex) {
                // Uses the same retry scheme as the car info request, tracked separately in
                // addCarIndex. After the last index fails, the index resets to 0 and a connection
                // error toast is shown.
                addCarIndex = registrationAddCarRequest.updateServerIndex(addCarIndex);
                if (addCarIndex != -1)
                    requestAddCar();
                else {
                    addCarIndex = 0;
                    Toast.makeText(app, getText(R.string.error_connection_failed), Toast.LENGTH_LONG).show();
                }
            }
        });
        registrationAddCarRequest.execute();
    }
}
