/*
 * Gson-mapped status block of a server reply, with checks on its error code.
 */
package com.dravevo.core.net;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class ResponseStatus {

    @SerializedName("errCode")
    public String errorCode;

    @SerializedName("message")
    public String message;

    public boolean isError() {
        // Only a code equal to "0", ignoring case, is success; a null or empty code counts as an
        // error.
        return TextUtils.isEmpty(errorCode) || !errorCode.equalsIgnoreCase("0");
    }

    public boolean isAccessTokenExpired() {
        return !TextUtils.isEmpty(errorCode) && errorCode.equalsIgnoreCase("E1002");
    }

    public boolean isRefreshTokenExpired() {
        return !TextUtils.isEmpty(errorCode) && errorCode.equalsIgnoreCase("E1003");
    }
}
