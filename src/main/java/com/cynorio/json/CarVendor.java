/*
 * Pairs a car vendor id with its text value from the id and value JSON keys, and carries both
 * through a Parcel as an int followed by a string, read back in that same order.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CarVendor implements Parcelable {
    @SerializedName("id") public int id;
    @SerializedName("value") public String carVendor;

    public CarVendor(Parcel in) {
        id = in.readInt();
        carVendor = in.readString();
    }

    /**
     * Leaves id at 0 and carVendor null until set.
     */
    public CarVendor(){
    }

    public static final Creator<CarVendor> CREATOR = new Creator<CarVendor>() {
        @Override
        public CarVendor createFromParcel(Parcel in) {
            return new CarVendor(in);
        }

        @Override
        public CarVendor[] newArray(int size) {
            return new CarVendor[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(carVendor);
    }
}
