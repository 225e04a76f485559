/*
 * Posts a company id and a referrer's phone as JSON to the employment referrer endpoint of the web
 * server picked by index, with the uuid passed beside the body, and parses the reply with Gson
 * into a RegistrationReferrerResponse.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.cynorio.App;
import com.cynorio.json.RegistrationReferrerResponse;

import java.util.Locale;

import org.json.JSONObject;

public class RegistrationReferralRequest extends HttpPostRequest<RegistrationReferrerResponse> {

    private final String refererPhone;
    private final int index, companyId;
    private final String uuid;

    public RegistrationReferralRequest(App app, int index, String uuid, int companyId, String refererPhone) {
        super(app);
        this.index = index;
        this.uuid = uuid;
        this.companyId = companyId;
        this.refererPhone = refererPhone;
    }

    @Override
    public String getUrl() {
        return String.format(Locale.ENGLISH, "%s/api/v1/drivers/employment/refferer/", getWebServer(index));
    }

    @Override
    public RegistrationReferrerResponse request() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("company_id", companyId);
        jsonObject.put("phone", refererPhone);

        String response = client.post(getUrl(), jsonObject, uuid);
        Gson gson = new Gson();
        // Gson throws on malformed JSON and request() lets that propagate through its throws
        // clause, while a null response string makes fromJson return null.
        return gson.fromJson(response, RegistrationReferrerResponse.class);
    }
}
