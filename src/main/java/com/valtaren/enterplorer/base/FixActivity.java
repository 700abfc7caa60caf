/*
 * Base activity for the app's screens. Before the parent setup it creates the subscription set,
 * starts the push service and applies the stored screenshot setting. A restored instance is sent
 * back to the splash screen; otherwise it draws the watermark and listens on the bus for watermark
 * and screenshot config updates. Every resume forces portrait, and the subscription set is
 * disposed in onPause when finishing, or else in onDestroy.
 */
package com.valtaren.enterplorer.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.valtaren.enterplorer.common.RxBus;
import com.valtaren.enterplorer.common.Watermark;
import com.valtaren.enterplorer.entity.Event;
import com.valtaren.enterplorer.entity.StrategyConfig;
import com.valtaren.enterplorer.service.GetuiPushService;
import com.valtaren.enterplorer.tools.LeakTool;
import com.valtaren.enterplorer.tools.ViewTool;
import com.valtaren.enterplorer.ui.activity.SplashActivity;
import com.igexin.sdk.PushManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

@SuppressLint({"Registered"})
public class FixActivity extends AppCompatActivity implements Watermark {
    public static final String EXTRA_USER_PROFILE = "user.profile";
    // Created first in onCreate and set to null once disposed; subclasses add their subscriptions
    // after super.onCreate returns.
    protected CompositeDisposable mDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Created before anything else so it exists even on the restore path, where subclass
        // onCreate code still adds subscriptions.
        this.mDisposable = new CompositeDisposable();
        PushManager.getInstance().initialize(getApplicationContext(), GetuiPushService.class);
        // Runs before super.onCreate, so the window flag is set before any content is attached.
        initScreenShots();
        super.onCreate(savedInstanceState);
        // A restored activity restarts the app from the splash screen
        if (savedInstanceState != null) {
            Intent intent = new SplashActivity.SplashIntentBuilder(this).getIntent();
            startActivity(intent);
            finish();
            // Returns only from this method: subclass onCreate bodies still run after
            // super.onCreate, on an activity that is already finishing.
            return;
        }
        setWatermark();
        // Rebuilds the watermark each time the event is posted; the event's contents are not read.
        this.mDisposable.add(RxBus.getDefault().toFlowable(Event.UpdateWaterMarkConfig.class).observeOn(AndroidSchedulers.mainThread()).subscribe(config -> setWatermark()));
        this.mDisposable.add(RxBus.getDefault().toFlowable(Event.UpdateScreenShotConfig.class).observeOn(AndroidSchedulers.mainThread()).subscribe(config -> updateScreenShots(config.mStrategyConfig)));
    }

    private void initScreenShots() {
        // A missing key reads as false, leaving the window without FLAG_SECURE; true sets
        // FLAG_SECURE, which keeps this window out of screenshots and screen recordings.
        if (PreferenceManager.getDefaultSharedPreferences(getApplication()).getBoolean("SP_CLIENT_IS_CAN_SCREENSHOTS", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    // Stores the new setting and, when it changed, sets or clears the window flag as onCreate
    // does. A null screenShot changes nothing.
    private void updateScreenShots(StrategyConfig strategyConfig) {
        // The old value is read before it is overwritten, so the flag changes only on a change:
        // stored false and status true sets FLAG_SECURE, stored true and status false clears it.
        boolean isShouldScreenshot = PreferenceManager.getDefaultSharedPreferences(getApplication()).getBoolean("SP_CLIENT_IS_CAN_SCREENSHOTS", false);
        if (strategyConfig.screenShot != null) {
            PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().putBoolean("SP_CLIENT_IS_CAN_SCREENSHOTS", strategyConfig.screenShot.status).apply();
            if (isShouldScreenshot != strategyConfig.screenShot.status) {
                // The splash screen stores the value but keeps its flag.
                if (!(this instanceof SplashActivity)) {
                    // The mask limits the change to FLAG_SECURE, so a value of 0 clears just that
                    // flag.
                    getWindow().setFlags(strategyConfig.screenShot.status ? WindowManager.LayoutParams.FLAG_SECURE : 0, WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        }
    }

    @Override
    public void setWatermark() {
        // Implements the Watermark interface; MultiAuthActivity overrides this with an empty body.
        ViewTool.initWatermarkView(this);
    }

    @Override
    protected void onResume() {
        // Applied again on every resume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released here when finishing, else in onDestroy; after this the field is null, so
        // nothing more may be added.
        if (isFinishing() && this.mDisposable != null) {
            this.mDisposable.dispose();
            this.mDisposable = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Null here when onPause has already disposed it while finishing.
        if (this.mDisposable != null) {
            this.mDisposable.dispose();
            this.mDisposable = null;
        }
        LeakTool.fixHuaWeiMemoryLeak();
        super.onDestroy();
    }
}
