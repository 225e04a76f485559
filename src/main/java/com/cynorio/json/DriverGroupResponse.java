package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * The groups survive Gson parsing and a parcel round trip. After unparceling, driverGroups holds
 * what was written, or an empty array when null was written.
 */
public class DriverGroupResponse implements Parcelable {
    @SerializedName("id")
    private int id;

    @SerializedName("driver_rates")
    public DriverRate driverRate;

    @SerializedName("driver_groups")
    public DriverGroup[] driverGroups;

    protected DriverGroupResponse(Parcel in) {
        id = in.readInt();
        // driverRate may be null here when null was written, so callers must check it.
        driverRate = in.readParcelable(DriverRate.class.getClassLoader());
        // The parceled groups are read back into a typed array.
        Object[] groups = in.readArray(DriverGroup.class.getClassLoader());
        driverGroups = groups == null ? new DriverGroup[0]
                : Arrays.copyOf(groups, groups.length, DriverGroup[].class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeParcelable(driverRate, flags);
        dest.writeArray(driverGroups);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DriverGroupResponse> CREATOR = new Parcelable.Creator<DriverGroupResponse>() {
        @Override
        public DriverGroupResponse createFromParcel(Parcel in) {
            return new DriverGroupResponse(in);
        }

        @Override
        public DriverGroupResponse[] newArray(int size) {
            return new DriverGroupResponse[size];
        }
    };
}
