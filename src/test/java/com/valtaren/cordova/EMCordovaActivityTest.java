/*
 * Starts the Cordova activity on the login launch URL under Robolectric and checks, through
 * private fields read by reflection, that the web view loaded that URL, that each named plugin
 * resolves to its class in com.valtaren.cordova.plugin, and that a call through the JavaScript
 * bridge reaches EMLoginPlugin and returns its reply.
 */
package com.valtaren.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valtaren.enterplorer.ui.activity.SplashActivity;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EMCordovaActivityTest {

    @Test
    public void theLoginPageLoadsWithThePluginsAndTheBridgeReachesThem() throws Exception {
        Intent intent = new EMCordovaActivity.EMCordovaActivityIntentBuilder(RuntimeEnvironment.getApplication())
                .setLaunchURL(SplashActivity.CORDOVA_LOGIN_LAUNCH_URL)
                .getIntent();
        EMCordovaActivity activity = Robolectric.buildActivity(EMCordovaActivity.class, intent).setup().get();
        // Runs the main-looper tasks queued during setup, so the page load and plugin setup have
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        CordovaWebView appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        assertEquals(SplashActivity.CORDOVA_LOGIN_LAUNCH_URL, appView.getUrl());
        PluginManager plugins = appView.getPluginManager();
        for (String name : new String[]{"EMLoginPlugin", "EMHomePlugin", "EMPushEventPlugin", "EMPasswordKeeperPlugin",
                "EMPersonalPlugin", "EMSafetySettingPlugin", "EMBackPlugin"}) {
            assertEquals("com.valtaren.cordova.plugin." + name, plugins.getPlugin(name).getClass().getName());
        }

        // The page's first call, as cordova.js makes it: the bridge secret from the gap_init prompt, then exec.
        CordovaBridge bridge = (CordovaBridge) field(SystemWebViewEngine.class, "bridge").get(appView.getEngine());
        // The gap_init prompt returns the bridge secret as text; Cordova's jsExec refuses calls
        // that do not carry it.
        int secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
        // Arguments are the secret, service, action, callback id and the JSON argument array; the
        // reply carries the plugin's queued result.
        String reply = bridge.jsExec(secret, "EMLoginPlugin", "getAppversion", "EMLoginPlugin1", "[]");
        assertTrue(reply, reply.contains("\"appVersion\":\"1.0.0\""));
    }

    /**
     * Makes a declared, possibly private field readable; only the given class is searched, not its
     * superclasses.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
