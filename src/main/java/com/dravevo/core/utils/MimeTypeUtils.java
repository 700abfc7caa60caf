package com.dravevo.core.utils;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The MIME type of a resource, from the extension of its path.
 */
public class MimeTypeUtils {

    /**
     * Types of the web files a page is served from its package, for systems whose MimeTypeMap
     * lacks them.
     */
    private static final Map<String, String> WEB_TYPES = new HashMap<>();

    static {
        WEB_TYPES.put("html", "text/html");
        WEB_TYPES.put("htm", "text/html");
        WEB_TYPES.put("js", "application/javascript");
        WEB_TYPES.put("css", "text/css");
        WEB_TYPES.put("json", "application/json");
        WEB_TYPES.put("svg", "image/svg+xml");
        WEB_TYPES.put("png", "image/png");
        WEB_TYPES.put("jpg", "image/jpeg");
        WEB_TYPES.put("jpeg", "image/jpeg");
        WEB_TYPES.put("gif", "image/gif");
        WEB_TYPES.put("woff", "font/woff");
        WEB_TYPES.put("woff2", "font/woff2");
        WEB_TYPES.put("ttf", "font/ttf");
    }

    /**
     * "" when the path has no extension or the extension is unknown.
     */
    public static String getMimeType(Context context, String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot <= slash) {
            return "";
        }
        String extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            type = WEB_TYPES.get(extension);
        }
        return type == null ? "" : type;
    }
}
