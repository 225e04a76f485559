/*
 * Carries a single referrer id from the driver_id JSON key and parcels it as one int.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RegistrationReferrerResponse implements Parcelable{
    /**
     * Package-private, so code in this package can read it directly; from elsewhere getReferrerId
     * is the way to read it.
     */
    @SerializedName("driver_id")
    int referrerId;

    /**
     * The only constructor; it reads the one int that writeToParcel writes.
     */
    protected RegistrationReferrerResponse(Parcel in) {
        referrerId = in.readInt();
    }

    public static final Parcelable.Creator<RegistrationReferrerResponse> CREATOR = new Parcelable.Creator<RegistrationReferrerResponse>() {
        @Override
        public RegistrationReferrerResponse createFromParcel(Parcel in) {
            return new RegistrationReferrerResponse(in);
        }

        @Override
        public RegistrationReferrerResponse[] newArray(int size) {
            return new RegistrationReferrerResponse[size];
        }
    };

    public int getReferrerId() {
        return referrerId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(referrerId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
