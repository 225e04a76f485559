/*
 * Builds the URL for a company's car settings on the web server chosen by index, with
 * CarInfo.class given to the base class as the result type.
 */
package com.cynorio.http.request;

import com.cynorio.App;
import com.cynorio.json.CarInfo;

import java.util.Locale;

/**
 * Get info about driver's car
 */
public class CarInfoFromCompanyRequest extends HttpRequest<CarInfo> {
    private final int index;
    private final int companyId;

    public CarInfoFromCompanyRequest(App app, int index, int companyId) {
        super(app, CarInfo.class);
        this.index = index;
        this.companyId = companyId;
    }

    @Override
    public String getUrl() {
        // %2$d explicitly takes the second argument, so company 7 yields
        // "...?company_id=7&info=car".
        return String.format(Locale.ENGLISH, "%s/api/v1/drivers/employment/settings?company_id=%2$d&info=car",
                this.getWebServer(this.index), this.companyId);
    }
}
