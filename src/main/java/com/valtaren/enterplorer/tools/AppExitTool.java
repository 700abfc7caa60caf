package com.valtaren.enterplorer.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dravevo.redcore.lock.pattern.Utils;
import com.valtaren.cordova.EMCordovaActivity;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.common.constant.Keys;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.Company;
import com.valtaren.enterplorer.entity.DataAware;
import com.valtaren.enterplorer.entity.LoginInfo;
import com.valtaren.enterplorer.entity.SSO;
import com.valtaren.enterplorer.entity.SWAData;
import com.valtaren.enterplorer.entity.Strategy;
import com.valtaren.enterplorer.entity.Token;
import com.valtaren.enterplorer.entity.User;
import com.valtaren.enterplorer.ui.activity.SplashActivity;

import io.objectbox.BoxStore;
import io.reactivex.Flowable;

/**
 * Leaving the signed-in state: to the password login page, and wiping what the device keeps of
 * the user.
 */
public class AppExitTool {

    /**
     * From an unlock screen (gesture, fingerprint, face, voice) to the password login: asks first
     * with the screen's own text, then opens the login page in place of every open screen. The
     * unlock method stays set for the next start.
     */
    public static void switchLoginMethod(Activity activity, String loginMethod) {
        new MaterialDialog.Builder(activity)
                .content(loginMethod)
                .positiveText(R.string.tools_confirm)
                .negativeText(R.string.tools_cancel)
                .onPositive((dialog, which) -> toLogin(activity))
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Too many wrong gestures: the user's data (the stored password and every unlock method with
     * it) is wiped, so only a password login is left, and the login page replaces every open
     * screen.
     */
    public static void gestureErr2Much(Activity activity) {
        ToastTool.show(activity, R.string.tools_gesture_err_too_much);
        Utils.clearGesturePassword(activity);
        clearUserData(activity.getApplication()).subscribe(
                done -> toLogin(activity),
                throwable -> {
                    throwable.printStackTrace();
                    toLogin(activity);
                });
    }

    /**
     * Wipes what the device keeps of the signed-in user: the stored login (so no automatic login
     * follows), the cached profile (user, company, strategy, SSO, token, data-aware settings), the
     * saved web-app passwords and every unlock method. The token the requests carry stays, so the
     * logout event can still be uploaded; the next login replaces it. Emits true once done.
     */
    public static Flowable<Boolean> clearUserData(Application application) {
        return Flowable.fromCallable(() -> {
            BoxStore boxStore = RStorage.getInstance().getBoxStore();
            boxStore.runInTx(() -> {
                boxStore.boxFor(LoginInfo.class).removeAll();
                boxStore.boxFor(User.class).removeAll();
                boxStore.boxFor(Company.class).removeAll();
                boxStore.boxFor(Strategy.class).removeAll();
                boxStore.boxFor(SSO.class).removeAll();
                boxStore.boxFor(Token.class).removeAll();
                boxStore.boxFor(DataAware.class).removeAll();
                boxStore.boxFor(SWAData.class).removeAll();
            });
            PreferenceManager.getDefaultSharedPreferences(application).edit()
                    .putBoolean(Keys.SP_GESTURE_LOCK_SET, false)
                    .putBoolean(Keys.SP_FINGERPRINT_LOCK_SET, false)
                    .putBoolean(Keys.SP_FACE_DETECTION_LOCK_SET, false)
                    .putBoolean(Keys.SP_VOCAL_VERIFY_LOCK_SET, false)
                    .commit();
            return true;
        });
    }

    private static void toLogin(Activity activity) {
        Intent intent = new EMCordovaActivity.EMCordovaActivityIntentBuilder(activity)
                .setLaunchURL(SplashActivity.CORDOVA_LOGIN_LAUNCH_URL)
                .getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
