// Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which no registry these machines reach serves.
package com.tbruyelle.rxpermissions2;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

/**
 * Part of the RxPermissions stand-in: a headless fragment that requests permissions through its
 * Activity and receives the user's answer in onRequestPermissionsResult.
 */
public class RxPermissionsFragment extends Fragment {
    private final SparseArray<Pending> mPending = new SparseArray<>();
    private int mNextRequestCode = 1;

    public RxPermissionsFragment() {
        setRetainInstance(true);
    }

    Observable<Permission> request(final String[] permissions) {
        return Observable.create(emitter -> {
            int requestCode = mNextRequestCode++;
            mPending.put(requestCode, new Pending(permissions, emitter));
            requestPermissions(permissions, requestCode);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Pending pending = mPending.get(requestCode);
        if (pending == null) {
            return;
        }
        mPending.remove(requestCode);
        // An interrupted request comes back with no results: every permission counts as denied.
        for (int i = 0; i < pending.permissions.length; i++) {
            String name = pending.permissions[i];
            boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            boolean rationale = !granted && getActivity() != null
                    && getActivity().shouldShowRequestPermissionRationale(name);
            pending.emitter.onNext(new Permission(name, granted, rationale));
        }
        pending.emitter.onComplete();
    }

    private static final class Pending {
        final String[] permissions;
        final ObservableEmitter<Permission> emitter;

        Pending(String[] permissions, ObservableEmitter<Permission> emitter) {
            this.permissions = permissions;
            this.emitter = emitter;
        }
    }
}
