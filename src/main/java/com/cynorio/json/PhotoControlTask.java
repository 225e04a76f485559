/*
 * Models a photo task parsed from JSON, with its creation time kept as text, an array of
 * PhotoControlImage entries and an int time_block value. Two helpers take a creation string and a
 * number of seconds, add them, and format the resulting moment as hh:mm or day.month.year text.
 * They return a placeholder when the string cannot be parsed. The image array is parceled with the
 * typed array calls, which rely on PhotoControlImage.CREATOR rather than on class names.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoControlTask implements Parcelable {
    @SerializedName("date_created")
    public String photoControlTaskCreateDate;

    @SerializedName("description")
    public String photoControlTaskDescription;

    @SerializedName("id")
    public int photoControlTaskId;

    @SerializedName("images")
    public PhotoControlImage[] photoControlImages;

    @SerializedName("name")
    public String photoControlTaskName;

    @SerializedName("time_block")
    public int photoControlTaskTimeToComplete;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.photoControlTaskCreateDate);
        dest.writeString(this.photoControlTaskDescription);
        dest.writeInt(this.photoControlTaskId);
        dest.writeTypedArray(this.photoControlImages, flags);
        dest.writeString(this.photoControlTaskName);
        dest.writeInt(this.photoControlTaskTimeToComplete);
    }

    protected PhotoControlTask(Parcel in) {
        this.photoControlTaskCreateDate = in.readString();
        this.photoControlTaskDescription = in.readString();
        this.photoControlTaskId = in.readInt();
        this.photoControlImages = new PhotoControlImage[0];
        // createTypedArray returns null when a null array was written; otherwise it returns a
        // PhotoControlImage[] built through PhotoControlImage.CREATOR.
        this.photoControlImages = in.createTypedArray(PhotoControlImage.CREATOR);
        this.photoControlTaskName = in.readString();
        this.photoControlTaskTimeToComplete = in.readInt();
    }

    public String getTaskTimeToLeft(String date, int blockTime) {
        // Parsing and Timestamp.toString both use the default time zone, so the input and output
        // clock times are in the same zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Date d = null;
        try {
            // The input needs at least 19 characters, or substring throws
            // StringIndexOutOfBoundsException; text that fails to parse leaves d null, which leads
            // to the placeholder.
            d = simpleDateFormat.parse(date.substring(0, 19)); //drop anything after the seconds
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long ms = 0;
        if (d != null) {
            // blockTime is in seconds, so a parsed time of 10:15:00 plus 1800 gives a moment at
            // 10:45:00.
            ms = d.getTime() + blockTime * 1000;
        }

        Timestamp timeStamp = null;

        if (ms != 0) {
            timeStamp = new Timestamp(ms);
        }

        if (timeStamp != null) {
            // Timestamp.toString yields yyyy-mm-dd hh:mm:ss followed by fractional seconds, so
            // characters 11 to 15 are the hours and minutes, here 10:45.
            return timeStamp.toString().substring(11, 16); //because we need only a hh:mm
        } else {
            return "hh:mm";
        }
    }

    public String getTaskDateToLeft(String date, int blockTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Date d = null;
        try {
            d = simpleDateFormat.parse(date.substring(0, 19)); //drop anything after the seconds
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long ms = 0;
        if (d != null) {
            ms = d.getTime() + blockTime * 1000;
        }

        Timestamp timeStamp = null;

        if (ms != 0) {
            timeStamp = new Timestamp(ms);
        }

        if (timeStamp != null) {
            String dateOnly = timeStamp.toString();
            // In the same layout, characters 8 and 9 are the day, 5 and 6 the month, and 2 and 3
            // the last two digits of the year, joined with dots.
            return String.format("%s.%s.%s", dateOnly.substring(8, 10), dateOnly.substring(5, 7), dateOnly.substring(2, 4));
        } else {
            return "dd:mm:yy";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PhotoControlTask> CREATOR = new Parcelable.Creator<PhotoControlTask>() {
        @Override
        public PhotoControlTask createFromParcel(Parcel source) {
            return new PhotoControlTask(source);
        }

        @Override
        public PhotoControlTask[] newArray(int size) {
            return new PhotoControlTask[size];
        }
    };
}
