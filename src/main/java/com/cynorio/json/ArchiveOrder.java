/*
 * Represents one archived order as a list item, filled by Gson from the annotated JSON keys and
 * carried between Android components as a Parcelable. The private Parcel constructor reads the
 * fields in the same order writeToParcel writes them, so both must change together.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cynorio.ui.listItemTemplate.ListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArchiveOrder extends ListItem implements Parcelable {
    @SerializedName("id") public int orderId;
    @SerializedName("address") public String address;
    @SerializedName("destinations") public List<String> destinations;
    @SerializedName("date") public Date date;
    @SerializedName("price") public double price;
    @SerializedName("state") public String state;
    @SerializedName("comment") public String comment;

    public ArchiveOrder() {
    }

    private ArchiveOrder(Parcel in) {
        orderId = in.readInt();
        address = in.readString();
        // A fresh ArrayList is needed because readList adds into an existing list; if a null list
        // was written, destinations comes back empty rather than null.
        destinations = new ArrayList<>();
        in.readList(destinations, String.class.getClassLoader());
        long tmpDate = in.readLong();
        // Reads back the -1 marker that writeToParcel uses for a null date; any other value, such
        // as 1500, becomes a Date at that many milliseconds.
        date = tmpDate == -1 ? null : new Date(tmpDate);
        price = in.readDouble();
        state = in.readString();
        comment = in.readString();
    }

    public static final Creator<ArchiveOrder> CREATOR = new Creator<ArchiveOrder>() {
        @Override
        public ArchiveOrder createFromParcel(Parcel in) {
            return new ArchiveOrder(in);
        }

        @Override
        public ArchiveOrder[] newArray(int size) {
            return new ArchiveOrder[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(orderId);
        dest.writeString(address);
        dest.writeList(destinations);
        dest.writeLong(date != null ? date.getTime() : -1);
        dest.writeDouble(price);
        dest.writeString(state);
        dest.writeString(comment);
    }
}
