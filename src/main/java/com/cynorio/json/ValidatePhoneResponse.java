/*
 * Holds a numeric code and a uuid string that Gson maps from the "code" and "uuid" keys of a JSON
 * reply. Both are exposed through getters and can be passed through an Android Parcel, laid out as
 * the int code followed by the uuid string.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ValidatePhoneResponse implements Parcelable {
    /**
     * The field name differs from the JSON key "code". The annotation links the two, so renaming
     * the field leaves parsing unchanged.
     */
    @SerializedName("code")
    public int answerCode;
    @SerializedName("uuid")
    public String uuid;

    /**
     * Reads in the order writeToParcel wrote, int first and then the string.
     */
    protected ValidatePhoneResponse(Parcel in) {
        answerCode = in.readInt();
        uuid = in.readString();
    }

    public static final Creator<ValidatePhoneResponse> CREATOR = new Creator<ValidatePhoneResponse>() {
        @Override
        public ValidatePhoneResponse createFromParcel(Parcel in) {
            return new ValidatePhoneResponse(in);
        }

        @Override
        public ValidatePhoneResponse[] newArray(int size) {
            return new ValidatePhoneResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(answerCode);
        dest.writeString(uuid);
    }

    public int getAnswerCode() {
        return answerCode;
    }

    public String getUuid() {
        return uuid;
    }
}
