/*
 * Models a store item read from JSON: a description, an item id, a name, an operation time and a
 * price. It also acts as a ListItem for the list code and can be packed into a Parcel. The fields
 * are written and read in one fixed order, with the date carried as epoch milliseconds.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cynorio.ui.listItemTemplate.ListItem;

import java.util.Date;

public class StoreItem extends ListItem implements Parcelable {
    @SerializedName("description")
    public String description;
    @SerializedName("item_id")
    public int itemId;
    @SerializedName("name")
    public String name;
    @SerializedName("operation_datetime")
    public Date operationDatetime;
    @SerializedName("price")
    public double price;

    /**
     * Builds an empty item whose fields keep their Java defaults until they are set.
     */
    public StoreItem() {}

    protected StoreItem(Parcel in) {
        description = in.readString();
        itemId = in.readInt();
        name = in.readString();
        long tmpOperationDatetime = in.readLong();
        // A stored -1 stands for a missing date and restores null. Any other value becomes a Date
        // that many milliseconds after the epoch.
        operationDatetime = tmpOperationDatetime == -1 ? null : new Date(tmpOperationDatetime);
        price = in.readDouble();
    }

    public static final Creator<StoreItem> CREATOR = new Creator<StoreItem>() {
        @Override
        public StoreItem createFromParcel(Parcel in) {
            return new StoreItem(in);
        }

        @Override
        public StoreItem[] newArray(int size) {
            return new StoreItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeInt(itemId);
        dest.writeString(name);
        // A null date is written as -1, so the long slot is always present and the price after it
        // stays at its expected position.
        dest.writeLong(operationDatetime != null ? operationDatetime.getTime() : -1L);
        dest.writeDouble(price);
    }
}
