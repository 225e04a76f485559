/*
 * Groups the arrays of car colours, models and types, filled by Gson from the annotated keys and
 * carried as a Parcelable. Each array is written with writeArray and read back, in the same order,
 * as a plain Object array that is then copied into an array of the right element type.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class CarInfo implements Parcelable {
    @SerializedName("car_colors") public CarColor[] carColors = new CarColor[0];
    @SerializedName("car_models") public CarModel[] carModels;
    @SerializedName("car_type") public CarType[] carTypes;


    /**
     * The arrays are read in the order they were written and copied into typed arrays.
     */
    protected CarInfo(Parcel in) {
        carColors = toTypedArray(in.readArray(CarInfo.class.getClassLoader()), CarColor[].class);
        carModels = toTypedArray(in.readArray(CarInfo.class.getClassLoader()), CarModel[].class);
        carTypes = toTypedArray(in.readArray(CarInfo.class.getClassLoader()), CarType[].class);
    }

    private static <T> T[] toTypedArray(Object[] values, Class<T[]> type) {
        // Arrays.copyOf with the array class gives, for example, a CarColor[] of the same length;
        // a null input stays null, and an element of another type throws ArrayStoreException.
        return values == null ? null : Arrays.copyOf(values, values.length, type);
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
        dest.writeArray(carColors);
        dest.writeArray(carModels);
        dest.writeArray(carTypes);
    }
}
