// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry these machines reach serves.
package com.igexin.sdk;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Stand-in for Getui's com.igexin.sdk.PushService, the service the app subclasses and starts with
 * PushManager.initialize. A push arrives as an Intent to it carrying EXTRA_PAYLOAD (the message
 * bytes) and, for a message pushed to an alias, EXTRA_ALIAS; it hands the message to the intent
 * service registered with PushManager.registerPushIntentService, unless the message is for an
 * alias this device is not bound to.
 */
public class PushService extends Service {
    public static final String EXTRA_PAYLOAD = "com.igexin.sdk.payload";
    public static final String EXTRA_ALIAS = "com.igexin.sdk.alias";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_PAYLOAD)) {
            deliver(intent.getByteArrayExtra(EXTRA_PAYLOAD), intent.getStringExtra(EXTRA_ALIAS));
        }
        return START_STICKY;
    }

    private void deliver(byte[] payload, String alias) {
        SharedPreferences prefs = PushManager.prefs(this);
        String intentService = prefs.getString(PushManager.KEY_INTENT_SERVICE, null);
        if (intentService == null || payload == null) {
            return;
        }
        if (alias != null && !alias.equals(prefs.getString(PushManager.KEY_ALIAS, null))) {
            return;
        }
        startService(new Intent().setComponent(new ComponentName(this, intentService))
                .putExtra(GTIntentService.EXTRA_MESSAGE_PAYLOAD, payload));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
