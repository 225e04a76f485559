/*
 * Sends the driver's full name during registration. It posts the name under "fullname" to the same
 * employment data endpoint used for car details, with the document object id as the extra argument
 * of client.post, and parses the reply into RegistrationUuid.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.cynorio.App;
import com.cynorio.json.RegistrationUuid;

import java.util.Locale;

import org.json.JSONObject;

public class RegistrationAddDriverFullNameRequest extends HttpPostRequest<RegistrationUuid> {

    private final int index;
    String uuid, driverFullName;

    public RegistrationAddDriverFullNameRequest(App app, int index, String driverFullName, String document_object_id) {
        super(app);
        this.index = index;
        uuid = document_object_id;
        this.driverFullName = driverFullName;
    }

    @Override
    public String getUrl() {
        return String.format(Locale.ENGLISH, "%s/api/v1/drivers/employment/data/", getWebServer(index));
    }

    @Override
    public RegistrationUuid request() throws Exception {
        JSONObject json = new JSONObject();
        json.put("fullname", driverFullName);
        String response =  client.post(getUrl(), json, uuid);
        Gson gson = new Gson();
        // Gson turns a null reply into a null result rather than an exception.
        return gson.fromJson(response, RegistrationUuid.class);
    }
}
