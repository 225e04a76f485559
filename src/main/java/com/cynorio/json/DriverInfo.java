/*
 * Models a driver profile parsed from JSON with Gson, with nested Stats (int counters) and
 * Earnings (float amounts) keyed by the same five periods, and flattens the whole tree into an
 * Android Parcel. The outer writeToParcel hands the two nested objects to their own writeToParcel
 * through writeParcelable. The Parcel constructors read every value back in the order it was
 * written. Each class also has a public no-argument constructor, so instances can be built and
 * filled directly.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.msgpack.annotation.Optional;

public class DriverInfo implements Parcelable {
    @SerializedName("balance")
    public float balance;

    @SerializedName("company_id")
    public int virtualCompanyId;

    @SerializedName("rating")
    public int rating;

    @SerializedName("name")
    public String name;

    @SerializedName("phone")
    public String phone;

    @SerializedName("car")
    public String car;

    @SerializedName("stats")
    public Stats stats;

    @SerializedName("rating_position")
    public int ratingPosition;

    /**
     * Also marked optional for MessagePack; when the JSON has no earnings key, Gson leaves this
     * null, and the parcel carries that null through.
     */
    @Optional
    @SerializedName("earnings")
    public Earnings earnings;

    /**
     * The write order is the wire format: balance, company id, rating, name, phone, car, stats,
     * rating position, earnings; the Parcel constructor must read in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.balance);
        dest.writeInt(this.virtualCompanyId);
        dest.writeInt(this.rating);
        dest.writeString(this.name);
        dest.writeString(this.phone);
        dest.writeString(this.car);
        // writeParcelable records the class name before the object's own fields, so a null stats
        // or earnings is written as a null marker and comes back as null.
        dest.writeParcelable(this.stats, flags);
        dest.writeInt(this.ratingPosition);
        dest.writeParcelable(this.earnings, flags);
    }

    public DriverInfo() {
    }

    /**
     * Mirrors writeToParcel step by step; each nested object is rebuilt with its own class loader
     * so that its CREATOR can be found.
     */
    protected DriverInfo(Parcel in) {
        this.balance = in.readFloat();
        this.virtualCompanyId = in.readInt();
        this.rating = in.readInt();
        this.name = in.readString();
        this.phone = in.readString();
        this.car = in.readString();
        this.stats = in.readParcelable(Stats.class.getClassLoader());
        this.ratingPosition = in.readInt();
        this.earnings = in.readParcelable(Earnings.class.getClassLoader());
    }

    public static final Parcelable.Creator<DriverInfo> CREATOR = new Parcelable.Creator<DriverInfo>() {
        @Override
        public DriverInfo createFromParcel(Parcel source) {
            return new DriverInfo(source);
        }

        @Override
        public DriverInfo[] newArray(int size) {
            return new DriverInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Whole-number values for session, week, last 30 days, month and last month, parceled as five
     * ints in that order.
     */
    public static class Stats implements Parcelable {
        @SerializedName("session")
        public int session;

        @SerializedName("week")
        public int week;

        @SerializedName("last_30_days")
        public int last30Days;

        @SerializedName("month")
        public int month;

        @SerializedName("last_month")
        public int lastMonth;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.session);
            dest.writeInt(this.week);
            dest.writeInt(this.last30Days);
            dest.writeInt(this.month);
            dest.writeInt(this.lastMonth);
        }

        public Stats() {
        }

        protected Stats(Parcel in) {
            this.session = in.readInt();
            this.week = in.readInt();
            this.last30Days = in.readInt();
            this.month = in.readInt();
            this.lastMonth = in.readInt();
        }

        public static final Parcelable.Creator<Stats> CREATOR = new Parcelable.Creator<Stats>() {
            @Override
            public Stats createFromParcel(Parcel source) {
                return new Stats(source);
            }

            @Override
            public Stats[] newArray(int size) {
                return new Stats[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }
    }
    /**
     * Covers the same five periods as Stats but with float values, parceled as five floats; if a
     * read type did not match its write type, every later field would shift.
     */
    public static class Earnings implements Parcelable {
        @SerializedName("session")
        public float session;

        @SerializedName("week")
        public float week;

        @SerializedName("last_30_days")
        public float last30Days;

        @SerializedName("month")
        public float month;

        @SerializedName("last_month")
        public float lastMonth;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(this.session);
            dest.writeFloat(this.week);
            dest.writeFloat(this.last30Days);
            dest.writeFloat(this.month);
            dest.writeFloat(this.lastMonth);
        }

        public Earnings() {
        }

        protected Earnings(Parcel in) {
            this.session = in.readFloat();
            this.week = in.readFloat();
            this.last30Days = in.readFloat();
            this.month = in.readFloat();
            this.lastMonth = in.readFloat();
        }

        public static final Parcelable.Creator<Earnings> CREATOR = new Parcelable.Creator<Earnings>() {
            @Override
            public Earnings createFromParcel(Parcel source) {
                return new Earnings(source);
            }

            @Override
            public Earnings[] newArray(int size) {
                return new Earnings[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
