package com.valtaren.enterplorer.viewmodel;

import android.app.Application;

import com.valtaren.enterplorer.base.UserProfileViewModel;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.entity.UserAvatar;
import com.valtaren.enterplorer.entity.UserProfile;

import io.reactivex.Flowable;

/**
 * Uploads a new avatar picture for the user.
 */
public class UserAvatarViewModel extends UserProfileViewModel {

    private MainRepository mMainRepository;

    public UserAvatarViewModel(Application application, UserProfile userProfile) {
        super(application, userProfile);
        mMainRepository = new MainRepository(application);
    }

    /**
     * Loading is on while the upload runs. The avatar address the server answers with is stored
     * with the user and sent to the profile subscribers.
     */
    public Flowable<UserAvatar> changeUserAvatar(String photoPath) {
        UserProfile userProfile = getUserProfile();
        return Net.modifyUserAvatar(userProfile.company.companyId, userProfile.user.userID, photoPath)
                .flatMap(userAvatar -> {
                    userProfile.user.userAvatar = userAvatar.avatarUrl;
                    return mMainRepository.saveUser(userProfile.user).map(user -> userAvatar);
                })
                .doOnNext(userAvatar -> {
                    mLoadingProcessor.onNext(false);
                    userProfileChange(userProfile);
                })
                .doOnSubscribe(subscription -> mLoadingProcessor.onNext(true))
                .doOnError(throwable -> mLoadingProcessor.onNext(false));
    }
}
