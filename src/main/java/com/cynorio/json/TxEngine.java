/*
 * Holds a port and host pair that Gson reads from the "port" and "host" keys and that can be sent
 * through an Android Parcel. Unlike the other endpoint classes here it has no secure flag, so its
 * parcel layout is just an int followed by a string.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TxEngine implements Parcelable {
    @SerializedName("port")
    public int port;
    @SerializedName("host")
    public String host;

    /**
     * Reads the port before the host to match writeToParcel; swapping the two would misread the
     * stream.
     */
    protected TxEngine(Parcel in) {
        port = in.readInt();
        host = in.readString();
    }

    public static final Creator<TxEngine> CREATOR = new Creator<TxEngine>() {
        @Override
        public TxEngine createFromParcel(Parcel in) {
            return new TxEngine(in);
        }

        @Override
        public TxEngine[] newArray(int size) {
            return new TxEngine[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(port);
        dest.writeString(host);
    }

    @Override
    public String toString() {
        return "TxEngine{" +
                "port=" + port +
                ", host='" + host + '\'' +
                '}';
    }
}
