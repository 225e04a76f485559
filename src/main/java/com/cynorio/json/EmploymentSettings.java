/*
 * Holds an array of CompanyInfo entries and a phone mask parsed from JSON, and moves both through
 * an Android Parcel using the untyped array calls, so each element's type travels with it.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class EmploymentSettings implements Parcelable {
    @SerializedName("employment_settings")
    public CompanyInfo[] companyInfo = new CompanyInfo[0];

    @SerializedName("phone_mask")
    public String phoneMask;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeArray stores each element with a type tag, so every entry must be a value Parcel
        // can write; a null array is written as a null marker.
        dest.writeArray(this.companyInfo);
        dest.writeString(this.phoneMask);
    }

    /**
     * companyInfo keeps its empty-array initializer when null was written.
     */
    protected EmploymentSettings(Parcel in) {
        Object[] companies = in.readArray(CompanyInfo.class.getClassLoader());
        if (companies != null) {
            // readArray returns Object[], which cannot be cast to CompanyInfo[]; copyOf builds a
            // CompanyInfo[] of the same length holding the same references, so two unparceled
            // entries become a CompanyInfo[2].
            this.companyInfo = Arrays.copyOf(companies, companies.length, CompanyInfo[].class);
        }
        this.phoneMask = in.readString();
    }

    public String getPhoneMask() {
        return this.phoneMask;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<EmploymentSettings> CREATOR = new Parcelable.Creator<EmploymentSettings>() {
        @Override
        public EmploymentSettings createFromParcel(Parcel source) {
            return new EmploymentSettings(source);
        }

        @Override
        public EmploymentSettings[] newArray(int size) {
            return new EmploymentSettings[size];
        }
    };

	@Override
	public String toString() {
		return "EmploymentSettings{" +
				"companyInfo=" + Arrays.toString(companyInfo) +
				", phoneMask='" + phoneMask + '\'' +
				'}';
	}


}
