/*
 * Wraps the support-library fingerprint API for authentication and reports each result through
 * Callback. recognize first checks for a secure lock screen and enrolled fingerprints. If either
 * is missing it reports ERROR_CODE_SHOULD_OPEN at once; otherwise it starts authentication with
 * the current CancellationSignal. cancelFingerprintListener cancels that signal. The next
 * recognize call replaces a canceled signal with a new one, so an instance can authenticate again
 * after a cancel.
 */
package com.valtaren.enterplorer.common;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import com.valtaren.enterplorer.R;

public class FingerprintRecognize {
    /**
     * Codes passed to Callback.error. SHOULD_OPEN means fingerprints cannot be used, AUTH_FAILED
     * means a finger did not match, and AUTH_CANCELED covers any error reported by the system.
     */
    public static final int ERROR_CODE_SHOULD_OPEN = 5213;
    public static final int ERROR_CODE_AUTH_FAILED  = 5215;
    public static final int ERROR_CODE_AUTH_CANCELED = 5216;
    private CancellationSignal mCancellationSignal;
    private Context mContext;
    private KeyguardManager mKeyguardManager;
    private FingerprintManagerCompat mFingerprintManagerCompat;

    public FingerprintRecognize(Context context) {
        mContext = context;
        mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        mFingerprintManagerCompat = FingerprintManagerCompat.from(mContext);
        mCancellationSignal = new CancellationSignal();
    }

    public FingerprintRecognize recognize(Callback callback) {
        // A canceled signal stays canceled, so it is replaced before the new attempt is started
        // with it.
        if (mCancellationSignal.isCanceled()) {
            mCancellationSignal = new CancellationSignal();
        }
        if (mKeyguardManager != null && mKeyguardManager.isKeyguardSecure() && mFingerprintManagerCompat.hasEnrolledFingerprints()) {
            // No crypto object is passed and flags are 0, so success only tells the caller that an
            // enrolled finger matched.
            mFingerprintManagerCompat.authenticate(null, 0, mCancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationFailed() {
                    // Fires for each non-matching touch. The sensor keeps listening, so this can
                    // happen several times before success or an error.
                    callback.error(ERROR_CODE_AUTH_FAILED, mContext.getResources().getString(R.string.verify_failed_try_again));
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    callback.success();
                }

                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    String errorMessage;
                    // Only FINGERPRINT_ERROR_CANCELED gets the frequent-operation text. Every error is
                    // reported as ERROR_CODE_AUTH_CANCELED.
                    if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                        errorMessage = mContext.getResources().getString(R.string.upper_limit_try_again);
                    } else {
                        errorMessage = mContext.getResources().getString(R.string.frequent_operation_try_again);
                    }
                    callback.error(ERROR_CODE_AUTH_CANCELED, errorMessage);
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                }

            }, null);
        } else {
            callback.error(ERROR_CODE_SHOULD_OPEN, mContext.getResources().getString(R.string.set_finger_print));
        }
        // Returns this so the caller can keep the instance and later call
        // cancelFingerprintListener on it.
        return this;
    }

    public void cancelFingerprintListener() {
        if (mCancellationSignal != null) mCancellationSignal.cancel();
    }

    public interface Callback {
        void success();

        void error(int errorCode, String errorMessage);
    }
}
