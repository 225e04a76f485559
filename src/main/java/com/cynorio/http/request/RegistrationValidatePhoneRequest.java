/*
 * Posts a secret code as JSON to the same employment data endpoint that
 * RegistrationAddDriverLicenceRequest uses, with the uuid passed beside the body, and parses the
 * reply with Gson into a ValidatePhoneResponse.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.cynorio.App;
import com.cynorio.json.ValidatePhoneResponse;

import java.util.Locale;

import org.json.JSONObject;

public class RegistrationValidatePhoneRequest extends HttpPostRequest<ValidatePhoneResponse> {

    private final int index;
    String uuid, secretCode;

    public RegistrationValidatePhoneRequest(App app, int index, String uuid, String secretCode) {
        super(app);
        this.index = index;
        this.uuid = uuid;
        this.secretCode = secretCode;
    }

    @Override
    public String getUrl() {
        return String.format(Locale.ENGLISH, "%s/api/v1/drivers/employment/data/", getWebServer(index));
    }

    @Override
    public ValidatePhoneResponse request() throws Exception {
        JSONObject jsonObject = new JSONObject();
        // The body's single key is secret_code, whereas the driver licence request sends
        // driver_licence to the same URL.
        jsonObject.put("secret_code", secretCode);

        String response = client.post(getUrl(), jsonObject, uuid);
        Gson gson = new Gson();
        return gson.fromJson(response, ValidatePhoneResponse.class);
    }
}
