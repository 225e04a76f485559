/*
 * Carries a driver's status, id, name and car in two forms: as a MessagePack message, where @Index
 * fixes each field's position and the two strings may be absent, and as an Android Parcelable, so
 * one object can be decoded from a message and then passed between components.
 */
package com.cynorio.socket.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class DriverInDangerData implements Parcelable {
    @Index(0)
    public int status;

    @Index(1)
    public int driverId;

    @Index(2)
    @Optional
    public String driverName;

    @Index(3)
    @Optional
    public String driverCar;

    /**
     * Reads the fields in exactly the order writeToParcel writes them (two ints, then two
     * strings); changing one side alone would shift every later value.
     */
    public DriverInDangerData(Parcel in) {
        status = in.readInt();
        driverId = in.readInt();
        driverName = in.readString();
        driverCar = in.readString();
    }

    public DriverInDangerData() {
    }

    public static final Creator<DriverInDangerData> CREATOR = new Creator<DriverInDangerData>() {
        @Override
        public DriverInDangerData createFromParcel(Parcel in) {
            return new DriverInDangerData(in);
        }

        @Override
        public DriverInDangerData[] newArray(int size) {
            return new DriverInDangerData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeInt(driverId);
        dest.writeString(driverName);
        dest.writeString(driverCar);
    }
}
