package com.valtaren.enterplorer.viewmodel;

import android.app.Application;

import com.valtaren.enterplorer.base.UserProfileViewModel;
import com.valtaren.enterplorer.entity.UserProfile;

/**
 * The safety settings of the logged-in user: its profile is what the lock screens (gesture, face,
 * voice) are opened for.
 */
public class SettingViewModel extends UserProfileViewModel {

    public SettingViewModel(Application application, UserProfile userProfile) {
        super(application, userProfile);
    }
}
