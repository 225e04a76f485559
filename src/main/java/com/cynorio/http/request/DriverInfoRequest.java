/*
 * Builds the driver-info URL for the logged-in driver on the web server chosen by index, with
 * DriverInfo.class as the result type.
 */
package com.cynorio.http.request;

import com.cynorio.App;
import com.cynorio.json.DriverInfo;

/**
 * Batch request for driver info
 */
public class DriverInfoRequest extends HttpRequest<DriverInfo> {
    private final int index;

    public DriverInfoRequest(App app, int index) {
        super(app, DriverInfo.class);
        this.index = index;
    }

    @Override
    public String getUrl() {
        String login = app.getPreferences().getLogin();
        // The login is inserted as-is, without URL encoding.
        return String.format("%s/api/v1/drivers/%s/info/", this.getWebServer(this.index), login);
    }
}
