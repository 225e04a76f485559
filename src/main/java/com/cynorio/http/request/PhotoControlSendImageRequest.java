/*
 * Uploads one photo-control image. It posts the base64 image and its image id to the server at
 * index, passing uuid as the extra argument of client.post, and parses the reply into
 * PhotoControlImageResult.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.cynorio.App;
import com.cynorio.json.PhotoControlImageResult;

import java.util.Locale;

import org.json.JSONObject;

public class PhotoControlSendImageRequest extends HttpPostRequest<PhotoControlImageResult> {

    private final int index;
    String uuid, base64Image;
    int imageId;

    public PhotoControlSendImageRequest(App app, int index, int imageId, String uuid, String image) {
        super(app);
        this.index = index;
        this.imageId = imageId;
        this.uuid = uuid;
        base64Image =  image;
    }

    @Override
    public String getUrl() {
        return String.format(Locale.ENGLISH, "%s/api/v1/drivers/photocontrol/add_photo/",getWebServer(index));
    }

    @Override
    public PhotoControlImageResult request() throws Exception {
        JSONObject json = new JSONObject();
        json.put("image", base64Image);
        json.put("photo_control_image_id", imageId);
        String response =  client.post(getUrl(), json, uuid);
        Gson gson = new Gson();
        // Gson returns null for a null reply string, so a null reply reaches onResponse as null.
        return gson.fromJson(response, PhotoControlImageResult.class);
    }
}
