/*
 * Holds one group's numeric id and name as read from JSON, and carries both across an Android
 * Parcel so instances can be passed between components; both values are private and read only
 * through the getters.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DriverGroup implements Parcelable {
    @SerializedName("id")
    private int driverGroupId;

    @SerializedName("name")
    private String driverGroupName;

    /**
     * Reads the fields in the exact order writeToParcel writes them, id before name; changing the
     * order on one side only would misread the parcel.
     */
    protected DriverGroup(Parcel in) {
        driverGroupId = in.readInt();
        driverGroupName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(driverGroupId);
        dest.writeString(driverGroupName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DriverGroup> CREATOR = new Parcelable.Creator<DriverGroup>() {
        @Override
        public DriverGroup createFromParcel(Parcel in) {
            return new DriverGroup(in);
        }

        @Override
        public DriverGroup[] newArray(int size) {
            return new DriverGroup[size];
        }
    };

    /*
    * Getters
    * */

    public int getDriverGroupId() {
        return driverGroupId;
    }

    public String getDriverGroupName() {
        return driverGroupName;
    }
}
