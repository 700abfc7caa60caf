package com.valtaren.enterplorer.entity;

/**
 * What a tab of the web container is opened with: the app, the ids of the adapter apps and the
 * logged-in user's profile.
 */
public class CoreTabCfg {

    public String[] adapterIDs;
    public WebApp application;
    public UserProfile userProfile;

    public CoreTabCfg(String[] adapterIDs, WebApp application, UserProfile userProfile) {
        this.adapterIDs = adapterIDs;
        this.application = application;
        this.userProfile = userProfile;
    }
}
