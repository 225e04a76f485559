/*
 * Posts the company, rate and group ids as JSON to the employment complete endpoint of the web
 * server picked by index, with the uuid passed beside the body, and parses the reply with Gson
 * into a NewCallSignResponse.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.cynorio.App;
import com.cynorio.json.NewCallSignResponse;

import java.util.Locale;

import org.json.JSONObject;

public class RegistrationCompleteRequest extends HttpPostRequest<NewCallSignResponse> {

    private final int driverGroupId;
    private final int index, companyId, driverRateId;
    private final String uuid;

    /**
     * The selectedCarClass argument is stored as the rate id and selectedTeam as the group id, so
     * callers must pass car class before team.
     */
    public RegistrationCompleteRequest(App app, int index, String uuid, int companyId, int selectedCarClass, int selectedTeam) {
        super(app);
        this.index = index;
        this.uuid = uuid;
        this.companyId = companyId;
        this.driverRateId = selectedCarClass;
        this.driverGroupId = selectedTeam;
    }

    @Override
    public String getUrl() {
        return String.format(Locale.ENGLISH, "%s/api/v1/drivers/employment/complete/", getWebServer(index));
    }

    @Override
    public NewCallSignResponse request() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("company_id", companyId);
        jsonObject.put("rate_id", driverRateId);
        jsonObject.put("group_id", driverGroupId);

        String response = client.post(getUrl(), jsonObject, uuid);
        Gson gson = new Gson();
        return gson.fromJson(response, NewCallSignResponse.class);
    }
}
