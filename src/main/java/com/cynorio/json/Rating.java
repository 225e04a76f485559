/*
 * Holds a rating change value with charge and expiry dates and a rule text from JSON. It extends
 * ListItem and parcels the value, both dates as epoch milliseconds, and the rule, in that order.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cynorio.ui.listItemTemplate.ListItem;

import java.util.Date;

public class Rating extends ListItem implements Parcelable {
    @SerializedName("value")
    public int value;

    @SerializedName("charge_date")
    public Date chargeDate;

    @SerializedName("expire_date")
    public Date expireDate;

    @SerializedName("pen_reward_rule")
    public String rule;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.value);
        // Each null date is written as -1, so the reader can recognise it and restore null.
        dest.writeLong(this.chargeDate != null ? this.chargeDate.getTime() : -1);
        dest.writeLong(this.expireDate != null ? this.expireDate.getTime() : -1);
        dest.writeString(this.rule);
    }

    public Rating() {
    }

    /**
     * Reads in the same order as writeToParcel; swapping the two date reads would silently
     * exchange the charge and expiry dates.
     */
    protected Rating(Parcel in) {
        this.value = in.readInt();
        long tmpChargeDate = in.readLong();
        this.chargeDate = tmpChargeDate == -1 ? null : new Date(tmpChargeDate);
        long tmpExpireDate = in.readLong();
        this.expireDate = tmpExpireDate == -1 ? null : new Date(tmpExpireDate);
        this.rule = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Rating> CREATOR = new Parcelable.Creator<Rating>() {
        @Override
        public Rating createFromParcel(Parcel source) {
            return new Rating(source);
        }

        @Override
        public Rating[] newArray(int size) {
            return new Rating[size];
        }
    };
}
