package com.valtaren.enterplorer.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.valtaren.enterplorer.common.RxBus;
import com.valtaren.enterplorer.entity.Event;
import com.valtaren.enterplorer.tools.ToastTool;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

@SuppressLint({"Registered"})
public class BaseActivity extends FixActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mDisposable.add(RxBus.getDefault().toFlowable(Event.RefreshTokenExpired.class).observeOn(AndroidSchedulers.mainThread()).subscribe(expired -> refreshTokenExpired(expired.errorMessage)));
        // delay runs on RxJava's computation scheduler, so observeOn is needed to call finish() on
        // the main thread.
        this.mDisposable.add(RxBus.getDefault().toFlowable(Event.ActivityFinish.class).delay(300L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(finishEvent -> finish()));
    }

    // Shows the message, then closes this screen; FloatAuthActivity overrides it with an empty
    // body.
    protected void refreshTokenExpired(String errorMessage) {
        ToastTool.show(this, errorMessage);
        // Skips a second finish() when the activity is already closing.
        if (!isFinishing()) {
            finish();
        }
    }

    protected Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }
}
