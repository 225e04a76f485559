/*
 * Pairs a car colour id with its text value, filled by Gson from the id and value keys, and
 * carries both as a Parcelable, with the Parcel constructor reading the int then the string in the
 * same order writeToParcel writes them.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CarColor implements Parcelable {
    @SerializedName("id") public int id;
    @SerializedName("value") public String carColor;

    public CarColor(Parcel in) {
        id = in.readInt();
        carColor = in.readString();
    }

    /**
     * Lets code build an empty instance, with id 0 and a null colour value.
     */
    public CarColor(){
    }

    public static final Creator<CarColor> CREATOR = new Creator<CarColor>() {
        @Override
        public CarColor createFromParcel(Parcel in) {
            return new CarColor(in);
        }

        @Override
        public CarColor[] newArray(int size) {
            return new CarColor[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(carColor);
    }
    public int getId() {
        return id;

    }
}
