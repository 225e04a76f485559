/*
 * Receives a call sign and its password from JSON, both as integers, and parcels them as two ints
 * so they can be handed between components; the getters return fields that are also public.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class NewCallSignResponse implements Parcelable {
    @SerializedName("call_sign")
    public int newCallSign;

    @SerializedName("password")
    public int newCallSignPassword;

    /**
     * The only constructor reads from a Parcel, call sign then password, in the order
     * writeToParcel writes them.
     */
    protected NewCallSignResponse(Parcel in) {
        newCallSign = in.readInt();
        newCallSignPassword = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(newCallSign);
        dest.writeInt(newCallSignPassword);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<NewCallSignResponse> CREATOR = new Parcelable.Creator<NewCallSignResponse>() {
        @Override
        public NewCallSignResponse createFromParcel(Parcel in) {
            return new NewCallSignResponse(in);
        }

        @Override
        public NewCallSignResponse[] newArray(int size) {
            return new NewCallSignResponse[size];
        }
    };

    /*
    * Getters
    * */
    public int getNewCallSign() {
        return newCallSign;
    }

    public int getNewCallSignPassword() {
        return newCallSignPassword;
    }
}
