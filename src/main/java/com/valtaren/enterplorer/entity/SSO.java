/*
 * An SSO setting that ObjectBox stores as entity 25. Gson reads it from "type", "frequencyType"
 * and "interval", and it passes between Android components as a Parcelable.
 */
package com.valtaren.enterplorer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class SSO implements Parcelable {

    @Id
    @Expose
    public long _id;

    @SerializedName("type")
    public int type;
    @SerializedName("frequencyType")
    public int frequencyType;
    @SerializedName("interval")
    public long interval;

    /**
     * Leaves every field at 0, including _id.
     */
    public SSO() {

    }

    /**
     * Reads int, int, long in the same order that writeToParcel writes them. _id is not in the
     * parcel, so a rebuilt SSO has _id 0.
     */
    protected SSO(Parcel in) {
        type = in.readInt();
        frequencyType = in.readInt();
        interval = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(frequencyType);
        dest.writeLong(interval);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SSO> CREATOR = new Creator<SSO>() {
        @Override
        public SSO createFromParcel(Parcel parcel) {
            return new SSO(parcel);
        }

        @Override
        public SSO[] newArray(int i) {
            return new SSO[i];
        }
    };
}
