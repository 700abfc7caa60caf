/*
 * Base view model holding the Application and a loading stream; refresh emits true on it, and
 * MultiAuthActivity shows its loading dialog on true and hides it on false.
 */
package com.valtaren.enterplorer.base;

import android.app.Application;

import io.reactivex.Flowable;
import io.reactivex.processors.PublishProcessor;

public class BaseViewModel implements ViewModel {
    protected Application mApplication;
    /**
     * A PublishProcessor keeps no last value, so a subscriber sees only what is emitted after it
     * subscribes.
     */
    protected PublishProcessor<Boolean> mLoadingProcessor = PublishProcessor.create();

    protected BaseViewModel(Application application) {
        this.mApplication = application;
    }

    public Flowable<Boolean> getLoadingProcessor() {
        return this.mLoadingProcessor;
    }

    public void refresh() {
        this.mLoadingProcessor.onNext(true);
    }
}
