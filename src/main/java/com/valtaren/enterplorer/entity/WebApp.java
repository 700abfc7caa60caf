/*
 * Describes a web app entry by type, id, url, title and icon, and carries it between Android
 * components as a Parcelable. It writes an int and then four strings, in the same order the Parcel
 * constructor reads them back.
 */
package com.valtaren.enterplorer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class WebApp implements Parcelable {
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_ADAPTER = 2;

    public int appType;
    public String id = "";
    public String url = "";
    public String title = "";
    public String icon = "";

    public WebApp(int type, String id, String url, String title, String icon) {
        this.appType = type;
        this.id = id;
        this.url = url;
        this.title = title;
        this.icon = icon;
    }

    /**
     * Sets only type and url; id, title and icon keep their "" defaults, while the five-argument
     * constructor can set them to null.
     */
    public WebApp(int type, String url) {
        this.appType = type;
        this.url = url;
    }

    protected WebApp(Parcel in) {
        appType = in.readInt();
        id = in.readString();
        url = in.readString();
        title = in.readString();
        icon = in.readString();
    }

    public static final Creator<WebApp> CREATOR = new Creator<WebApp>() {
        @Override
        public WebApp createFromParcel(Parcel in) {
            return new WebApp(in);
        }

        @Override
        public WebApp[] newArray(int size) {
            return new WebApp[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(appType);
        dest.writeString(id);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(icon);
    }
}
