/*
 * Opens the app: it asks for the phone, storage and location permissions, then decides where the
 * user goes next. If the permissions are granted, it starts a one-shot location fix and sets the
 * app type from the first saved server URL. It then pairs the multi-factor login result with the
 * login type on an IO thread and, on the main thread, sends the user to a verification screen or
 * to profile loading. Any error in either stream opens the Cordova login page instead. Each
 * hand-off to another activity finishes this one, so the splash does not stay in the back stack.
 */
package com.valtaren.enterplorer.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.valtaren.cordova.EMCordovaActivity;
import com.valtaren.cordova.plugin.EMLoginPlugin;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseIntentBuilder;
import com.valtaren.enterplorer.base.MultiAuthActivity;
import com.valtaren.enterplorer.common.LocationManager;
import com.valtaren.enterplorer.common.constant.SplashTo;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.entity.SplashModel;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.ToastTool;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONException;

public class SplashActivity extends MultiAuthActivity {

  /**
   * Same page as the login URL, but with the homepage hash route added.
   */
  public static final String CORDOVA_HOME_LAUNCH_URL = "file:///android_asset/www/index.html#/homepage";
  public static final String CORDOVA_LOGIN_LAUNCH_URL = "file:///android_asset/www/index.html";
  private static final String[] MUST_PERMISSION = {
      Manifest.permission.READ_PHONE_STATE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.READ_PHONE_STATE,
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final SplashActivity activity = this;
    // 请求权限
    RxPermissions rxPermissions = new RxPermissions(this);
    // RxPermissions.request emits a single boolean, and it is true only when every listed
    // permission is granted.
    mDisposable.add(rxPermissions
        .request(MUST_PERMISSION)
        .subscribe(granted -> {
          if (granted) {
            next();
          } else {
            ToastTool.show(activity, getString(R.string.please_enable_redcore_permission));
            finish();
          }
        }));
  }

  private void next() {
    LocationManager.getInstance().startOnce(getApplication());
    initAppEnv();
    final SplashActivity activity = this;
    // zip waits for one item from each stream and combines them with the SplashModel constructor.
    // An error from either stream goes to the error handler below instead.
    mDisposable.add(Flowable.zip(
        mLoginViewModel.multiFactorLogin(),
        mLoginViewModel.getLoginType(),
        SplashModel::new
    )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(splashModel -> {
          int type = splashModel.type;
          UserProfile userProfile = splashModel.userProfile;
          // There is no default branch, so an unmatched type starts nothing and leaves the splash
          // open.
          switch (type) {
            case SplashTo.FINGERPRINT_LOCK_VERIFY:
              activity.startActivity(
                  new FingerprintAuthActivity.FingerprintAuthIntentBuilder(activity)
                      .setUserProfile(userProfile)
                      .getIntent());
              activity.finish();
              break;
            case SplashTo.GESTURE_LOCK_VERIFY:
              activity.startActivity(new GestureAuthActivity.GestureLoginIntentBuilder(activity)
                  .setUserProfile(userProfile)
                  .getIntent());
              activity.finish();
              break;
            // This is the only branch that does not finish here. The inherited loadUserProfile
            // takes over the navigation.
            case SplashTo.NORMAL_LOGIN:
              activity.loadUserProfile(userProfile);
              break;
            case SplashTo.FACE_DETECTION_VERIFY:
              activity.startActivity(
                  new AuthSplashActivity.AuthSplashIntentBuilder(activity)
                      .setVerifyType(AuthSplashActivity.VERIFY_TYPE_FACE_DETECTION)
                      .setUserProfile(userProfile)
                      .getIntent());
              activity.finish();
              break;

            case SplashTo.VOCAL_LOCK_VERIFY:
              activity.startActivity(
                  new AuthSplashActivity.AuthSplashIntentBuilder(activity)
                    .setVerifyType(AuthSplashActivity.VERIFY_TYPE_VOCAL_VERIFY)
                    .setUserProfile(userProfile)
                    .getIntent());
              activity.finish();
              break;
          }

        }, e ->
          {
            // Any failure while working out the login state falls back to the plain Cordova login
            // page, with no hash route.
            activity.startActivity(new EMCordovaActivity
                .EMCordovaActivityIntentBuilder(activity)
                .setLaunchURL(CORDOVA_LOGIN_LAUNCH_URL)
                .getIntent());
            activity.finish();
          }
        )
    );
  }

  /**
   * 初始化和UI分离的环境
   */
  private void initAppEnv() {
    // SP_SERVER_URL holds a JSON array string. The default is a one-element array holding
    // Net.DEFAULT_SERVER, so a fresh install still yields one URL. For example, a stored value of
    // ["a","b"] leads to initAppType("a").
    SharedPreferences sharedPreferences = PreferenceManager
        .getDefaultSharedPreferences(getApplicationContext());
    String serverUrls = sharedPreferences.getString("SP_SERVER_URL",
        new JSONArray().put(Net.DEFAULT_SERVER).toString());
    //先读取已经存在的初始化env
    try {
      JSONArray jsonArray = new JSONArray(serverUrls);
      // A stored "[]" skips app type setup entirely.
      if (jsonArray.length() > 0) {
        final String firstURL = jsonArray.optString(0);
        //1. 初始化appType
        EMLoginPlugin.initAppType(firstURL);
      }
    } catch (JSONException e) {
      // Malformed JSON is only logged, and no app type is set by this call.
      e.printStackTrace();
    }

  }

  /**
   * Builds an Intent that launches this activity.
   */
  public static final class SplashIntentBuilder extends BaseIntentBuilder {

    public SplashIntentBuilder(Context context) {
      super(context);
    }

    @Override
    protected Class<?> getTargetClazz() {
      return SplashActivity.class;
    }
  }

}
