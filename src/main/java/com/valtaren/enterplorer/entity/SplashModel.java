package com.valtaren.enterplorer.entity;

/**
 * The profile of the user logged in at start, with the code of the lock screen to show first.
 */
public class SplashModel {

    public UserProfile userProfile;
    public int type;

    public SplashModel(UserProfile userProfile, int type) {
        this.userProfile = userProfile;
        this.type = type;
    }
}
