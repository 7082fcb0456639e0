/*
 * Holds one activity record that Gson fills from the server's JSON by the serialized names, and
 * that screens hand to each other inside a Bundle through Parcelable. A Parcel carries values by
 * position, not by name, so the Parcel constructor and writeToParcel must handle the ten string
 * fields in the same order. Every field stays text as the server sends it, the coordinates
 * included.
 */
package com.fensalor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One recorded activity, as the server writes it. Times are HH:mm:ss and the address is one
 * place, or a start and an end place joined by "%".
 */
public class Activity implements Parcelable {

    /**
     * The JSON keys differ from the field names. Renaming a field is harmless, but changing a
     * SerializedName value changes which key is read.
     */
    @SerializedName("activity_id")
    private String activityId;
    @SerializedName("name")
    private String activityName;
    @SerializedName("start")
    private String activityStart;
    @SerializedName("end")
    private String activityEnd;
    @SerializedName("address")
    private String activityAddress;
    @SerializedName("tag")
    private String activityTag;
    @SerializedName("detail")
    private String activityDetail;
    @SerializedName("latitude")
    private String activityLat;
    @SerializedName("longitude")
    private String activityLong;
    @SerializedName("created")
    private String created;

    /**
     * Reads back in exactly the order writeToParcel writes. Adding a field to one list but not the
     * other shifts every later value into the wrong field.
     */
    protected Activity(Parcel in) {
        activityId = in.readString();
        activityName = in.readString();
        activityStart = in.readString();
        activityEnd = in.readString();
        activityAddress = in.readString();
        activityTag = in.readString();
        activityDetail = in.readString();
        activityLat = in.readString();
        activityLong = in.readString();
        created = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(activityId);
        dest.writeString(activityName);
        dest.writeString(activityStart);
        dest.writeString(activityEnd);
        dest.writeString(activityAddress);
        dest.writeString(activityTag);
        dest.writeString(activityDetail);
        dest.writeString(activityLat);
        dest.writeString(activityLong);
        dest.writeString(created);
    }

    @Override
    public int describeContents() {
        // Zero, because none of the contents are file descriptors.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances, for example when a Bundle
     * holding an Activity is read back.
     */
    public static final Creator<Activity> CREATOR = new Creator<Activity>() {
        @Override
        public Activity createFromParcel(Parcel in) {
            return new Activity(in);
        }

        @Override
        public Activity[] newArray(int size) {
            return new Activity[size];
        }
    };

    public String getActivityId() {
        return activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getActivityStart() {
        return activityStart;
    }

    public String getActivityEnd() {
        return activityEnd;
    }

    public String getActivityAddress() {
        return activityAddress;
    }

    public String getActivityTag() {
        return activityTag;
    }

    public String getActivityDetail() {
        return activityDetail;
    }

    public String getActivityLat() {
        return activityLat;
    }

    public String getActivityLong() {
        return activityLong;
    }

    public String getCreated() {
        return created;
    }
}
