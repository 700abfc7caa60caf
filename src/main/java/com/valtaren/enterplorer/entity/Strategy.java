/*
 * A stored record of the user's active strategy id and its version. ObjectBox saves it through
 * StrategyCursor and reads its layout from Strategy_, while the Parcelable methods carry activeId
 * and then version between screens.
 */
package com.valtaren.enterplorer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * The user's active strategy id and its version.
 */
@Entity
public class Strategy implements Parcelable {

    /**
     * _id is not parcelled, as with SSO.
     */
    @Id
    public long _id;

    public String activeId;
    public int version;

    public Strategy() {
    }

    public Strategy(String activeId, int version) {
        this.activeId = activeId;
        this.version = version;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, a string and then an int.
     * Changing one side without the other shifts every value, and _id comes back as 0.
     */
    protected Strategy(Parcel in) {
        activeId = in.readString();
        version = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(activeId);
        dest.writeInt(version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Strategy> CREATOR = new Creator<Strategy>() {
        @Override
        public Strategy createFromParcel(Parcel in) {
            return new Strategy(in);
        }

        @Override
        public Strategy[] newArray(int size) {
            return new Strategy[size];
        }
    };
}
