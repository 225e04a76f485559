package com.cynorio.json;

import com.google.gson.annotations.SerializedName;

/**
 * Taxi company the driver works for; its id selects the config URL.
 */
public class Company {
    /**
     * Gson leaves the id at 0 when the key is missing.
     */
    @SerializedName("id") public int id;
    @SerializedName("name") public String name;
}
