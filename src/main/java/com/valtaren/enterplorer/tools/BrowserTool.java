package com.valtaren.enterplorer.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.valtaren.enterplorer.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the built-in browser.
 */
public class BrowserTool {

    /**
     * The page's file chooser waiting for the picker's result; set when the picker is started,
     * answered and cleared by {@link #onReceivedValues(int, Intent)}.
     */
    public static ValueCallback<Uri[]> mFilePathCallback;

    /**
     * Schemes the web view loads itself; any other link goes to another app.
     */
    private static final String[] WEB_SCHEMES = {"http", "https", "file", "about", "javascript", "data", "blob"};

    private static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.\\-]*):");

    /**
     * Answers the pending file chooser with what the picker returned (nothing when cancelled), so
     * the page can open the chooser again.
     */
    public static void onReceivedValues(int resultCode, Intent intent) {
        ValueCallback<Uri[]> callback = mFilePathCallback;
        mFilePathCallback = null;
        if (callback != null) {
            callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
        }
    }

    /**
     * The cookies the web view holds for a URL, null when none.
     */
    public static String getCookie(Context context, String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    /**
     * Turns what was typed into something to load: a URI with a scheme stays as it is, an address
     * without one (www.example.com, localhost:8080) gets http://, and any other text becomes a
     * search.
     */
    public static String queryWrapper(Context context, String query) {
        if (TextUtils.isEmpty(query)) return query;
        Matcher matcher = SCHEME.matcher(query);
        if (query.contains("://")) return query;
        if (matcher.find()) {
            String scheme = matcher.group(1).toLowerCase(Locale.ROOT);
            // "example.com:8080" and "localhost:8080" are a host and port, not a scheme.
            if (!scheme.contains(".") && !scheme.equals("localhost")) return query;
        }
        if (!query.matches(".*\\s.*") && (query.contains(".") || query.toLowerCase(Locale.ROOT).startsWith("localhost"))) {
            return "http://" + query;
        }
        try {
            return context.getString(R.string.tools_search_url) + URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return context.getString(R.string.tools_search_url) + query;
        }
    }

    /**
     * Whether the web view loads this URL itself (http, https, file, about, javascript, data,
     * blob).
     */
    public static boolean isWebProtocol(String url) {
        if (TextUtils.isEmpty(url)) return false;
        Matcher matcher = SCHEME.matcher(url.trim());
        if (!matcher.find()) return false;
        String scheme = matcher.group(1).toLowerCase(Locale.ROOT);
        for (String webScheme : WEB_SCHEMES) {
            if (webScheme.equals(scheme)) return true;
        }
        return false;
    }
}
