/*
 * Describes a network endpoint as a port, a host and a secure flag, which Gson reads from the
 * "port", "host" and "secure" keys. writeToParcel writes the port, then the host, then the flag as
 * one byte, and the Parcel constructor must read the fields in exactly that order.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class StaticMaps implements Parcelable {
    @SerializedName("port")
    public int port;
    @SerializedName("host")
    public String host;
    @SerializedName("secure")
    public boolean isSecure;

    protected StaticMaps(Parcel in) {
        port = in.readInt();
        host = in.readString();
        // The boolean travels as a byte. writeToParcel writes only 1 or 0, and any nonzero byte
        // reads back as true.
        isSecure = in.readByte() != 0;
    }

    public static final Creator<StaticMaps> CREATOR = new Creator<StaticMaps>() {
        @Override
        public StaticMaps createFromParcel(Parcel in) {
            return new StaticMaps(in);
        }

        @Override
        public StaticMaps[] newArray(int size) {
            return new StaticMaps[size];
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
        dest.writeByte((byte) (isSecure ? 1 : 0));
    }

    @Override
    public String toString() {
        return "StaticMaps{" +
                "port=" + port +
                ", host='" + host + '\'' +
                ", isSecure=" + isSecure +
                '}';
    }
}
