package com.valtaren.enterplorer.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The "server" block of the login response, carried in UserProfile. Nothing in the app reads its
 * content, so it holds no fields; it is parcelled with the profile.
 */
public class Server implements Parcelable {

    public Server() {
    }

    protected Server(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Server> CREATOR = new Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) {
            return new Server(in);
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };
}
