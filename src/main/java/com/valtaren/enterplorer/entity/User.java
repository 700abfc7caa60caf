/*
 * The signed-in user's details as ObjectBox stores them and as a Parcel carries them. The
 * constructor that takes a Parcel and writeToParcel must handle the same sixteen fields in the
 * same order: fifteen strings and one int, source, in sixth place. The id is left out of the
 * parcel, so a parcelled copy has _id 0.
 */
package com.valtaren.enterplorer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * The logged-in user as the login and user-info responses send it. Only one User is stored.
 */
@Entity
public class User implements Parcelable {

    /**
     * _id is not parcelled, as with SSO.
     */
    @Id
    public long _id;

    public String userID;
    public String userDepartmentId;
    public String userName;
    public String password;
    public String userEmail;
    public String userPhoneNum;
    public int source;
    public String userLoginName;
    public String userJob;
    public String userAvatar;
    public String employeeNo;
    public String personLevel;
    public String locality;
    public String telephone;
    public String lastLoginTime;
    public String lastUpdate;

    public User() {
    }

    /**
     * Every read matches the write at the same place in writeToParcel. Inserting a field on one
     * side only shifts all later values, and a string read where the int source was written fails
     * or gives wrong data.
     */
    protected User(Parcel in) {
        userID = in.readString();
        userDepartmentId = in.readString();
        userName = in.readString();
        password = in.readString();
        userEmail = in.readString();
        userPhoneNum = in.readString();
        // The only int in the sequence. It must keep its place between userPhoneNum and
        // userLoginName on both sides.
        source = in.readInt();
        userLoginName = in.readString();
        userJob = in.readString();
        userAvatar = in.readString();
        employeeNo = in.readString();
        personLevel = in.readString();
        locality = in.readString();
        telephone = in.readString();
        lastLoginTime = in.readString();
        lastUpdate = in.readString();
    }

    /**
     * Writes strings with writeString, so a null field comes back as null and not as an empty
     * string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userID);
        dest.writeString(userDepartmentId);
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeString(userEmail);
        dest.writeString(userPhoneNum);
        dest.writeInt(source);
        dest.writeString(userLoginName);
        dest.writeString(userJob);
        dest.writeString(userAvatar);
        dest.writeString(employeeNo);
        dest.writeString(personLevel);
        dest.writeString(locality);
        dest.writeString(telephone);
        dest.writeString(lastLoginTime);
        dest.writeString(lastUpdate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets the platform rebuild a User from a Parcel through the protected constructor.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
