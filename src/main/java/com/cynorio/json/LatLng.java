/*
 * Gson fills lat and lng from the JSON keys of the same names.
 */
package com.cynorio.json;

import com.google.gson.annotations.SerializedName;

/**
 * Position of one driver.
 */
public class LatLng {
    @SerializedName("lat") public double lat;
    @SerializedName("lng") public double lng;
}
