/*
 * Gson fills the fields from the "id" and "value" JSON keys, and the Parcelable methods let a
 * parsed model pass between Android components; writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Car model option with an id and display name from JSON.
 */
public class CarModel implements Parcelable {
    @SerializedName("id") public int id;
    @SerializedName("value") public String carModelName;

    public CarModel(Parcel in) {
        // Reads in the order writeToParcel writes, id first and then the name; swapping either
        // side misreads the data.
        id = in.readInt();
        carModelName = in.readString();
    }

    public CarModel() {
    }

    public static final Creator<CarModel> CREATOR = new Creator<CarModel>() {
        @Override
        public CarModel createFromParcel(Parcel in) {
            return new CarModel(in);
        }

        @Override
        public CarModel[] newArray(int size) {
            return new CarModel[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getCarModelName() {
        return carModelName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(carModelName);
    }
}
