/*
 * Holds the port, host and secure flag that Gson maps from the "port", "host" and "secure" keys,
 * and can be written to an Android Parcel and rebuilt from it. The layout is an int, then a
 * string, then one byte for the flag, and both sides must keep it.
 */
package com.cynorio.json.osrm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class OsrmHost implements Parcelable {
    @SerializedName("port")
    public int port;
    @SerializedName("host")
    public String host;
    @SerializedName("secure")
    public boolean isSecure;

    protected OsrmHost(Parcel in) {
        port = in.readInt();
        host = in.readString();
        // Any nonzero byte reads as true, which matches the 1 written for a true flag in
        // writeToParcel.
        isSecure = in.readByte() != 0;
    }

    public static final Creator<OsrmHost> CREATOR = new Creator<OsrmHost>() {
        @Override
        public OsrmHost createFromParcel(Parcel in) {
            return new OsrmHost(in);
        }

        @Override
        public OsrmHost[] newArray(int size) {
            return new OsrmHost[size];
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
        return "OsrmHost{" +
                "port=" + port +
                ", host='" + host + '\'' +
                ", isSecure=" + isSecure +
                '}';
    }
}
