/*
 * Base fragment that records its activity as a weak context when created and keeps a set of Rx
 * subscriptions, which it disposes in onDestroy. The argument key is shared with
 * UserProfileFragment, which stores the profile under it.
 */
package com.valtaren.enterplorer.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;

import java.lang.ref.WeakReference;

public class BaseFragment extends Fragment {
    protected static final String ARG_USER_PROFILE = "user.profile";
    protected WeakReference<Context> mContext;
    protected CompositeDisposable mDisposable = new CompositeDisposable();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The weak reference does not keep the activity alive, so users must check get() for null.
        this.mContext = new WeakReference<>(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once disposed, the set disposes anything added later at once, so subclasses must not
        // subscribe after this.
        this.mDisposable.dispose();
    }
}
