/*
 * Carries one device id, read by Gson from the key "deviceId" and passed between Android
 * components as a Parcelable.
 */
package com.valtaren.enterplorer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class QrRequestAuth implements Parcelable {

    /**
     * The only constructor is protected and reads from a Parcel. deviceID is the sole value, so
     * this read and writeToParcel each handle exactly one string.
     */
    protected QrRequestAuth(Parcel in) {
        deviceID = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QrRequestAuth> CREATOR = new Creator<QrRequestAuth>() {
        @Override
        public QrRequestAuth createFromParcel(Parcel in) {
            return new QrRequestAuth(in);
        }

        @Override
        public QrRequestAuth[] newArray(int size) {
            return new QrRequestAuth[size];
        }
    };

    @SerializedName("deviceId")
    public String deviceID;
}
