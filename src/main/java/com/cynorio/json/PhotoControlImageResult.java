/*
 * Holds an id and an image URL parsed from JSON and parcels them as an int followed by a string;
 * the fields are public and have no getters.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PhotoControlImageResult implements Parcelable {
    @SerializedName("id")
    public int id;

    @SerializedName("image")
    public String imageUrl;

    /**
     * Reads the id, then the image URL, to match writeToParcel; a URL written as null reads back
     * as null.
     */
    protected PhotoControlImageResult(Parcel in) {
        id = in.readInt();
        imageUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(imageUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PhotoControlImageResult> CREATOR = new Parcelable.Creator<PhotoControlImageResult>() {
        @Override
        public PhotoControlImageResult createFromParcel(Parcel in) {
            return new PhotoControlImageResult(in);
        }

        @Override
        public PhotoControlImageResult[] newArray(int size) {
            return new PhotoControlImageResult[size];
        }
    };
}
