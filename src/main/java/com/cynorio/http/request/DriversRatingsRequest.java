/*
 * Fetches one page of the logged-in driver's company ratings, starting at the given offset, from
 * the web server chosen by index. The JSON is parsed into a generic Response with a custom Date
 * adapter, and results are cached for two minutes.
 */
package com.cynorio.http.request;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cynorio.App;
import com.cynorio.json.DriverRating;
import com.cynorio.json.Response;
import com.cynorio.json.adapter.DateTypeAdapter;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;

/**
 * Batch request for driver's ratings
 */
public class DriversRatingsRequest extends HttpRequest<Response<DriverRating>> {

    private final int index;
    private final int offset;

    public DriversRatingsRequest(App app) {
        // Uses server index 0 and the first page.
        this(app, 0, 0);
    }

    public DriversRatingsRequest(App app, int index, int offset) {
        super(app);
        this.index = index;
        this.offset = offset;
    }

    @Override
    public int getCacheTime() {
        return CACHE_TIME;
    }

    @Override
    public String getUrl() {
        // Locale.ENGLISH keeps the offset in ASCII digits; format=json is sent as a query
        // parameter.
        return String.format(Locale.ENGLISH, "%s/api/v1/drivers/%s/company_rating/?offset=%d&format=json",
                this.getWebServer(this.index), app.getPreferences().getLogin(), this.offset);
    }

    @Override
    public Response<DriverRating> request() throws Exception {
        String result = client.get(this.getUrl());
        if (result == null) {
            return null;
        }

        // The anonymous TypeToken keeps the generic element type DriverRating for Gson.
        Type type = new TypeToken<Response<DriverRating>>() {
        }.getType();
        return new GsonBuilder()
                             .registerTypeAdapter(Date.class, new DateTypeAdapter())
                             .create()
                             .fromJson(result, type);
    }

    /**
     * 120000 ms, i.e. two minutes.
     */
    private static final int CACHE_TIME = 120000;
}
