/*
 * Requests companies either near a location or within a city, with CompaniesBatch.class as the
 * result type. Which constructor is used decides which field is filled. getUrl queries by
 * coordinates when a location is set, and by city id otherwise.
 */
package com.cynorio.http.request;

import android.location.Location;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.json.CompaniesBatch;

import java.util.Locale;

/**
 * Batch request for companies
 */
public class CompaniesRequest extends HttpRequest<CompaniesBatch> {
    private final String[] urlPool;
    /**
     * Stays 0 when the location constructor is used.
     */
    private long cityId;
    private Location location;
    private final int index;

    public CompaniesRequest(App app, long cityId, int index) {
        super(app, CompaniesBatch.class);
        this.urlPool = app.getResources().getStringArray(R.array.url_pool_for_cities_and_companies);
        this.cityId = cityId;
        this.index = index;
    }

    public CompaniesRequest(App app, Location location, int index) {
        super(app, CompaniesBatch.class);
        this.urlPool = app.getResources().getStringArray(R.array.url_pool_for_cities_and_companies);
        this.location = location;
        this.index = index;
    }

    @Override
    public String getUrl() {
        // A location takes priority; only the city constructor leaves it null.
        if (location != null) {
            // Locale.US forces a decimal point, and %f prints six decimals, e.g. 55.75 becomes
            // "lat=55.750000".
            return String.format(Locale.US, "%s/company/?lat=%f&lng=%f",
                    this.urlPool[this.index],
                    this.location.getLatitude(),
                    this.location.getLongitude());
        } else {
            return String.format(Locale.US, "%s/company/?city=%d",
                    this.urlPool[this.index],
                    this.cityId);
        }
    }
}
