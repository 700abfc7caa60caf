package com.valtaren.enterplorer.tools;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Text helpers.
 */
public class TextTool {

    /**
     * The host of a URL, "" when the text has none.
     */
    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) return "";
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    /**
     * The text without any blank: spaces, tabs and line breaks anywhere in it are dropped;
     * null gives "".
     */
    public static String removeBlank(String text) {
        if (text == null) return "";
        return text.replaceAll("\\s", "");
    }
}
