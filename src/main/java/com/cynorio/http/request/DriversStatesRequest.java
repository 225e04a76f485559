/*
 * Fetches the states of drivers and parses them by hand with org.json. Each entry of the "states"
 * array is a two-element array holding a call sign and a state code.
 */
package com.cynorio.http.request;

import com.cynorio.App;
import com.cynorio.json.DriverState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Batch request for driver states (status)
 */
public class DriversStatesRequest extends HttpRequest<List<DriverState>> {
    private final int index;

    public DriversStatesRequest(App app, int index) {
        super(app);
        this.index = index;
    }

    @Override
    public String getUrl() {
        return String.format("%s/api/v1/drivers/state/", this.getWebServer(this.index));
    }

    @Override
    public List<DriverState> request() throws Exception {
        String url = this.getUrl();
        String result = client.get(url);
        // An empty response returns null instead of an empty list.
        if (result == null) {
            return null;
        }

        List<DriverState> driverStateList = new ArrayList<>();
        JSONObject jobResult = new JSONObject(result);
        JSONArray driverList = jobResult.getJSONArray("states");

        for (int i = 0; i < driverList.length(); i++) {
            // For example, [12, 3] becomes callSign 12 and state 3; a missing or non-numeric
            // element makes getInt throw, and the exception propagates to the caller.
            JSONArray jobDriver = driverList.getJSONArray(i);

            DriverState driverState = new DriverState();
            driverState.callSign = jobDriver.getInt(0);
            driverState.state = jobDriver.getInt(1);
            driverStateList.add(driverState);
        }

        return driverStateList;
    }
}
