/*
 * Wraps a single CarInfo found under the car_info key and carries it as a Parcelable by nesting it
 * with writeParcelable and readParcelable.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CarInfoAndEmpSettings implements Parcelable {
    @SerializedName("car_info") public CarInfo carInfo;


    protected CarInfoAndEmpSettings(Parcel in) {
        // The class loader taken from CarInfo is used to find the nested CarInfo class on read,
        // and a null carInfo written by writeParcelable comes back as null.
        carInfo = in.readParcelable(CarInfo.class.getClassLoader());
    }

    public static final Creator<CarInfoAndEmpSettings> CREATOR = new Creator<CarInfoAndEmpSettings>() {
        @Override
        public CarInfoAndEmpSettings createFromParcel(Parcel in) {
            return new CarInfoAndEmpSettings(in);
        }

        @Override
        public CarInfoAndEmpSettings[] newArray(int size) {
            return new CarInfoAndEmpSettings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(carInfo, flags);
    }
}
