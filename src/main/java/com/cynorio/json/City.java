package com.cynorio.json;

import com.google.gson.annotations.SerializedName;

/**
 * City offered on the launch screen. Two cities are equal when their ids are, so a city found from
 * the location matches the same city in the list.
 */
public class City {
    @SerializedName("id") public int id;
    @SerializedName("name") public String name;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        City city = (City) o;
        return id == city.id;
    }

    /**
     * Hashes the id alone, matching equals, so a city works as a HashMap or HashSet key whatever
     * its name.
     */
    @Override
    public int hashCode() {
        return id;
    }
}
