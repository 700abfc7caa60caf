package com.valtaren.enterplorer.viewmodel;

import android.app.Application;

import com.valtaren.enterplorer.base.BaseViewModel;
import com.valtaren.enterplorer.entity.User;
import com.valtaren.enterplorer.entity.UserProfile;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

/**
 * The signed-in user shown at the top of the unlock screens, read from the store.
 */
public class UserHeaderViewModel extends BaseViewModel {

    private LoginRepository mLoginRepository;

    public UserHeaderViewModel(Application application) {
        super(application);
        mLoginRepository = new LoginRepository(application);
    }

    /**
     * Emits the stored user, then completes; completes without an item when no user is stored.
     */
    public Flowable<User> queryUserInfo() {
        return Flowable.create(emitter -> {
            UserProfile profile = mLoginRepository.queryUserProfile();
            if (profile != null) {
                emitter.onNext(profile.user);
            }
            emitter.onComplete();
        }, BackpressureStrategy.LATEST);
    }
}
