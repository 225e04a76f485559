/*
 * Pairs an extra's id with its name, decoded from a MessagePack message in which both fields are
 * required, and makes it Parcelable so it can be passed between Android components.
 */
package com.cynorio.socket.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class ExtrasData implements Parcelable {
    @Index(0)
    public int id;

    @Index(1)
    public String name;

    public ExtrasData() {
    }

    /**
     * Reads id then name, the same order writeToParcel uses; because it is protected, outside code
     * rebuilds instances through CREATOR.
     */
    protected ExtrasData(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExtrasData> CREATOR = new Creator<ExtrasData>() {
        @Override
        public ExtrasData createFromParcel(Parcel in) {
            return new ExtrasData(in);
        }

        @Override
        public ExtrasData[] newArray(int size) {
            return new ExtrasData[size];
        }
    };
}
