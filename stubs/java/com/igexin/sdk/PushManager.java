// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry these machines reach serves.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stand-in for Getui's com.igexin.sdk.PushManager (push service): starts the app's push service,
 * remembers which intent service the pushed messages go to, and keeps the alias this device is
 * bound to. A message reaches the app as an Intent to the push service (see PushService).
 */
public class PushManager {
    static final String PREFS = "com.igexin.sdk.stand-in";
    static final String KEY_INTENT_SERVICE = "intent.service";
    static final String KEY_ALIAS = "alias";

    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the push service.
     */
    public void initialize(Context context, Class<? extends PushService> pushService) {
        context.startService(new Intent(context, pushService));
    }

    /**
     * The service that receives the pushed messages from now on.
     */
    public void registerPushIntentService(Context context, Class<? extends GTIntentService> intentService) {
        prefs(context).edit().putString(KEY_INTENT_SERVICE, intentService.getName()).apply();
    }

    /**
     * Binds this device to alias: messages pushed to another alias no longer reach it.
     * Returns false for an empty alias.
     */
    public boolean bindAlias(Context context, String alias) {
        if (alias == null || alias.isEmpty()) {
            return false;
        }
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
        return true;
    }

    /**
     * Unbinds alias. With onlyThisDevice false every device bound to it would be unbound; the
     * stand-in knows this device only, so both forms unbind it. Returns false when the device is
     * not bound to alias.
     */
    public boolean unBindAlias(Context context, String alias, boolean onlyThisDevice) {
        SharedPreferences prefs = prefs(context);
        if (alias == null || !alias.equals(prefs.getString(KEY_ALIAS, null))) {
            return false;
        }
        prefs.edit().remove(KEY_ALIAS).apply();
        return true;
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
