/*
 * Fetches one page of the logged-in driver's financial operations, starting at the given offset,
 * from the web server chosen by index. The JSON is parsed into a generic Response with a custom
 * Date adapter, and results are cached for two minutes.
 */
package com.cynorio.http.request;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cynorio.App;
import com.cynorio.json.FinOperation;
import com.cynorio.json.Response;
import com.cynorio.json.adapter.DateTypeAdapter;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;

public class FinOperationsRequest extends HttpRequest<Response<FinOperation>> {
    private final int index;
    private final int offset;

    public FinOperationsRequest(App app, int index) {
        // Offset 0 requests the first page.
        this(app, index, 0);
    }

    public FinOperationsRequest(App app, int index, int offset) {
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
        String login = app.getPreferences().getLogin();
        // Locale.ENGLISH keeps the offset in ASCII digits.
        return String.format(Locale.ENGLISH, "%s/api/v1/drivers/%s/fin_operations/?offset=%d",
                this.getWebServer(this.index), login, this.offset);
    }

    @Override
    public Response<FinOperation> request() throws Exception {
        String result = client.get(this.getUrl());
        if (result == null) {
            return null;
        }

        // The anonymous TypeToken keeps the generic element type FinOperation for Gson.
        Type type = new TypeToken<Response<FinOperation>>() {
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
