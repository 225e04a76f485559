/*
 * Fetches one page of the driver's newsletters from the server at index and parses it into
 * Response<Newsletter>, reading Date fields through DateTypeAdapter. getUrl fills the URL pattern
 * with the host, the driver id from preferences and the offset. Two of the constructors first
 * append read_required and delivered flags to that pattern. Results are kept for two minutes
 * instead of the base 30 seconds.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cynorio.App;
import com.cynorio.json.Newsletter;
import com.cynorio.json.Response;
import com.cynorio.json.adapter.DateTypeAdapter;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;

public class NewslettersRequest extends HttpRequest<Response<Newsletter>> {

    /**
     * Left non-final because one constructor appends query flags to it before getUrl formats it;
     * the appended text has no placeholders, so the three format arguments still line up.
     */
    private String URL = "%s/api/v1/driver_newsletters/?driver_id=%d&offset=%d";

    private final int offset;
    private int index;

    public NewslettersRequest(App app, int index, int offset) {
        super(app);
        this.index = index;
        this.offset = offset;
    }

    public NewslettersRequest(App app, int index) {
        this(app, index,0);
    }

    @Override
    public String getUrl() {
        return String.format(Locale.ENGLISH, URL,
                getWebServer(index),
                app.getPreferences().getDriverId(),
                offset);
    }

    public NewslettersRequest(App app, boolean readRequired, boolean delivered) {
        this(app, 0);
        // With readRequired true this appends "&read_required=true&delivered=false".
        URL += String.format("&read_required=%b&delivered=%b", readRequired, delivered);
    }

    public NewslettersRequest(App app, int index, boolean readRequired) {
        this(app, readRequired, false);
        // Set after chaining, because the flag constructor fixes the index at 0.
        this.index = index;
    }

    @Override
    public Response<Newsletter> request() throws Exception {
        String url = getUrl();
        final String response = client.get(url);
        if (response == null) {
            return null;
        } else {
            Type type = new TypeToken<Response<Newsletter>>(){}.getType();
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
