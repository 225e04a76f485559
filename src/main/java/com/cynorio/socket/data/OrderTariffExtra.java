/*
 * Carries an extra's id, name, fixed price and percent, both as a MessagePack message with all
 * fields required, as used in ExtrasList, and as a Parcelable for passing between Android
 * components.
 */
package com.cynorio.socket.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class OrderTariffExtra implements Parcelable {
    @Index(0)
    public int id;

    @Index(1)
    public String name;

    @Index(2)
    public float price;

    @Index(3)
    public float percent;

    /**
     * Reads an int, a string, then two floats, matching writeToParcel's order; price and percent
     * are both floats, so swapping them on one side would not fail but would silently exchange
     * their values.
     */
    protected OrderTariffExtra(Parcel in) {
        id = in.readInt();
        name = in.readString();
        price = in.readFloat();
        percent = in.readFloat();
    }

    public OrderTariffExtra() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeFloat(price);
        dest.writeFloat(percent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrderTariffExtra> CREATOR = new Creator<OrderTariffExtra>() {
        @Override
        public OrderTariffExtra createFromParcel(Parcel in) {
            return new OrderTariffExtra(in);
        }

        @Override
        public OrderTariffExtra[] newArray(int size) {
            return new OrderTariffExtra[size];
        }
    };
}
