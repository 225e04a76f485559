/*
 * A generic wrapper for a JSON reply: Gson maps its "objects" array to a list of T and its "meta"
 * object to a Meta. As a Parcelable it writes the list first and then meta, and the Parcel
 * constructor reads them back in that same order.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Response<T> implements Parcelable {

    @SerializedName("objects")
    public List<T> objects;

    @SerializedName("meta")
    public Meta meta;

    public Response() {

    }

    protected Response(Parcel in) {
        objects = new ArrayList<>();
        meta = new Meta();
        // If the parcel is null, the object keeps an empty list and a new Meta instead of
        // throwing.
        if (in != null) {
            // readList gets the app class loader so that it can rebuild the elements.
            in.readList(objects, Response.class.getClassLoader());
            meta = in.readParcelable(Meta.class.getClassLoader());
        }
    }

    public static final Creator<Response> CREATOR = new Creator<Response>() {
        @Override
        public Response createFromParcel(Parcel in) {
            return new Response(in);
        }

        @Override
        public Response[] newArray(int size) {
            return new Response[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each element of objects must be a type that Parcel.writeList can write, or the write
        // fails at runtime.
        dest.writeList(objects);
        dest.writeParcelable(meta, flags);
    }
}
