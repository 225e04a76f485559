/*
 * Describes one extra with its price, percent and selected flag, tagged as a car or driver extra
 * by extraType, and passes it between Android components as a Parcelable. Unlike the message
 * classes beside it, it has no MessagePack annotations and is built through its full constructor.
 */
package com.cynorio.socket.data;

import android.os.Parcel;
import android.os.Parcelable;

public class GlobalOrderExtra implements Parcelable {
    /**
     * These are the values for extraType; the constructor does not check that the value passed is
     * one of them.
     */
    public static final int CAR_EXTRA = 0;
    public static final int DRIVER_EXTRA = 1;

    public int extraType;

    public int id;

    public String name;

    public float price;

    public float percent;

    public boolean isSelected;

    public GlobalOrderExtra(int extraType, int id, String name, float price, float percent, boolean isSelected) {
        this.extraType = extraType;
        this.id = id;
        this.name = name;
        this.price = price;
        this.percent = percent;
        this.isSelected = isSelected;
    }

    protected GlobalOrderExtra(Parcel in) {
        extraType = in.readInt();
        id = in.readInt();
        name = in.readString();
        price = in.readFloat();
        percent = in.readFloat();
        // The flag travels as one byte: writeToParcel sends 1 for true and 0 for false, and any
        // nonzero byte reads back as true.
        isSelected = in.readByte() != 0x00;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(extraType);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeFloat(price);
        dest.writeFloat(percent);
        dest.writeByte((byte) (isSelected ? 0x01 : 0x00));
    }

    public static final Creator<GlobalOrderExtra> CREATOR = new Creator<GlobalOrderExtra>() {
        @Override
        public GlobalOrderExtra createFromParcel(Parcel in) {
            return new GlobalOrderExtra(in);
        }

        @Override
        public GlobalOrderExtra[] newArray(int size) {
            return new GlobalOrderExtra[size];
        }
    };
}
