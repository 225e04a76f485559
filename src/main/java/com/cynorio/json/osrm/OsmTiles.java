/*
 * Holds a port, a host and a secure flag that Gson fills from the "port", "host" and "secure"
 * keys, and lets them travel through an Android Parcel. Fields go out as int, string and one flag
 * byte, and the Parcel constructor reads them back in that same sequence.
 */
package com.cynorio.json.osrm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class OsmTiles implements Parcelable {
    @SerializedName("port")
    public int port;
    @SerializedName("host")
    public String host;
    @SerializedName("secure")
    public boolean isSecure;

    protected OsmTiles(Parcel in) {
        port = in.readInt();
        host = in.readString();
        // A nonzero byte means true; writeToParcel only ever writes 1 for true and 0 for false.
        isSecure = in.readByte() != 0;
    }

    public static final Creator<OsmTiles> CREATOR = new Creator<OsmTiles>() {
        @Override
        public OsmTiles createFromParcel(Parcel in) {
            return new OsmTiles(in);
        }

        @Override
        public OsmTiles[] newArray(int size) {
            return new OsmTiles[size];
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
        return "OsmTiles{" +
                "port=" + port +
                ", host='" + host + '\'' +
                ", isSecure=" + isSecure +
                '}';
    }
}
