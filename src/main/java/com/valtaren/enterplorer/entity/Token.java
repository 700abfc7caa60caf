package com.valtaren.enterplorer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * Access and refresh token of the logged-in user, as the login response sends it under "token".
 * expiryDate is in milliseconds, compared with the server-corrected clock.
 */
@Entity
public class Token implements Parcelable {

    /**
     * _id is not parcelled, as with SSO.
     */
    @Id
    public long _id;

    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("refresh_token")
    public String refreshToken;
    public long expiryDate;

    public Token() {
    }

    protected Token(Parcel in) {
        accessToken = in.readString();
        refreshToken = in.readString();
        expiryDate = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        dest.writeString(refreshToken);
        dest.writeLong(expiryDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel in) {
            return new Token(in);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };
}
