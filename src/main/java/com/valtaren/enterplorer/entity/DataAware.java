/*
 * Holds one flag that ObjectBox stores and that Android components pass as a Parcelable. The flag
 * travels as a single byte, 1 for true and 0 for false, and any non-zero byte reads back as true.
 */
package com.valtaren.enterplorer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * Whether data-aware event collection is switched on for the user.
 */
@Entity
public class DataAware implements Parcelable {

    /**
     * _id is not parcelled, as with SSO.
     */
    @Id
    public long _id;

    public boolean enabled;

    public DataAware() {
    }

    protected DataAware(Parcel in) {
        enabled = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds DataAware objects from a parcel through this CREATOR field.
     */
    public static final Creator<DataAware> CREATOR = new Creator<DataAware>() {
        @Override
        public DataAware createFromParcel(Parcel in) {
            return new DataAware(in);
        }

        @Override
        public DataAware[] newArray(int size) {
            return new DataAware[size];
        }
    };
}
