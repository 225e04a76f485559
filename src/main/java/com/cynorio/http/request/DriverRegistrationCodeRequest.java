/*
 * Posts the company id and phone number as JSON to the employment data endpoint and parses the
 * reply into a RegistrationUuid.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.cynorio.App;
import com.cynorio.json.RegistrationUuid;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Send phone to server, returns the registration UUID
 */
public class DriverRegistrationCodeRequest extends HttpPostRequest<RegistrationUuid> {
    /**
     * Package-private and mutable, unlike the other fields.
     */
    String phone;
    private final int index;
    private final int companyId;

    public DriverRegistrationCodeRequest(App app, String phone, int index, int companyId) {
        super(app);
        this.phone = phone;
        this.index = index;
        this.companyId = companyId;
    }

    @Override
    public String getUrl() {
        return String.format(Locale.ENGLISH, "%s/api/v1/drivers/employment/data/", this.getWebServer(this.index));
    }

    @Override
    public RegistrationUuid request() throws Exception {
        JSONObject json = new JSONObject();

        json.put("company_id", this.companyId);
        json.put("phone", this.phone);

        // Uses the post overload without a uuid header, whose body is sent with the library's
        // default charset.
        String response = client.post(this.getUrl(), json);

        Gson gson = new Gson();

        // Gson returns null for a null string, so a response without a body gives a null result.
        RegistrationUuid registrationUuid = gson.fromJson(response, RegistrationUuid.class);

        return registrationUuid;
    }
}
