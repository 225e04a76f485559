/*
 * Requests the city list from one entry of a resource URL pool that CompaniesRequest also uses,
 * with City[].class as the result type.
 */
package com.cynorio.http.request;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.json.City;

/**
 * Batch request for cities
 */
public class CitiesRequest extends HttpRequest<City[]> {
    private final String[] urlPool;
    private final int index;

    public CitiesRequest(App app, int index) {
        super(app, City[].class);

        this.urlPool = app.getResources().getStringArray(R.array.url_pool_for_cities_and_companies);
        this.index = index;
    }

    @Override
    public String getUrl() {
        // "/city/" is appended to the chosen base URL; there is no numeric value, so no locale is
        // needed.
        return String.format("%s/city/", this.urlPool[this.index]);
    }
}
