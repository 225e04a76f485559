/*
 * Fetches one driver's location by call sign with a plain GET and parses the body into LatLng
 * using a default Gson instance.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.cynorio.App;
import com.cynorio.json.LatLng;

/**
 * Request for a single driver's location
 */
public class DriverLocationRequest extends HttpRequest<LatLng> {
    private final int index;
    private final String callSign;

    public DriverLocationRequest(App app, int index, String callSign) {
        super(app);
        this.index = index;
        this.callSign = callSign;
    }

    @Override
    public String getUrl() {
        return String.format("%s/api/v1/drivers/%s/location/", this.getWebServer(this.index), this.callSign);
    }

    @Override
    public LatLng request() throws Exception {
        String url = this.getUrl();
        String result = client.get(url);
        // An empty response returns null without parsing.
        if (result == null) {
            return null;
        }

        Gson gson = new Gson();

        return gson.fromJson(result, LatLng.class);
    }
}
