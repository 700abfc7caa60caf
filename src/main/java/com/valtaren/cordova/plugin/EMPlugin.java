/*
 * Base class for the app's Cordova plugins. It holds the Application, the JSON key names used in
 * replies and a subscription container, and it clears that container whenever a SafeExit event is
 * posted on the bus.
 */
package com.valtaren.cordova.plugin;

import android.app.Application;

import com.valtaren.enterplorer.common.RxBus;
import com.valtaren.enterplorer.entity.Event;

import io.reactivex.disposables.CompositeDisposable;

import org.apache.cordova.CordovaPlugin;

public class EMPlugin extends CordovaPlugin {
    static final String KEY_METHOD_NAME = "methodName";
    static final String KEY_MESSAGE = "message";
    static final String KEY_SHOW_MESSAGE = "showMessage";
    protected Application mApplication;
    protected CompositeDisposable mDisposable = new CompositeDisposable();
    // Kept apart from mDisposable, which safeExit clears; released at destroy.
    private final CompositeDisposable mSafeExitDisposable = new CompositeDisposable();

    @Override
    protected void pluginInitialize() {
        // The application context is taken from the web view, so it is null until Cordova calls
        // pluginInitialize.
        mApplication = (Application) webView.getContext().getApplicationContext();
        mSafeExitDisposable.add(
                RxBus.getDefault().toFlowable(Event.SafeExit.class)
                        .subscribe(event -> safeExit(), Throwable::printStackTrace)
        );
    }

    protected void safeExit() {
        // clear disposes the current subscriptions but leaves the container usable, so subclasses
        // can add new work after an exit.
        mDisposable.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDisposable.clear();
        mSafeExitDisposable.clear();
    }
}
