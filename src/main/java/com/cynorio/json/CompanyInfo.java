/*
 * Holds a company's id, logo string and name, which Gson fills from the annotated keys into
 * private fields and which are exposed only through read-only getters. It travels as a Parcelable,
 * the Parcel constructor reading the int and then the two strings in the same order writeToParcel
 * writes them.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CompanyInfo implements Parcelable {
    @SerializedName("company_id")
    private int companyId;

    @SerializedName("company_logo")
    private String companyLogo;

    @SerializedName("name")
    private String companyName;

    /**
     * As the only constructor, it means other code can build an instance only from a Parcel, while
     * Gson sets the private fields by reflection.
     */
    public CompanyInfo(Parcel in) {
        companyId = in.readInt();
        companyLogo = in.readString();
        companyName = in.readString();
    }

    public static final Creator<CompanyInfo> CREATOR = new Creator<CompanyInfo>() {
        @Override
        public CompanyInfo createFromParcel(Parcel in) {
            return new CompanyInfo(in);
        }

        @Override
        public CompanyInfo[] newArray(int size) {
            return new CompanyInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(companyId);
        dest.writeString(companyLogo);
        dest.writeString(companyName);
    }
    public int getCompanyId() {
        return companyId;
    }

    public String getCompanyLogo() {
        return companyLogo;
    }

    public String getCompanyName() {
        return companyName;
    }
}
