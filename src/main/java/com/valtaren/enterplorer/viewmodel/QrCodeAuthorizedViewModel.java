package com.valtaren.enterplorer.viewmodel;

import android.app.Application;

import com.valtaren.enterplorer.base.UserProfileViewModel;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.entity.QrAuthResult;
import com.valtaren.enterplorer.entity.QrRequestAuth;
import com.valtaren.enterplorer.entity.QrResult;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.tools.MLog;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sorts scanned QR text and carries out a QR login on the management server: this device asks to
 * log its user in where the code was shown, then approves or cancels that request.
 * <p>
 * A login code is a JSON object whose "randomId" names the login session that showed it; any
 * other text is an ordinary code handed back to the caller.
 */
public class QrCodeAuthorizedViewModel extends UserProfileViewModel {

    private PublishProcessor<QrResult> mStartAppProcessor = PublishProcessor.create();

    public QrCodeAuthorizedViewModel(Application application, UserProfile userProfile) {
        super(application, userProfile);
    }

    public Flowable<QrResult> getStartAppProcessor() {
        return mStartAppProcessor;
    }

    /**
     * Emits the scanned text on the start-app processor, tagged REDCORE_AUTH for a login code and
     * NORMAL_APP for anything else.
     */
    public void recognizeResult(String result) {
        QrResult.Type type = readRandomId(result) != null
                ? QrResult.Type.REDCORE_AUTH : QrResult.Type.NORMAL_APP;
        mStartAppProcessor.onNext(new QrResult(type, result));
    }

    /**
     * Sends the login request of a scanned login code for this device and the user's company; the
     * server answers with the request, which approval and cancelling name by its device id.
     */
    public Flowable<QrRequestAuth> verifyEnableAuth(String content) {
        UserProfile profile = getUserProfile();
        return withLoading(Net.requestQrAuth(DeviceTool.getDevicesID(mApplication),
                readRandomId(content), profile.company.companyId));
    }

    /**
     * Approves the login request.
     */
    public Flowable<QrAuthResult> authLogin(QrRequestAuth qrRequestAuth) {
        UserProfile profile = getUserProfile();
        // The first argument fills the deviceId of the request, whatever Net names it.
        return withLoading(Net.requestAllowQrAuth(qrRequestAuth.deviceID, profile.user.userID,
                profile.company.companyId));
    }

    /**
     * Withdraws the login request. Nobody waits for the answer: the screen closes at once.
     */
    public void cancelQrCodeAuth(String deviceID) {
        // The argument fills the deviceId of the request, whatever Net names it.
        Net.cancelQrCodeAuth(deviceID)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> MLog.s("qr_login_cancelled:" + deviceID),
                        throwable -> MLog.s("qr_login_cancel_failed:" + throwable.getMessage()));
    }

    /**
     * Runs the request on the io scheduler, delivers on the main thread and shows loading while it
     * is under way.
     */
    private <T> Flowable<T> withLoading(Flowable<T> request) {
        return request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> mLoadingProcessor.onNext(true))
                .doOnNext(t -> mLoadingProcessor.onNext(false))
                .doOnError(throwable -> mLoadingProcessor.onNext(false));
    }

    /**
     * The "randomId" of a login code, or null when the text is not one.
     */
    private static String readRandomId(String content) {
        try {
            String randomId = new JSONObject(content).optString("randomId");
            return randomId.isEmpty() ? null : randomId;
        } catch (JSONException e) {
            return null;
        }
    }
}
