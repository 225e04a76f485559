/*
 * Fetches one page of the current driver's ratings from the server at index, keyed by the login
 * from preferences and an offset. The reply is parsed into Response<Rating>, with DateTypeAdapter
 * handling Date fields. A result is cached for two minutes rather than the base 30 seconds.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cynorio.App;
import com.cynorio.json.Rating;
import com.cynorio.json.Response;
import com.cynorio.json.adapter.DateTypeAdapter;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;

public class RatingRequest extends HttpRequest<Response<Rating>> {

    private final int offset;
    private final int index;

    public RatingRequest(App app, int index) {
        this(app, index,0);
    }

    public RatingRequest(App app, int index, int offset) {
        super(app);
        this.index = index;
        this.offset = offset;
    }

    @Override
    public String getUrl() {
        String login = app.getPreferences().getLogin();
        // The login is placed in the path unchanged; with offset 20 the query part is ?offset=20.
        return String.format(Locale.ENGLISH, "%s/api/v1/drivers/%s/rating/?offset=%d",
                getWebServer(index), login, offset);
    }

    @Override
    public Response<Rating> request() throws Exception {
        String url = getUrl();
        final String response = client.get(url);
        // A null reply returns null rather than throwing, and reaches onResponse as null.
        if (response == null) {
            return null;
        } else {
            Type type = new TypeToken<Response<Rating>>(){}.getType();
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateTypeAdapter())
                    .create();
            return gson.fromJson(response, type);
        }
    }

    private static final int CACHE_TIME = 2 * 60 * 1000; // 2 min

    @Override
    public int getCacheTime() {
        return CACHE_TIME;
    }
}
