// Stand-in for the iFlytek voice SDK (com.iflytek.cloud), which no registry these machines reach serves.
package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for iFlytek's com.iflytek.cloud.SpeechUtility (voice service): created once with the
 * app's parameters ("appid=...", pairs joined by ","), after which SpeakerVerifier can be made.
 * The appid names the store of the voiceprints enrolled on this device.
 */
public class SpeechUtility {
    private static volatile SpeechUtility sUtility;

    private final Context mContext;
    private final String mAppId;

    private SpeechUtility(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    /**
     * Returns null when params names no appid.
     */
    public static SpeechUtility createUtility(Context context, String params) {
        String appId = null;
        if (params != null) {
            for (String pair : params.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && "appid".equals(pair.substring(0, eq).trim())) {
                    appId = pair.substring(eq + 1).trim();
                }
            }
        }
        if (appId == null || appId.isEmpty()) {
            return null;
        }
        Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        sUtility = new SpeechUtility(appContext, appId);
        return sUtility;
    }

    static SpeechUtility getUtility() {
        return sUtility;
    }

    Context getContext() {
        return mContext;
    }

    String getAppId() {
        return mAppId;
    }
}
