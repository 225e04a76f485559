/*
 * Posts a driver's licence value as JSON to the employment data endpoint of the web server picked
 * by index, with the uuid passed beside the body, and parses the reply with Gson into a
 * RegistrationUuid.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.cynorio.App;
import com.cynorio.json.RegistrationUuid;

import java.util.Locale;

import org.json.JSONObject;

public class RegistrationAddDriverLicenceRequest extends HttpPostRequest<RegistrationUuid> {

    private final int index;
    String uuid, driverLicence;

    public RegistrationAddDriverLicenceRequest(App app, int index, String uuid, String driverLicence) {
        super(app);
        this.index = index;
        this.uuid = uuid;
        this.driverLicence = driverLicence;
    }

    @Override
    public String getUrl() {
        return String.format(Locale.ENGLISH, "%s/api/v1/drivers/employment/data/", getWebServer(index));
    }

    @Override
    public RegistrationUuid request() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("driver_licence", driverLicence);

        // The uuid goes to client.post as its own argument, not inside the JSON body, which
        // carries only the driver_licence key.
        String response = client.post(getUrl(), jsonObject, uuid);
        Gson gson = new Gson();
        return gson.fromJson(response, RegistrationUuid.class);
    }
}
