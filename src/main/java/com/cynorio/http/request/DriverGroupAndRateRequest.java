/*
 * Builds the URL for a company's employment settings (info=employment), with
 * DriverGroupResponse.class as the result type.
 */
package com.cynorio.http.request;

import com.cynorio.App;
import com.cynorio.json.DriverGroupResponse;

import java.util.Locale;

/**
 * Info about driver's group and rate
 */
public class DriverGroupAndRateRequest extends HttpRequest<DriverGroupResponse> {
    private final int index;
    private final int companyId;

    public DriverGroupAndRateRequest(App app, int index, int companyId) {
        super(app, DriverGroupResponse.class);
        this.index = index;
        this.companyId = companyId;
    }

    @Override
    public String getUrl() {
        // Explicit positions bind %1$s to the server base and %2$d to the company id.
        return String.format(Locale.US, "%1$s/api/v1/drivers/employment/settings" +
                        "?company_id=%2$d&info=employment",
                this.getWebServer(this.index), this.companyId);
    }
}
