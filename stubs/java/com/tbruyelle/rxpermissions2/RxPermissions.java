// Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which no registry these machines reach serves.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * Stand-in for com.tbruyelle.rxpermissions2.RxPermissions: asks an Activity's user for runtime
 * permissions. Permissions already granted are answered at once, when subscribed; the others are
 * requested through the Activity (by a headless fragment, which gets the result) and answered
 * when the user has decided. Subscribe on the main thread.
 */
public class RxPermissions {
    private static final String FRAGMENT_TAG = "com.tbruyelle.rxpermissions2.RxPermissions";

    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    /**
     * Emits one Boolean: true only when every permission is granted.
     */
    public Observable<Boolean> request(final String... permissions) {
        return requestEach(permissions)
                .all(permission -> permission.granted)
                .toObservable();
    }

    /**
     * Emits one Permission for each permission, then completes.
     */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> {
            List<Permission> granted = new ArrayList<>();
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (isGranted(permission)) {
                    granted.add(new Permission(permission, true, false));
                } else {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                return Observable.fromIterable(granted);
            }
            return Observable.fromIterable(granted)
                    .concatWith(fragment().request(missing.toArray(new String[0])));
        });
    }

    private boolean isGranted(String permission) {
        // Before Android 6 every permission is granted at install.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private RxPermissionsFragment fragment() {
        FragmentManager fragmentManager = mActivity.getFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        return fragment;
    }
}
