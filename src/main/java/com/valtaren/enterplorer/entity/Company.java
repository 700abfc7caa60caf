/*
 * A company record that ObjectBox stores through Company_ and CompanyCursor, and that Android
 * components pass as a Parcelable. The parcel carries the six data fields in one fixed order, and
 * the Parcel constructor reads them back in that same order.
 */
package com.valtaren.enterplorer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * The user's company as the login and user-info responses send it.
 */
@Entity
public class Company implements Parcelable {

    /**
     * _id is not parcelled, as with SSO.
     */
    @Id
    public long _id;

    public String companyId;
    public String companyName;
    public int isPrivateDevelopment;
    public int edition;
    public String domainName;
    public String managerServer;

    public Company() {
    }

    /**
     * Must read in writeToParcel's exact order: two strings, two ints, two strings. Any mismatch
     * shifts every later field.
     */
    protected Company(Parcel in) {
        companyId = in.readString();
        companyName = in.readString();
        isPrivateDevelopment = in.readInt();
        edition = in.readInt();
        domainName = in.readString();
        managerServer = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(companyId);
        dest.writeString(companyName);
        dest.writeInt(isPrivateDevelopment);
        dest.writeInt(edition);
        dest.writeString(domainName);
        dest.writeString(managerServer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds Company objects and arrays from a parcel through this static CREATOR field.
     */
    public static final Creator<Company> CREATOR = new Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel in) {
            return new Company(in);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };
}
