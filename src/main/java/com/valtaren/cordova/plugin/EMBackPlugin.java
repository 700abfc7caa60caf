/*
 * Lets the web page leave the app from JavaScript: goHome opens the device home screen, and goBack
 * sends the activity's task to the background, opening the home screen instead when Android will
 * not move the task.
 */
package com.valtaren.cordova.plugin;

import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class EMBackPlugin extends EMPlugin {
    private static final String GO_HOME = "goHome";
    private static final String GO_BACK = "goBack";

    private static final String LOG_TAG = "EMBackPlugin";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (GO_HOME.equals(action)) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                cordova.getActivity().startActivity(intent);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception occurred: ".concat(e.getMessage()));
                // On failure the callback is never called and execute returns false, which Cordova
                // reports to JavaScript as an invalid action.
                return false;
            }
            callbackContext.success();
            return true;
        } else if (GO_BACK.equals(action)) {
            try {
                // moveTaskToBack(true) moves the whole task no matter which activity is on top; it
                // returns false when the task was not moved, and only then is the home intent
                // started.
                if (!cordova.getActivity().moveTaskToBack(true)) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    cordova.getActivity().startActivity(intent);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception occurred: ".concat(e.getMessage()));
                return false;
            }
            callbackContext.success();
            return true;
        }

        Log.e(LOG_TAG, "Called invalid action: " + action);
        return false;
    }
}
