/*
 * Fetches one page of the logged-in driver's archived orders, starting at the given offset, from
 * the web server chosen by index. The JSON is parsed into a generic Response with a custom Date
 * adapter, and results are cached for two minutes.
 */
package com.cynorio.http.request;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cynorio.App;
import com.cynorio.json.ArchiveOrder;
import com.cynorio.json.Response;
import com.cynorio.json.adapter.DateTypeAdapter;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;

/**
 * Batch request for driver archived orders
 */
public class ArchiveRequest extends HttpRequest<Response<ArchiveOrder>> {

    private final int index;
    private final int offset;

    public ArchiveRequest(App app, int index) {
        // Offset 0 requests the first page.
        this(app, index, 0);
    }

    public ArchiveRequest(App app, int index, int offset) {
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
        // Locale.ENGLISH keeps the offset in ASCII digits, e.g. offset 20 gives "?offset=20".
        return String.format(Locale.ENGLISH, "%s/api/v1/drivers/%s/archive/?offset=%d",
                this.getWebServer(this.index), login, this.offset);
    }

    @Override
    public Response<ArchiveOrder> request() throws Exception {
        String result = client.get(this.getUrl());
        // A missing body returns null without calling Gson.
        if (result == null) {
            return null;
        }

        // The anonymous TypeToken subclass captures the full generic type, so Gson builds
        // ArchiveOrder elements instead of maps.
        Type type = new TypeToken<Response<ArchiveOrder>>() {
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
