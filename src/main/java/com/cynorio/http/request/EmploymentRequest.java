/*
 * Builds the employment settings URL on the web server chosen by index, with
 * EmploymentSettings.class as the result type.
 */
package com.cynorio.http.request;

import com.cynorio.App;
import com.cynorio.json.EmploymentSettings;

import java.util.Locale;

/**
 * Request for employment settings
 */
public class EmploymentRequest extends HttpRequest<EmploymentSettings> {
    private final int index;

    public EmploymentRequest(App app, int index) {
        super(app, EmploymentSettings.class);
        this.index = index;
    }

    @Override
    public String getUrl() {
        return String.format(Locale.ENGLISH, "%s/api/v1/drivers/employment/settings/",
                this.getWebServer(this.index));
    }
}
