// Stand-in for the network part of the Crosswalk web engine (org.chromiun.net), which no registry these machines reach serves.
package org.chromiun.net;

import android.net.Uri;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for org.chromiun.net.GURLUtils, part of the Crosswalk web engine: keeps the extra
 * request headers per host that XWalkView.loadUrl sends, and makes and checks the sums of the
 * heartbeat exchanged with the management server.
 * <p>
 * A sum is the lower-case hex SHA-256 of the UTF-8 bytes of "key=value" pairs joined by "&", one
 * pair per key of the JSON object except "sdk_sum", keys in ascending String order, each value as
 * JSONObject.getString gives it (numbers in decimal). The management-server stand-in computes the
 * same.
 */
public final class GURLUtils {
    private static final String SUM_KEY = "sdk_sum";
    private static final String CHECK_SUCCESS = "check success";
    private static final String CHECK_FAILED = "check failed";

    /**
     * Headers by host, the host's dots written as dashes ("a.b.com" is "a-b-com").
     */
    private static volatile Map<String, Map<String, String>> sHeaders = Collections.emptyMap();

    private GURLUtils() {
    }

    /**
     * Replaces the kept headers with those of json: {"host-with-dashes": {"Name": "value", ...}}.
     * An unreadable json leaves none.
     */
    public static void setHeader(String json) {
        Map<String, Map<String, String>> headers = new HashMap<>();
        try {
            JSONObject hosts = new JSONObject(json);
            Iterator<String> hostKeys = hosts.keys();
            while (hostKeys.hasNext()) {
                String host = hostKeys.next();
                JSONObject values = hosts.optJSONObject(host);
                if (values == null) {
                    continue;
                }
                Map<String, String> hostHeaders = new HashMap<>();
                Iterator<String> names = values.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    hostHeaders.put(name, values.getString(name));
                }
                headers.put(host, hostHeaders);
            }
        } catch (JSONException e) {
            headers.clear();
        }
        sHeaders = headers;
    }

    /**
     * The headers kept for the host of url; empty when there are none.
     */
    public static Map<String, String> getHeaders(String url) {
        String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return Collections.emptyMap();
        }
        Map<String, String> hostHeaders = sHeaders.get(host.replace(".", "-"));
        return hostHeaders == null ? Collections.<String, String>emptyMap() : hostHeaders;
    }

    /**
     * The sum of the JSON object json (see the class comment), or "" when json is not one.
     */
    public static String getSDKSum(String json) {
        try {
            return sum(new JSONObject(json));
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * "check success" when the "sdk_sum" of the JSON object json is the sum of its other keys,
     * "check failed" otherwise.
     */
    public static String checkSum(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String given = object.getString(SUM_KEY);
            return given.equalsIgnoreCase(sum(object)) ? CHECK_SUCCESS : CHECK_FAILED;
        } catch (JSONException e) {
            return CHECK_FAILED;
        }
    }

    private static String sum(JSONObject object) throws JSONException {
        List<String> keys = new ArrayList<>();
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (!SUM_KEY.equals(key)) {
                keys.add(key);
            }
        }
        Collections.sort(keys);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(key).append('=').append(object.getString(key));
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
