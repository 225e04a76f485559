package com.cynorio.json;

import com.google.gson.annotations.SerializedName;

/**
 * Companies of one city; when the companies are looked up by location, city is the city found.
 */
public class CompaniesBatch {
    @SerializedName("city") public City city;
    /**
     * Gson leaves this null when the reply has no companies key.
     */
    @SerializedName("companies") public Company[] companies;
}
