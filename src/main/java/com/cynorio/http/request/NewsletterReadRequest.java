/*
 * Marks a newsletter for the current driver by posting the driver id from preferences and the
 * newsletter id to the delivery endpoint of the server at index, and returns the raw reply string
 * without parsing.
 */
package com.cynorio.http.request;

import com.cynorio.App;

import java.util.Locale;

import org.json.JSONObject;

public class NewsletterReadRequest extends HttpRequest<String> {

    private final int newsletterId;
    private final int index;

    public NewsletterReadRequest(App app, int index, int newsletterId) {
        super(app);
        this.index = index;
        this.newsletterId = newsletterId;
    }

    @Override
    public String getUrl() {
        return String.format(Locale.ENGLISH, "%s/api/v1/driver_newsletters_delivers/", getWebServer(index));
    }

    /**
     * Replaces the base GET entirely, so no result class is needed for this request.
     */
    @Override
    public String request() throws Exception {
        JSONObject json = new JSONObject();
        json.put("driver_id", app.getPreferences().getDriverId());
        json.put("newsletter_id", newsletterId);

        return client.post(getUrl(), json);
    }
}
