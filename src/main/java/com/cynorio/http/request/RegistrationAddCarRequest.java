/*
 * Sends a registration's car details. It posts the car type, model and color ids and the car
 * number to the employment data endpoint of the server at index, passing the document object id as
 * the extra argument of client.post. The reply is parsed into RegistrationUuid.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.cynorio.App;
import com.cynorio.json.RegistrationUuid;

import java.util.Locale;

import org.json.JSONObject;

public class RegistrationAddCarRequest extends HttpPostRequest<RegistrationUuid> {

    private final int index;
    String uuid, carNumber;
    int carTypeId, carModelId, carColorId;

    public RegistrationAddCarRequest(App app, int index, int carTypeId, int carModelId, int carColorId, String carNumber, String document_object_id) {
        super(app);
        this.index = index;
        this.carTypeId = carTypeId;
        this.carModelId = carModelId;
        this.carColorId = carColorId;
        this.carNumber = carNumber;
        uuid = document_object_id;
    }

    @Override
    public String getUrl() {
        return String.format(Locale.ENGLISH, "%s/api/v1/drivers/employment/data/",getWebServer(index));
    }

    @Override
    public RegistrationUuid request() throws Exception {
        JSONObject json = new JSONObject();
        json.put("car_type_id", carTypeId);
        json.put("car_model_id", carModelId);
        json.put("color_id", carColorId);
        json.put("car_number", carNumber);
        String response =  client.post(getUrl(), json, uuid);
        Gson gson = new Gson();
        // A null reply gives a null result, since Gson returns null for a null string.
        return gson.fromJson(response, RegistrationUuid.class);
    }
}
