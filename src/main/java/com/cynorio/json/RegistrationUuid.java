/*
 * Holds one uuid string that Gson fills from the JSON "uuid" key and that can be written to and
 * rebuilt from an Android Parcel, where it is the only value carried.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RegistrationUuid implements Parcelable {

    @SerializedName("uuid")
    public String uuid;

    /**
     * Reads the single string that writeToParcel wrote; a null uuid comes back as null.
     */
    public RegistrationUuid(Parcel in) {
        uuid = in.readString();
    }

    public static final Creator<RegistrationUuid> CREATOR = new Creator<RegistrationUuid>() {
        @Override
        public RegistrationUuid createFromParcel(Parcel in) {
            return new RegistrationUuid(in);
        }

        @Override
        public RegistrationUuid[] newArray(int size) {
            return new RegistrationUuid[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
    }

    public String getUuid() {
        return uuid;
    }
}
