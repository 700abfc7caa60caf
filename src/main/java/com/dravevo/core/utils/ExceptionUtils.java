/*
 * Picks one message by testing the throwable's type in a fixed order: an ApiException keeps its
 * own message, an HTTP error reports its status code, a timeout and an unreachable or refused host
 * get fixed texts, and anything else falls back to its own message.
 */
package com.dravevo.core.utils;

import com.dravevo.core.net.ApiException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.HttpException;

/**
 * Turns a failed request into the text shown on the page-load error screen.
 */
public class ExceptionUtils {

    public static String generateError(Throwable throwable) {
        if (throwable instanceof ApiException) {
            return throwable.getMessage();
        }
        // The status code is appended to the prefix, so a 503 reply ends in "503".
        if (throwable instanceof HttpException) {
            return "服务器错误：" + ((HttpException) throwable).code();
        }
        if (throwable instanceof SocketTimeoutException) {
            return "请求超时...";
        }
        if (throwable instanceof UnknownHostException || throwable instanceof ConnectException) {
            return "无法连接到服务器";
        }
        // A throwable without a message, such as a bare NullPointerException, gives its toString()
        // (the class name), so this branch never returns null.
        return throwable.getMessage() == null ? throwable.toString() : throwable.getMessage();
    }
}
