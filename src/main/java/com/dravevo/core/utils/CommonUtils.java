package com.dravevo.core.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.valtaren.enterplorer.tools.TextTool;

import java.util.Arrays;
import java.util.List;

/**
 * URL and text helpers of the web container.
 */
public class CommonUtils {

    /**
     * The host of a URL, "" when it has none.
     */
    public static String getHost(String url) {
        return TextTool.getHost(url);
    }

    /**
     * The text without spaces, tabs or line breaks.
     */
    public static String replaceBlank(String text) {
        return TextTool.removeBlank(text);
    }

    /**
     * The URL without the query parameters named: "http://a/b?x=1&_ysp_appid=2" without
     * "_ysp_appid" gives "http://a/b?x=1". Order and encoding of the other parameters and the
     * fragment are kept; a URL without a query comes back unchanged.
     */
    public static String removeParams(String url, String[] names) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        int queryStart = url.indexOf('?');
        if (queryStart < 0) {
            return url;
        }
        int fragmentStart = url.indexOf('#', queryStart);
        String query = fragmentStart < 0 ? url.substring(queryStart + 1) : url.substring(queryStart + 1, fragmentStart);
        String fragment = fragmentStart < 0 ? "" : url.substring(fragmentStart);
        List<String> removed = Arrays.asList(names);
        StringBuilder kept = new StringBuilder();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = Uri.decode(eq < 0 ? pair : pair.substring(0, eq));
            if (pair.isEmpty() || removed.contains(name)) {
                continue;
            }
            kept.append(kept.length() == 0 ? "" : "&").append(pair);
        }
        return url.substring(0, queryStart) + (kept.length() == 0 ? "" : "?" + kept) + fragment;
    }
}
