/*
 * Represents one balance operation read from JSON, with an operation type code, an unsigned amount
 * and the running balance. getSum turns the stored amount into a signed value based on the type.
 * The Parcel code carries the date as a long, with -1 standing for null.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cynorio.ui.listItemTemplate.ListItem;

import java.util.Date;

public class FinOperation extends ListItem implements Parcelable {
    public static final int OPERATION_SUB = 1; // '-'
    public static final int OPERATION_ADD = 2; // '+'
    public static final int OPERATION_ADVANCE_SUB = 3; // '-'
    public static final int OPERATION_ADVANCE_ADD = 4; // '+'

    @SerializedName("operation_date")
    public Date operationDate;

    @SerializedName("operation_type")
    public int operationType;

    @SerializedName("sum")
    public float sum;

    @SerializedName("balance")
    public float balance;

    @SerializedName("comment")
    public String comment;

    public FinOperation() {
    }

    /**
     * Reads in writeToParcel's order; a long of -1 is turned back into a null date.
     */
    protected FinOperation(Parcel in) {
        long tmpOperationDate = in.readLong();
        this.operationDate = tmpOperationDate == -1 ? null : new Date(tmpOperationDate);
        this.operationType = in.readInt();
        this.sum = in.readFloat();
        this.balance = in.readFloat();
        this.comment = in.readString();
    }

    public float getBalance() {
        return balance;
    }

    public float getSum() {
        // Types 1 and 3 negate the amount, so sum 150.0 with type 3 gives -150.0; types 2 and 4,
        // and any other code, return it unchanged as 150.0.
        if (operationType == OPERATION_SUB || operationType == OPERATION_ADVANCE_SUB) {
            return sum * -1.0F; // '-' value
        }
        return sum; // '+' value
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The date travels as milliseconds since the epoch, and a null date becomes -1.
        dest.writeLong(this.operationDate != null ? this.operationDate.getTime() : -1);
        dest.writeInt(this.operationType);
        dest.writeFloat(this.sum);
        dest.writeFloat(this.balance);
        dest.writeString(this.comment);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FinOperation> CREATOR = new Parcelable.Creator<FinOperation>() {
        @Override
        public FinOperation createFromParcel(Parcel source) {
            return new FinOperation(source);
        }

        @Override
        public FinOperation[] newArray(int size) {
            return new FinOperation[size];
        }
    };
}
