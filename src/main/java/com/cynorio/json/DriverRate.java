/*
 * Carries a rate's id and name from JSON and across an Android Parcel, exposing them only through
 * getters because both fields are private.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DriverRate implements Parcelable {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String rateName;

    /*
    * Parcelable methods
    * */

    protected DriverRate(Parcel in) {
        // This protected Parcel constructor is the only constructor; it reads id then name,
        // matching writeToParcel.
        id = in.readInt();
        rateName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(rateName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DriverRate> CREATOR = new Parcelable.Creator<DriverRate>() {
        @Override
        public DriverRate createFromParcel(Parcel in) {
            return new DriverRate(in);
        }

        @Override
        public DriverRate[] newArray(int size) {
            return new DriverRate[size];
        }
    };

    /*
    * Getters
    * */

    public int getId() {
        return id;
    }

    public String getRateName() {
        return rateName;
    }
}
