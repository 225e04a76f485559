/*
 * Bridges JavaScript in a WebView to the app. The methods marked JavascriptInterface let page
 * scripts show toasts, close a standalone web app screen, play order sounds and read the last
 * known location. The context's application must be App, because the constructor casts to it.
 */
package com.cynorio;

import android.content.Context;
import android.location.Location;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonObject;
import com.cynorio.ui.activity.WebAppActivity;
import com.cynorio.utils.Utils;

public class WebAppInterface {

    private final App app;
    Context context;

    public WebAppInterface(Context c) {
        this.context = c;
        app = (App) context.getApplicationContext();
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Utils.makeToast(this.context, toast);
    }

    @JavascriptInterface
    public void finishActivity(){
        // Closes only a web app in its own screen; a screen that shows one on a tab stays open.
        if(this.context instanceof WebAppActivity){
            ((WebAppActivity) this.context).finish();
        }
    }

    @JavascriptInterface
    public void playPersonalOrderSound(){
        app.getSoundManager().playPersonalOrderSound();
    }

    @JavascriptInterface
    public void playBroadcastSound(){
        app.getSoundManager().playBroadcastSound();
    }

    @JavascriptInterface
    public String getLocation(){
        // Returns null to JavaScript when no location fix has been recorded yet.
        Location lastLocation = app.getLocationManager().getLastLocation();
        if(lastLocation == null){
            return null;
        }

        JsonObject json = new JsonObject();
        json.addProperty("lat", lastLocation.getLatitude());
        json.addProperty("lng", lastLocation.getLongitude());
        json.addProperty("speed", lastLocation.getSpeed());
        json.addProperty("bearing", lastLocation.getBearing());

        // The result is serialised as a JSON string, for example
        // {"lat":55.1,"lng":37.2,"speed":0.0,"bearing":0.0}, because the bridge passes strings
        // rather than objects.
        return json.toString();
    }
}
