/*
 * Bundles a user with company, SSO, strategy, token, server and data-aware objects, mapped from
 * JSON by Gson through the SerializedName keys and passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order: a flag byte, the phone string, then seven nested parcelables.
 */
package com.valtaren.enterplorer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UserProfile implements Parcelable {
    @SerializedName("isNewDevice")
    public boolean isNewDevice = false;

    @SerializedName("user")
    public User user;

    @SerializedName("company")
    public Company company;

    @SerializedName("sso")
    public SSO sso;
    @SerializedName("strategy")
    public Strategy strategy;
    @SerializedName("token")
    public Token token;
    @SerializedName("server")
    public Server server;

    /**
     * Filled from the JSON key "mobile", not from a key matching the field name.
     */
    @SerializedName("mobile")
    public String phoneNumber;

    @SerializedName("dataAware")
    public DataAware dataAware;

    /**
     * Leaves server and phoneNumber null and isNewDevice false; callers set these after
     * construction if they need them.
     */
    public UserProfile(User user, Company company, SSO sso, Strategy strategy, Token token, DataAware dataAware) {
        this.user = user;
        this.company = company;
        this.sso = sso;
        this.strategy = strategy;
        this.token = token;
        this.dataAware = dataAware;
    }

    protected UserProfile(Parcel in) {
        // Reads the boolean as one byte, with any nonzero value meaning true, matching the 1 or 0
        // written in writeToParcel.
        isNewDevice = in.readByte() != 0;
        phoneNumber = in.readString();
        // Each nested object is read with its own class's loader; any added field must be read
        // here at the same position where writeToParcel writes it.
        user = in.readParcelable(User.class.getClassLoader());
        company = in.readParcelable(Company.class.getClassLoader());
        sso = in.readParcelable(SSO.class.getClassLoader());
        strategy = in.readParcelable(Strategy.class.getClassLoader());
        token = in.readParcelable(Token.class.getClassLoader());
        server = in.readParcelable(Server.class.getClassLoader());
        dataAware = in.readParcelable(DataAware.class.getClassLoader());
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isNewDevice ? 1 : 0));
        dest.writeString(phoneNumber);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(company, flags);
        dest.writeParcelable(sso, flags);
        dest.writeParcelable(strategy, flags);
        dest.writeParcelable(token, flags);
        dest.writeParcelable(server, flags);
        dest.writeParcelable(dataAware, flags);
    }
}
