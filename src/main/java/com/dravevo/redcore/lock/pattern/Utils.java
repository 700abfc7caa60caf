package com.dravevo.redcore.lock.pattern;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * The stored gesture password: only the SHA-256 of the pattern is kept, in a preference file of
 * its own.
 */
public final class Utils {

    /**
     * A new pattern has to join at least this many dots.
     */
    public static final int MIN_POINT_COUNT = 4;

    private static final String PREFERENCES_NAME = "gesture_lock";
    private static final String KEY_GESTURE_PASSWORD = "gesture_password";

    private Utils() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    static String hash(List<Integer> pattern) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(TextUtils.join("-", pattern).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void saveGesturePassword(Context context, List<Integer> pattern) {
        preferences(context).edit().putString(KEY_GESTURE_PASSWORD, hash(pattern)).commit();
    }

    /**
     * True only when a password is stored and the pattern is that one.
     */
    public static boolean checkGesturePassword(Context context, List<Integer> pattern) {
        String stored = preferences(context).getString(KEY_GESTURE_PASSWORD, null);
        return stored != null && stored.equals(hash(pattern));
    }

    public static void clearGesturePassword(Context context) {
        preferences(context).edit().remove(KEY_GESTURE_PASSWORD).commit();
    }
}
