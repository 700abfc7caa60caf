/*
 * Builder base that adds the given profile to the new intent as an extra.
 */
package com.valtaren.enterplorer.base;

import android.content.Context;

import com.valtaren.enterplorer.entity.UserProfile;

public abstract class UserProfileIntentBuilder extends BaseIntentBuilder {
    public UserProfileIntentBuilder(Context packageContext, UserProfile userProfile) {
        super(packageContext);
        // The key matches FixActivity.EXTRA_USER_PROFILE, not the EXTRA_USER_PROFILE of the auth
        // activities.
        getIntent().putExtra("user.profile", userProfile);
    }
}
