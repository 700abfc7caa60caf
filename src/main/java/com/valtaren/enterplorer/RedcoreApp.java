/*
 * Application subclass that runs once per process at startup. It publishes itself in a static
 * field, then sets up crash handling, the RxJava global error handler, storage, speech and other
 * SDKs in a fixed order. The SDP instance is created only when DeviceTool.getAppName matches the
 * package name. A custom user-info string is kept for reading through the getter and setter.
 */
package com.valtaren.enterplorer;

import android.app.Application;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;

import cn.valtaren.sdp.SDPManager;

import com.valtaren.enterplorer.common.CrashHandler;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.iflytek.cloud.SpeechUtility;
import com.dravevo.core.manager.XCloudSDKManager;

import io.reactivex.plugins.RxJavaPlugins;

public class RedcoreApp extends MultiDexApplication {
    /**
     * Set to this instance at the start of onCreate; null before the application has been created.
     */
    public static Application mApplication;
    private String customUserInfo;

    public String getCustomUserInfo() {
        return this.customUserInfo;
    }

    public void setCustomUserInfo(String customUserInfo) {
        this.customUserInfo = customUserInfo;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        CrashHandler.getInstance().init(this);
        // Errors that reach RxJava with nowhere to go are printed instead of going to the default
        // path, which would crash the process.
        RxJavaPlugins.setErrorHandler(Throwable::printStackTrace);
        RStorage.getInstance().init(this);
        SpeechUtility.createUtility(this, "appid=YOUR_APP_ID");
        // Builds a VM policy with no checks enabled and installs it in place of the current one.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // Only the main process creates the SDP instance
        if (DeviceTool.getAppName(this).equals(getPackageName())) {
            SDPManager.getInstance().createSDP(this);
        }
        setCustomUserInfo("weewewe,weerr");
        XCloudSDKManager.getInstance().configKernel(this);
        initLeakCanary();
    }

    private void initLeakCanary() {
    }
}
