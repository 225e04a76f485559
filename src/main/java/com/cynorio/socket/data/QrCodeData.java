package com.cynorio.socket.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * A QR code to show to the client: a caption and the text the code encodes. Parcelable so the list
 * can be handed to the activity that shows it.
 */
@Message
public class QrCodeData implements Parcelable {
    @Index(0)
    public String name;

    @Index(1)
    public String code;

    /**
     * Kept because declaring the Parcel constructor removes the default one, which msgpack needs
     * to build the object.
     */
    public QrCodeData() {
    }

    /**
     * Reads name then code, the order writeToParcel writes them.
     */
    protected QrCodeData(Parcel in) {
        name = in.readString();
        code = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(code);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    /**
     * Android looks up the creator by this exact field name.
     */
    public static final Creator<QrCodeData> CREATOR = new Creator<QrCodeData>() {
        @Override
        public QrCodeData createFromParcel(Parcel in) {
            return new QrCodeData(in);
        }

        @Override
        public QrCodeData[] newArray(int size) {
            return new QrCodeData[size];
        }
    };
}
