/*
 * Holds header-based sign-on data for one host. Its only constructor takes a Parcel, so it can
 * only be read from one, and the headers travel as a Java-serialized HashMap.
 */
package com.dravevo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Single sign-on by request headers: the headers added to the page requests of one host.
 */
public class RequestHeaderSSOModel implements Parcelable {

    private final String host;
    private final HashMap<String, String> addHeaders;

    @SuppressWarnings("unchecked")
    protected RequestHeaderSSOModel(Parcel in) {
        host = in.readString();
        // readSerializable returns Object, hence the unchecked cast; a null map written by
        // writeToParcel comes back as null.
        addHeaders = (HashMap<String, String>) in.readSerializable();
    }

    public String getHost() {
        return host;
    }

    public HashMap<String, String> getAddHeaders() {
        return addHeaders;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        // Host is written first to match the reading order, then the whole map as one serialized
        // value.
        dest.writeSerializable(addHeaders);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RequestHeaderSSOModel> CREATOR = new Creator<RequestHeaderSSOModel>() {
        @Override
        public RequestHeaderSSOModel createFromParcel(Parcel in) {
            return new RequestHeaderSSOModel(in);
        }

        @Override
        public RequestHeaderSSOModel[] newArray(int size) {
            return new RequestHeaderSSOModel[size];
        }
    };
}
