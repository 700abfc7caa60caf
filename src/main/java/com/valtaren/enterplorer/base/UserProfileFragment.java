/*
 * Abstract fragment that receives profile updates: it stores the new profile in its arguments
 * under the shared key, when arguments exist, then passes it to the subclass hook.
 */
package com.valtaren.enterplorer.base;

import android.os.Bundle;

import com.valtaren.enterplorer.entity.UserProfile;

public abstract class UserProfileFragment extends BaseFragment {
    protected abstract void userProfileChanged(UserProfile userProfile);

    public void updateUserProfile(UserProfile userProfile) {
        Bundle args = getArguments();
        // With no arguments the profile is not stored, but the hook still runs.
        if (args != null) {
            args.putParcelable(BaseFragment.ARG_USER_PROFILE, userProfile);
        }
        userProfileChanged(userProfile);
    }
}
