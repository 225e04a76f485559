/*
 * Fetches one page of the logged-in driver's store archive with a GET to the web server picked by
 * index, and parses it with Gson into a Response of StoreItem, with DateTypeAdapter handling Date
 * fields. The two-argument constructor starts at offset 0.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cynorio.App;
import com.cynorio.json.Response;
import com.cynorio.json.StoreItem;
import com.cynorio.json.adapter.DateTypeAdapter;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;

public class StoreArchiveRequest extends HttpRequest<Response<StoreItem>> {
    private static final int CACHE_TIME = 2 * 1000;
    private final int index, offset;


    public StoreArchiveRequest(App app, int index) {
        this(app, index, 0);
    }

    public StoreArchiveRequest(App app, int index, int offset) {
        super(app);
        this.index = index;

        this.offset = offset;
    }

    @Override
    public String getUrl() {
        // The login from preferences becomes a path segment and offset a query parameter; a null
        // login would be formatted as the text null.
        final String login = app.getPreferences().getLogin();
        return String.format(Locale.ENGLISH,"%s/api/v1/drivers/%s/store/archive/?offset=%s&format=json",
                getWebServer(index),
                login,
                offset);
    }

    @Override
    public Response<StoreItem> request() throws Exception {
        final String result = client.get(getUrl());
        if (result == null) {
            return null;
        }
        // The anonymous TypeToken subclass keeps the StoreItem type argument, which a plain
        // Response class literal would lose to erasure.
        final Type type = new TypeToken<Response<StoreItem>>() {}.getType();
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .create();

        return gson.fromJson(result, type);
    }

    @Override
    public int getCacheTime() {
        return CACHE_TIME;
    }
}
