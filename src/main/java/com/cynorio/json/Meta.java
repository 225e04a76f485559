/*
 * Gson reads totalCount from the "total_count" key; the Parcelable methods write and read that one
 * int, so the page information can pass between Android components.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Page information of a list response; totalCount is the number of items on all pages.
 */
public class Meta implements Parcelable {
    @SerializedName("total_count")
    public int totalCount;

    public Meta() {

    }

    protected Meta(Parcel in) {
        // Must mirror writeToParcel: exactly one int, nothing before or after it.
        totalCount = in.readInt();
    }

    public static final Creator<Meta> CREATOR = new Creator<Meta>() {
        @Override
        public Meta createFromParcel(Parcel in) {
            return new Meta(in);
        }

        @Override
        public Meta[] newArray(int size) {
            return new Meta[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalCount);
    }
}
