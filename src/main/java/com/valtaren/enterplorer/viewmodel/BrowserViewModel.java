package com.valtaren.enterplorer.viewmodel;

import android.app.Application;

import com.valtaren.enterplorer.base.UserProfileViewModel;
import com.valtaren.enterplorer.entity.UserProfile;

/**
 * View model of the web container (WebFragment): holds the signed-in user's profile its tabs are
 * opened with.
 */
public class BrowserViewModel extends UserProfileViewModel {

    public BrowserViewModel(Application application, UserProfile userProfile) {
        super(application, userProfile);
    }
}
