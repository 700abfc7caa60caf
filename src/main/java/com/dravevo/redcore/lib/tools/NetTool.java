/*
 * Offers static network helpers: a connectivity check, and extraction of an IP address and a port
 * from a URL string. getFwknopIP returns the host as is when isIP accepts it. Otherwise it
 * resolves the host through parseHostGetIPAddress and takes the first address, with "" meaning
 * none. getFwknopPort fills in scheme defaults when the URL names no port.
 */
package com.dravevo.redcore.lib.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 网络工具
 *
 */
public class NetTool {

    /**
     * 是否网络连接
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context, a missing service or no active network all give false.
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            if (connectivityManager != null) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * get ip
     *
     * @param httpReq url
     * @return ip
     */
    public static String getFwknopIP(String httpReq) {
        Uri uri = Uri.parse(httpReq);
        if (uri != null) {
            String host = uri.getHost();
            if (!TextUtils.isEmpty(host)) {
                if (isIP(host)) {
                    return host;
                }

                // This is a blocking DNS lookup, so it should not run on the main thread. Only the
                // first of possibly several addresses is used.
                String[] ipList = parseHostGetIPAddress(host);
                if (ipList != null && ipList.length > 0) {
                    return ipList[0];
                }
            }
        }

        return "";
    }

    /**
     * get port
     *
     * @param httpReq url
     * @return port
     */
    public static int getFwknopPort(String httpReq) {
        Uri uri = Uri.parse(httpReq);
        if (uri != null) {
            int port = uri.getPort();
            if (port == -1) {
                String scheme = uri.getScheme();
                if (!TextUtils.isEmpty(scheme)) {
                    if (scheme.equals("http")) {
                        port = 80;
                    } else if (scheme.equals("https")) {
                        port = 443;
                    }
                }
            }
            return port;
        }
        return -1;
    }

    /**
     * get host ip
     *
     * @param host host
     * @return ip
     */
    public static String[] parseHostGetIPAddress(String host) {
        String[] returnStr = null;
        try {
            InetAddress[] addrs = InetAddress.getAllByName(host);
            if (addrs != null && addrs.length > 0) {
                int addrSize = addrs.length;
                returnStr = new String[addrSize];
                for (int i = 0; i < addrSize; i++) {
                    returnStr[i] = addrs[i].getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            // An unresolvable host gives null, the same as an empty result from the lookup.
            return null;
        }
        return returnStr;
    }

    /**
     * 判断是否是IP地址
     */
    public static boolean isIP(String orig) {
        if (orig.indexOf(".") > 0) {
            String stringIp[] = orig.split("\\.");
            if (stringIp.length == 4) {
                for (String str : stringIp) {
                    int ip;
                    try {
                        ip = Integer.parseInt(str);
                    } catch (Exception e) {
                        return false;
                    }
                    if (ip < 0 || ip > 255) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
