/*
 * Describes a network endpoint as a port, a host and a secure flag, mapped by Gson from the
 * "port", "host" and "secure" keys and carried through an Android Parcel. The write and read sides
 * share one fixed layout: an int, a string, and a single byte for the flag.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class WebServer implements Parcelable {
    @SerializedName("port")
    public int port;
    @SerializedName("host")
    public String host;
    @SerializedName("secure")
    public boolean isSecure;

    protected WebServer(Parcel in) {
        port = in.readInt();
        host = in.readString();
        // The flag is stored as a byte; writeToParcel writes 1 or 0, and any nonzero byte restores
        // true.
        isSecure = in.readByte() != 0;
    }

    public static final Creator<WebServer> CREATOR = new Creator<WebServer>() {
        @Override
        public WebServer createFromParcel(Parcel in) {
            return new WebServer(in);
        }

        @Override
        public WebServer[] newArray(int size) {
            return new WebServer[size];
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
        return "WebServer{" +
                "port=" + port +
                ", host='" + host + '\'' +
                ", isSecure=" + isSecure +
                '}';
    }
}
