/*
 * An immutable latitude and longitude pair with value equality. writeToParcel and CREATOR must
 * keep the same field order, latitude first.
 */
package com.cynorio.ui.fragment.map;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A geographic position in degrees, independent of the map back end. Parcelable, so the map
 * center can be kept in a saved instance state.
 */
public class Point implements Parcelable {

    private final double mLat;
    private final double mLng;

    public Point(double lat, double lng) {
        mLat = lat;
        mLng = lng;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Point)) return false;

        Point point = (Point) o;
        // Double.compare, unlike ==, treats NaN as equal to NaN and 0.0 as unequal to -0.0, which
        // matches the bit patterns hashCode uses.
        return Double.compare(point.mLat, mLat) == 0 && Double.compare(point.mLng, mLng) == 0;
    }

    @Override
    public int hashCode() {
        long temp = Double.doubleToLongBits(mLat);
        // Folds each 64-bit pattern into an int by xoring its two halves, then combines the two
        // results with 31.
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Point{lat=" + mLat + ", lng=" + mLng + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mLat);
        dest.writeDouble(mLng);
    }

    public static final Creator<Point> CREATOR = new Creator<Point>() {
        @Override
        public Point createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first read is the latitude, in the
            // order writeToParcel wrote them.
            return new Point(source.readDouble(), source.readDouble());
        }

        @Override
        public Point[] newArray(int size) {
            return new Point[size];
        }
    };
}
