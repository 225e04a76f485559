/*
 * Holds an image's description, id and two URLs parsed from JSON. The task_img_url value can be
 * replaced after parsing through setSentByDriverImageUrl. All four fields are parceled, so a
 * replaced value survives a round trip.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PhotoControlImage implements Parcelable {
    @SerializedName("description")
    public String imageDescription;

    @SerializedName("id")
    public int imageId;

    @SerializedName("task_img_url")
    public String sentByDriverImageUrl;

    @SerializedName("url")
    public String imageUrl;

    /**
     * This constructor is public; it reads the description, id, task_img_url value and url in
     * writeToParcel's order.
     */
    public PhotoControlImage(Parcel in) {
        this.imageDescription = in.readString();
        this.imageId = in.readInt();
        this.sentByDriverImageUrl = in.readString();
        this.imageUrl = in.readString();
    }

    /**
     * Overwrites the value that came from task_img_url; the string passed in is not checked.
     */
    public void setSentByDriverImageUrl(String uri) {
        sentByDriverImageUrl = uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageDescription);
        dest.writeInt(imageId);
        dest.writeString(sentByDriverImageUrl);
        dest.writeString(imageUrl);
    }

    public static final Creator<PhotoControlImage> CREATOR = new Creator<PhotoControlImage>() {
        @Override
        public PhotoControlImage createFromParcel(Parcel source) {
            return new PhotoControlImage(source);
        }

        @Override
        public PhotoControlImage[] newArray(int size) {
            return new PhotoControlImage[size];
        }
    };
}
