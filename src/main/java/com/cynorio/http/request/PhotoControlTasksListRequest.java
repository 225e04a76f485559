/*
 * Fetches the photo-control task list from the settings endpoint of the server at index, passing
 * the driver's uuid to client.get, and parses the JSON array into an ArrayList of
 * PhotoControlTask.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cynorio.App;
import com.cynorio.json.PhotoControlTask;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

public class PhotoControlTasksListRequest extends HttpRequest<ArrayList<PhotoControlTask>> {

    private final int index;
    private final String driverUuid;

    public PhotoControlTasksListRequest(App app, int index, String driverUuid) {
        super(app);
        this.index = index;
        this.driverUuid = driverUuid;
    }

    @Override
    public String getUrl() {
        return String.format(Locale.ENGLISH, "%s/api/v1/drivers/photocontrol/settings/", getWebServer(index));
    }


    @Override
    public ArrayList<PhotoControlTask> request() throws Exception {
        String url = getUrl();
        final String response = client.get(url, driverUuid);
        if (response == null) {
            return null;
        } else {
            // The anonymous TypeToken keeps the element type at runtime; with a plain ArrayList
            // class, Gson would fill the list with generic maps instead of PhotoControlTask
            // objects.
            Type type = new TypeToken<ArrayList<PhotoControlTask>>(){}.getType();
            Gson gson = new Gson();
            return gson.fromJson(response, type);
        }
    }
}
