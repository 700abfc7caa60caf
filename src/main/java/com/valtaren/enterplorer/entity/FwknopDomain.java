/*
 * Holds a domain and its gateway host. Gson fills them from the keys "domain" and "gatewayHost",
 * and the class travels between Android components as a Parcelable.
 */
package com.valtaren.enterplorer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FwknopDomain implements Parcelable {

    @SerializedName("domain")
    public String domain;
    @SerializedName("gatewayHost")
    public String gatewayHost;

    /**
     * Reads in the same order writeToParcel writes, domain then gatewayHost; changing one order
     * without the other would swap the two values.
     */
    protected FwknopDomain(Parcel in) {
        domain = in.readString();
        gatewayHost = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(domain);
        dest.writeString(gatewayHost);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls this to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<FwknopDomain> CREATOR = new Creator<FwknopDomain>() {
        @Override
        public FwknopDomain createFromParcel(Parcel in) {
            return new FwknopDomain(in);
        }

        @Override
        public FwknopDomain[] newArray(int size) {
            return new FwknopDomain[size];
        }
    };
}
