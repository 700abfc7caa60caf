/*
 * Holds URL-token sign-on data for one host and can only be built from a Parcel. params is kept as
 * one raw query string and is not split into pairs here.
 */
package com.dravevo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Single sign-on by URL token: the query parameters ("a=1&b=2") added to the page URLs of one
 * host.
 */
public class UrlTokenSSOModel implements Parcelable {

    private final String host;
    private final String params;

    protected UrlTokenSSOModel(Parcel in) {
        // Same order as writeToParcel: host, then params.
        host = in.readString();
        params = in.readString();
    }

    public String getHost() {
        return host;
    }

    public String getParams() {
        return params;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeString(params);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UrlTokenSSOModel> CREATOR = new Creator<UrlTokenSSOModel>() {
        @Override
        public UrlTokenSSOModel createFromParcel(Parcel in) {
            return new UrlTokenSSOModel(in);
        }

        @Override
        public UrlTokenSSOModel[] newArray(int size) {
            return new UrlTokenSSOModel[size];
        }
    };
}
