/*
 * Wraps one message string that Gson maps from the JSON "message" key. It can be written to an
 * Android Parcel and rebuilt from it, and toString shows the message inside quotes.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class StoreItemBuy implements Parcelable {

    @SerializedName("message")
    public String message;

    /**
     * Creates an instance whose message stays null until it is assigned.
     */
    public StoreItemBuy() {}

    /**
     * Reads back the one string written by writeToParcel.
     */
    protected StoreItemBuy(Parcel in) {
        message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoreItemBuy> CREATOR = new Creator<StoreItemBuy>() {
        @Override
        public StoreItemBuy createFromParcel(Parcel in) {
            return new StoreItemBuy(in);
        }

        @Override
        public StoreItemBuy[] newArray(int size) {
            return new StoreItemBuy[size];
        }
    };

    @Override
    public String toString() {
        return "StoreItemBuy{" +
                "message='" + message + '\'' +
                '}';
    }
}
