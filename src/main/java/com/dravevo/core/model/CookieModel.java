package com.dravevo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A cookie the host gives a TabFragment to set before its pages load: the URL it belongs to and
 * the Set-Cookie text.
 */
public class CookieModel implements Parcelable {

    private final String url;
    private final String cookieStr;

    protected CookieModel(Parcel in) {
        url = in.readString();
        cookieStr = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public String getCookieStr() {
        return cookieStr;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(cookieStr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CookieModel> CREATOR = new Creator<CookieModel>() {
        @Override
        public CookieModel createFromParcel(Parcel in) {
            return new CookieModel(in);
        }

        @Override
        public CookieModel[] newArray(int size) {
            return new CookieModel[size];
        }
    };
}
