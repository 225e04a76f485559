/*
 * Pairs a car type id with its text value, filled by Gson from the id and value keys, and carries
 * both as a Parcelable; the Parcel constructor reads the int then the string, matching the order
 * writeToParcel writes them.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CarType implements Parcelable {
    @SerializedName("id") public int id;
    @SerializedName("value") public String carType;

    public CarType(Parcel in) {
        id = in.readInt();
        carType = in.readString();
    }

    /**
     * Builds an empty instance with id 0 and a null type value.
     */
    public CarType(){
    }

    public static final Creator<CarType> CREATOR = new Creator<CarType>() {
        @Override
        public CarType createFromParcel(Parcel in) {
            return new CarType(in);
        }

        @Override
        public CarType[] newArray(int size) {
            return new CarType[size];
        }
    };
    public int getId() {
        return id;
    }

    public String getCarType() {
        return carType;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(carType);
    }
}
