/*
 * Holds a user name and password for one host in final fields and passes them between components
 * as a Parcelable. The public constructor and the Parcel constructor fill the same three fields.
 */
package com.dravevo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * HTTP authentication credentials for one host.
 */
public class HttpAuthModel implements Parcelable {

    private final String host;
    private final String userName;
    private final String password;

    /**
     * Any of the three may be null; Parcel strings carry null through.
     */
    public HttpAuthModel(String host, String userName, String password) {
        this.host = host;
        this.userName = userName;
        this.password = password;
    }

    protected HttpAuthModel(Parcel in) {
        // Reads in the order writeToParcel writes: host, user name, password. Changing one order
        // without the other swaps the values.
        host = in.readString();
        userName = in.readString();
        password = in.readString();
    }

    public String getHost() {
        return host;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeString(userName);
        dest.writeString(password);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HttpAuthModel> CREATOR = new Creator<HttpAuthModel>() {
        @Override
        public HttpAuthModel createFromParcel(Parcel in) {
            return new HttpAuthModel(in);
        }

        @Override
        public HttpAuthModel[] newArray(int size) {
            return new HttpAuthModel[size];
        }
    };
}
