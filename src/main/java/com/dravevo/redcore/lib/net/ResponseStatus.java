/*
 * Gson target for the errCode and message fields of a JSON reply, with the predicates Client uses
 * to choose how to handle it. All code comparisons ignore case.
 */
package com.dravevo.redcore.lib.net;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * 返回值状态检查类
 */

public class ResponseStatus {

    @SerializedName("errCode")
    public String errorCode;

    @SerializedName("message")
    public String message;

    /**
     * A missing or empty errCode counts as an error; only "0" means success.
     */
    public boolean isError() {
        return TextUtils.isEmpty(errorCode) ||
                !errorCode.equalsIgnoreCase("0");
    }

    /**
     * The expiry and key predicates return false for an empty code, so such a reply is an error
     * that matches no branch in Client.
     */
    public boolean isAccessTokenExpired() {
        return !TextUtils.isEmpty(errorCode)
                && (errorCode.equalsIgnoreCase("E1002")
                || errorCode.equalsIgnoreCase("S40102")
                || errorCode.equalsIgnoreCase("S40101"));
    }

    public boolean isRefreshTokenExpired() {
        return !TextUtils.isEmpty(errorCode)
                && (errorCode.equalsIgnoreCase("E1003")
                || errorCode.equalsIgnoreCase("S40103")
                || errorCode.equalsIgnoreCase("S40104")
                || errorCode.equalsIgnoreCase("S40100")
        );
    }

    public boolean isServerKeyMissed() {
        return !TextUtils.isEmpty(errorCode)
                && (errorCode.equalsIgnoreCase("S40407")
                || errorCode.equalsIgnoreCase("S42801")
                || errorCode.equalsIgnoreCase("S41001")
        );
    }

    @Override
    public String toString() {
        return "errCode=" + errorCode + ";message=" + message;
    }
}
