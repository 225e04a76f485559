/*
 * Pairs a call sign with an integer rating parsed from JSON; it extends ListItem so it can stand
 * wherever a ListItem is expected, and it is parceled as a string followed by an int.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cynorio.ui.listItemTemplate.ListItem;

public class DriverRating extends ListItem implements Parcelable {
    @SerializedName("call_sign")
    public String callSign;

    @SerializedName("rating")
    public int rating;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.callSign);
        dest.writeInt(this.rating);
    }

    public DriverRating() {
    }

    /**
     * Reads the call sign before the rating to mirror writeToParcel; a call sign written as null
     * comes back null.
     */
    protected DriverRating(Parcel in) {
        this.callSign = in.readString();
        this.rating = in.readInt();
    }

    public static final Parcelable.Creator<DriverRating> CREATOR = new Parcelable.Creator<DriverRating>() {
        @Override
        public DriverRating createFromParcel(Parcel source) {
            return new DriverRating(source);
        }

        @Override
        public DriverRating[] newArray(int size) {
            return new DriverRating[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
