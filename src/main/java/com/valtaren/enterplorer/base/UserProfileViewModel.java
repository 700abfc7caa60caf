/*
 * View model that keeps the current profile in a BehaviorProcessor. The constructor seeds it and
 * userProfileChange replaces it. getUserProfile reads the latest value, and each subscriber gets
 * the latest value at once and then every later change.
 */
package com.valtaren.enterplorer.base;

import android.app.Application;

import com.valtaren.enterplorer.entity.UserProfile;

import io.reactivex.processors.BehaviorProcessor;

public class UserProfileViewModel extends BaseViewModel {
    protected BehaviorProcessor<UserProfile> mUserProfileProcessor = BehaviorProcessor.create();

    public UserProfileViewModel(Application application, UserProfile userProfile) {
        super(application);
        // RxJava processors reject null, so a null profile here throws.
        this.mUserProfileProcessor.onNext(userProfile);
    }

    public BehaviorProcessor<UserProfile> getUserProfileProcessor() {
        return this.mUserProfileProcessor;
    }

    public UserProfile getUserProfile() {
        return this.mUserProfileProcessor.getValue();
    }

    public void userProfileChange(UserProfile userProfile) {
        // Each call reaches current subscribers; a null profile throws here too.
        this.mUserProfileProcessor.onNext(userProfile);
    }
}
