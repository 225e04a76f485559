/*
 * Fetches one page of store items for the logged-in driver with a GET to the web server picked by
 * index, the page chosen by offset, and parses it with Gson into a Response of StoreItem, with
 * DateTypeAdapter handling Date fields. It follows the same steps as StoreArchiveRequest but uses
 * the items path and has no constructor that defaults the offset.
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

public class StoreItemsRequest  extends HttpRequest<Response<StoreItem>> {
    private static final int CACHE_TIME = 2 * 1000;
    private final int index, offset;


    public StoreItemsRequest(App app, int index, int offset) {
        super(app);
        this.index = index;
        this.offset = offset;
    }

    @Override
    public String getUrl() {
        final String login = app.getPreferences().getLogin();
        return String.format(Locale.ENGLISH,"%s/api/v1/drivers/%s/store/items/?offset=%s&format=json",
                getWebServer(index),
                login,
                offset);
    }

    @Override
    public Response<StoreItem> request() throws Exception {
        // A null body from the client returns null before any parsing, so callers must handle a
        // null result as well as thrown exceptions.
        final String result = client.get(getUrl());
        if (result == null) {
            return null;
        }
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
