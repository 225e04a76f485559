/*
 * Holds a message's title, text, id, delivery start date and read-required flag parsed from JSON,
 * and extends ListItem. Its Parcel code writes the date as a long and the flag as a byte, and
 * reads them back in the same order.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cynorio.ui.listItemTemplate.ListItem;

import java.util.Date;

public class Newsletter extends ListItem implements Parcelable {
    @SerializedName("title")
    public String title;

    @SerializedName("text")
    public String text;

    @SerializedName("id")
    public int id;

    @SerializedName("delivering_period_start")
    public Date date;

    @SerializedName("read_required")
    public boolean readRequired;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.text);
        dest.writeInt(this.id);
        // A null date is written as -1 and read back as null; any other date round-trips exactly
        // as epoch milliseconds.
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
        dest.writeByte(this.readRequired ? (byte) 1 : (byte) 0);
    }

    public Newsletter() {
    }

    protected Newsletter(Parcel in) {
        this.title = in.readString();
        this.text = in.readString();
        this.id = in.readInt();
        long tmpDate = in.readLong();
        this.date = tmpDate == -1 ? null : new Date(tmpDate);
        // Any non-zero byte reads as true, which matches the 1 or 0 written for the flag.
        this.readRequired = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Newsletter> CREATOR = new Parcelable.Creator<Newsletter>() {
        @Override
        public Newsletter createFromParcel(Parcel source) {
            return new Newsletter(source);
        }

        @Override
        public Newsletter[] newArray(int size) {
            return new Newsletter[size];
        }
    };
}
