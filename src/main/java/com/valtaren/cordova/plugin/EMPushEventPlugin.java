/*
 * Bridges app-wide bus events to the web page. It handles push commands, auto-update notices and
 * expired refresh tokens. JavaScript registers once with "registerPushEvent", and results are then
 * pushed to that kept callback with keepCallback set. Anything that arrives before registration,
 * or while mRegisterCallback is null, is not sent. An AutoUpdate event goes through genUpdateFlw
 * to become an Update, then updateApk shows a prompt, then startUpdate downloads through
 * UpdateManager and opens the file. Activity results are passed to UpdateManager once a download
 * has started.
 */
package com.valtaren.cordova.plugin;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valtaren.enterplorer.common.RxBus;
import com.valtaren.enterplorer.common.constant.Dir;
import com.valtaren.enterplorer.entity.CompanyConfig;
import com.valtaren.enterplorer.entity.Event;
import com.valtaren.enterplorer.entity.Update;
import com.valtaren.enterplorer.tools.IntentTool;
import com.valtaren.enterplorer.tools.ToastTool;
import com.valtaren.enterplorer.update.UpdateManager;
import com.edu.xijing.R;
import com.dravevo.core.net.ApiException;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EMPushEventPlugin extends CordovaPlugin {
    static final String PLUGIN_NAME = "EMPushEventPlugin";
    private static final String REGISTER_PUSH_EVENT = "registerPushEvent";
    protected CompositeDisposable mDisposable = new CompositeDisposable();
    private Dialog mUpdateApkDialog;
    private Application mApplication;
    private CallbackContext mRegisterCallback;
    UpdateManager updateManager;
    private boolean mIsCheckUpdate = true;  // 是否检测App升级

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        mApplication = (Application) cordova.getContext().getApplicationContext();
        // The bus subscriptions start here, so they are active before any registerPushEvent call
        // arrives.
        bindEvent();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Each registerPushEvent call replaces the kept callback, so only the most recent caller
        // receives events. The call itself gets no immediate result.
        switch (action) {
            case REGISTER_PUSH_EVENT:
                mRegisterCallback = callbackContext;
                break;
            default:
                break;
        }
        // Every action returns true, including unknown ones, so Cordova never reports an invalid
        // action for this plugin.
        return true;
    }

    private void bindEvent() {
        // Both subscribeOn and observeOn use the IO scheduler, so handlePushCommand runs off the
        // main thread.
        mDisposable.add(RxBus.getDefault().toFlowable(Event.ExecuteCommand.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(executeCommand -> {
                    handlePushCommand(executeCommand);
                }));

        // The update chain ends on the main thread because updateApk builds and shows a dialog.
        mDisposable.add(genUpdateFlw().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateApk));
        mDisposable.add(RxBus.getDefault().toFlowable(Event.RefreshTokenExpired.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(refreshTokenExpired -> refreshTokenExpired(refreshTokenExpired.errorMessage))
        );
    }

    private void refreshTokenExpired(String message) {
        if (mRegisterCallback != null) {
            // ActivityFinish is posted before the page is told. Both happen only when a callback
            // is registered.
            RxBus.getDefault().post(new Event.ActivityFinish());
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "refreshExpired");
                jsonObject.put("message", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
            // keepCallback leaves the JavaScript callback open, so this and later events can all
            // use it.
            result.setKeepCallback(true);
            mRegisterCallback.sendPluginResult(result);
        }
    }

    private Flowable<Update> genUpdateFlw() {
        return RxBus.getDefault().toFlowable(Event.AutoUpdate.class)
                .flatMap(autoUpdate -> {
                    // The flag is cleared when the user picks the neutral button. From then on,
                    // AutoUpdate events produce nothing for the rest of this plugin instance's
                    // life.
                    if (!mIsCheckUpdate) {
                        return Flowable.empty();
                    }

                    CompanyConfig.AppUpdate config = autoUpdate.appUpdate;
                    // An update is offered only when the config exists, its value flag is true and
                    // it has Android settings. Any missing level yields an empty stream.
                    if (config == null || !config.value || config.updateSetting == null
                            || config.updateSetting.android == null) {
                        return Flowable.empty();
                    }
                    CompanyConfig.AppUpdate.UpdateSetting.Android android = config.updateSetting.android;

                    // apkVersion has the form "<versionCode>-<versionName>"
                    if (!TextUtils.isEmpty(android.apkVersion) && android.apkVersion.contains("-")) {
                        // "72-2.1.0" gives code "72" and name "2.1.0". Parts after a second dash
                        // are dropped, so "72-2.1-b" gives name "2.1".
                        // A part left empty ("72-") or a code that is not a number emits nothing.
                        String[] split = android.apkVersion.split("-", -1);
                        String versionCode = split[0];
                        String versionName = split[1];
                        if (!TextUtils.isEmpty(versionCode) && TextUtils.isDigitsOnly(versionCode)
                                && !TextUtils.isEmpty(versionName)) {
                            int newVersionCode = Integer.parseInt(versionCode);
                            // Only a code above 71 produces an Update. For example, "72-2.1.0"
                            // emits version 72 named "2.1.0", while "71-2.0.9" emits nothing.
                            if (newVersionCode > 71) {
                                return Flowable.just(
                                        new Update(
                                                android.apkMd5,
                                                android.downloadURL,
                                                newVersionCode,
                                                versionName,
                                                android.fileName
                                        )
                                );
                            }
                        }
                    }
                    return Flowable.empty();
                });
    }

    private void updateApk(Update update) {
        // A new dialog is built only when none is currently showing, so repeated AutoUpdate events
        // do not stack prompts.
        if (mUpdateApkDialog == null || !mUpdateApkDialog.isShowing()) {
            mUpdateApkDialog = new MaterialDialog.Builder(cordova.getActivity())
                    .title(cordova.getContext().getResources().getString(R.string.new_version_app) + update.versionName)
                    .content(cordova.getContext().getResources().getString(R.string.update_to_new_version))
                    .neutralText(R.string.not_tips)
                    .negativeText(cordova.getContext().getResources().getString(R.string.cancel))
                    .positiveText(cordova.getContext().getResources().getString(R.string.green))
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onPositive((dialog, which) -> {
                        // The positive button closes the prompt, shows a toast and starts the
                        // download.
                        dialog.dismiss();
                        ToastTool.show(cordova.getActivity(),
                                cordova.getContext().getResources().getString(R.string.updating_apk));
                        startUpdate(update);
                    })
                    .onNeutral((dialog, which) -> {
                        dialog.dismiss();
                        mIsCheckUpdate = false;
                    })
                    .build();
            mUpdateApkDialog.show();
        }
    }

    private void startUpdate(Update update) {
        // The APK goes under the external storage directory, in the Dir.REDCORE_APK_PATH folder,
        // using the file name from the Update. UpdateManager is given only that name, while
        // opening the file uses the full path.
        final File file = new File(
                Environment.getExternalStorageDirectory().getPath()
                        + File.separator + Dir.REDCORE_APK_PATH, update.fileName);
        // The manager is stored in a field so that onActivityResult can forward results to it.
        // Each started update replaces the previous manager.
        updateManager = new UpdateManager(cordova.getContext(), file.getName());
        mDisposable.add(updateManager.updateApk(update, this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(canInstall -> {
                            // The file is opened only when the manager's stream emits true. A
                            // failure shows the throwable's message as a toast.
                            if (canInstall) {
                                IntentTool.openFile(mApplication, file.getPath());
                            }
                        },
                        throwable -> {
                            ToastTool.show(mApplication, throwable.getMessage());
                        }
                ));
    }

    private void handlePushCommand(Event.ExecuteCommand executeCommand) {
        // The three account commands are passed to the page with their own type name. The two
        // update commands refresh the home plugin's data instead. Any other type is ignored.
        String action = executeCommand.pushCommand.type;
        switch (action) {
            case "removeUser":
            case "disableUser":
            case "removeDevice":
                if (mRegisterCallback != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("type", action);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
                    result.setKeepCallback(true);
                    mRegisterCallback.sendPluginResult(result);
                }
                break;
            case "clientUpdate":
            case "updateStrategy":
                // The home plugin is looked up by its service name. The instanceof check also
                // skips the call when no plugin is found and null comes back. The refresh call
                // runs on the IO thread this handler is observed on.
                CordovaPlugin plugin = webView.getPluginManager().getPlugin("EMHomePlugin");
                if (plugin instanceof EMHomePlugin) {
                    ((EMHomePlugin) plugin).pushEventToUpdateHomeData();
                }
                break;
        }
    }

    /**
     * Maps an auto-login failure to a page event. The codes E4001, E3001 and E3004 send
     * "disableUser", and E4002 sends "removeDevice". Other codes, empty codes and non-ApiException
     * errors are ignored.
     */
    void handleAutoLoginException(Throwable throwable) {
        if (throwable instanceof ApiException) {
            ApiException apiException = (ApiException) throwable;
            String errorCode = apiException.mErrorCode;
            if (!TextUtils.isEmpty(errorCode)) {
                switch (errorCode) {
                    case "E4001":
                    case "E3001":
                    case "E3004": {
                        if (mRegisterCallback != null) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("type", "disableUser");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
                            result.setKeepCallback(true);
                            mRegisterCallback.sendPluginResult(result);
                        }
                    }
                    break;
                    case "E4002":
                        if (mRegisterCallback != null) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("type", "removeDevice");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
                            result.setKeepCallback(true);
                            mRegisterCallback.sendPluginResult(result);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the bus, update and download subscriptions when Cordova destroys the plugin.
        mDisposable.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The manager exists only after startUpdate has run, so results that arrive before any
        // download are not forwarded.
        if (updateManager != null) {
            updateManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
