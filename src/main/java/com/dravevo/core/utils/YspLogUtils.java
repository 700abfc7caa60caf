/*
 * Static logging front end over the LogManager singleton. Plain debug and adapter text go straight
 * to LogManager. Download, resource and match events are packed into a JSONObject and saved
 * through saveNativeLog with a level, an event name, a 0 or 1 value, a request id and an interface
 * id. Each of these structured events is written only when the logInfos of the company data
 * profile held by XCloudSDKManager contains its level name: "error" for download failures and
 * "debug" for the rest. Upload and delete requests are passed to LogManager unchanged.
 */
package com.dravevo.core.utils;

import android.content.Context;

import com.dravevo.core.common.Callback;
import com.dravevo.core.manager.LogManager;
import com.dravevo.core.manager.XCloudSDKManager;

import org.json.JSONObject;

public class YspLogUtils {

    /**
     * Not gated on logInfos, unlike the structured events below; adapterLog is ungated in the same
     * way.
     */
    public static void d(String log) {
        LogManager.getInstance().saveDebugLog(log);
    }

    /**
     * Single sink for the structured events; the int argument is 0 from the Start helpers and 1
     * from the End and error helpers.
     */
    private static void nativeLog(String level, String methodName, JSONObject data, int time, String requestid, String interfaceID) {
        LogManager.getInstance().saveNativeLog(level, methodName, data, time, requestid, interfaceID);
    }

    public static void adapterFileDownloadError(String url, String reason, String requestid, String interfaceID) {
        downloadResError("downloadAdapterFile", url, reason, requestid, interfaceID);
    }

    public static void rtFileDownloadError(String url, String reason, String requestid, String interfaceID) {
        downloadResError("downloadRuntimeFile", url, reason, requestid, interfaceID);
    }

    /**
     * Payload keys are url and message, and the value passed is always 1. A JSON failure is
     * printed and the event dropped.
     */
    private static void downloadResError(String methodName, String url, String reason, String requestid, String interfaceID) {
        // logInfos is read through the singleton chain on every call, so a profile change applies
        // from the next event on.
        if (XCloudSDKManager.getInstance().getEntityProfile().dataProfile.company.logInfos.contains("error")) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("url", url);
                jo.put("message", reason);
                nativeLog("error", methodName, jo, 1, requestid, interfaceID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void adapterFileDownloadStart(String url, String requestid, String interfaceID) {
        clientDownload("downloadAdapterFile", url, requestid, interfaceID, 0);
    }

    public static void adapterFileDownloadEnd(String url, String requestid, String interfaceID) {
        clientDownload("downloadAdapterFile", url, requestid, interfaceID, 1);
    }

    public static void rtFileDownloadStart(String url, String requestid, String interfaceID) {
        clientDownload("downloadRuntimeFile", url, requestid, interfaceID, 0);
    }

    public static void rtFileDownloadEnd(String url, String requestid, String interfaceID) {
        clientDownload("downloadRuntimeFile", url, requestid, interfaceID, 1);
    }

    /**
     * Example: rtFileDownloadEnd(u, r, i) saves level debug, name downloadRuntimeFile, payload
     * {url: u}, value 1, then r and i, but only if logInfos contains debug.
     */
    private static void clientDownload(String methodName, String url, String requestid, String interfaceID, int timeVal) {
        if (XCloudSDKManager.getInstance().getEntityProfile().dataProfile.company.logInfos.contains("debug")) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("url", url);
                nativeLog("debug", methodName, jo, timeVal, requestid, interfaceID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void localResStart(String url, String requestid, String interfaceID) {
        reqRes("localResource", url, requestid, interfaceID, 0);
    }

    public static void localResEnd(String url, String requestid, String interfaceID, String contentLength) {
        reqRes("localResource", url, requestid, interfaceID, 1, contentLength);
    }

    public static void netResStart(String url, String requestid, String interfaceID) {
        reqRes("networkResource", url, requestid, interfaceID, 0);
    }

    public static void netResEnd(String url, String requestid, String interfaceID, String contentLength) {
        reqRes("networkResource", url, requestid, interfaceID, 1, contentLength);
    }

    /**
     * Both resource overloads log under the fixed name requestResources; local and network events
     * are told apart only by the resourceType key.
     */
    private static void reqRes(String resourceType, String url, String requestid, String interfaceID, int time) {
        if (XCloudSDKManager.getInstance().getEntityProfile().dataProfile.company.logInfos.contains("debug")) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("url", url);
                jo.put("resourceType", resourceType);
                nativeLog("debug", "requestResources", jo, time, requestid, interfaceID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called only by the End helpers; contentLength is stored as the caller's string, not parsed.
     */
    private static void reqRes(String resourceType, String url, String requestid, String interfaceID, int time, String contentLength) {
        if (XCloudSDKManager.getInstance().getEntityProfile().dataProfile.company.logInfos.contains("debug")) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("url", url);
                jo.put("resourceType", resourceType);
                jo.put("contentLength", contentLength);
                nativeLog("debug", "requestResources", jo, time, requestid, interfaceID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void matchStart(String url) {
        match(url, 0);
    }

    public static void matchEnd(String url) {
        match(url, 1);
    }

    /**
     * Match events carry no request or interface id; empty strings are passed in their place.
     */
    private static void match(String url, int time) {
        if (XCloudSDKManager.getInstance().getEntityProfile().dataProfile.company.logInfos.contains("debug")) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("url", url);
                nativeLog("debug", "match", jo, time, "", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void adapterLog(String log) {
        LogManager.getInstance().saveAdapterLog(log);
    }

    /**
     * The token goes into the same parameter that the other overload uses for its message, with a
     * null callback.
     */
    public static void uploadLog(Context context, String token) {
        LogManager.getInstance().sendLog(context, token, null);
    }

    public static void uploadLog(Context context, String message, Callback callback) {
        LogManager.getInstance().sendLog(context, message, callback);
    }

    /**
     * 写入debug日志
     *
     * @param log
     */
    public static void debugLog(String log) {
        // Same path as d: LogManager.saveDebugLog, with no logInfos check.
        d(log);
    }

    /**
     * 删除日志
     */
    public static void deleteLog() {
        LogManager.getInstance().deleteLog();
    }

}
