package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Array;

/**
 * Lists of car colours, models and types offered during registration.
 */
public class CarInfo implements Parcelable {
    /**
     * Colours default to an empty array when the JSON omits them.
     */
    @SerializedName("car_colors") public CarColor[] carColors = new CarColor[0];
    @SerializedName("car_models") public CarModel[] carModels;
    @SerializedName("car_type") public CarType[] carTypes;


    /**
     * The arrays are read and discarded, so unparcelled colours keep the empty default and models
     * and types become empty arrays.
     */
    protected CarInfo(Parcel in) {
        in.readArray(Array.class.getClassLoader());
        carModels = new CarModel[0];
        in.readArray(Array.class.getClassLoader());
        carTypes = new CarType[0];
        in.readArray(Array.class.getClassLoader());
    }

    public static final Creator<CarInfo> CREATOR = new Creator<CarInfo>() {
        @Override
        public CarInfo createFromParcel(Parcel in) {
            return new CarInfo(in);
        }

        @Override
        public CarInfo[] newArray(int size) {
            return new CarInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Three arrays are written in order, and the constructor consumes each one in turn.
        dest.writeArray(carColors);
        dest.writeArray(carModels);
        dest.writeArray(carTypes);
    }
}
