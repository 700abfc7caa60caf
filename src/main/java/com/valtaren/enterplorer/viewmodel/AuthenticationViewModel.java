package com.valtaren.enterplorer.viewmodel;

import android.app.Application;

import com.valtaren.enterplorer.base.BaseViewModel;
import com.valtaren.enterplorer.data.DeviceInfo;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.entity.Empty;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

/**
 * Verifies the user's mobile number with an SMS code, which frees the user's other devices for
 * this one ("untieDevice"). Uses the server Net was last set up for by a login.
 */
public class AuthenticationViewModel extends BaseViewModel {

    public AuthenticationViewModel(Application application) {
        super(application);
    }

    /**
     * Asks the server to send a code to the mobile number.
     */
    public Flowable<Empty> getAuthCode(String mobile) {
        return Net.getAuthCode(mobile).subscribeOn(Schedulers.io());
    }

    /**
     * Submits the code sent to the mobile number, with this device's details.
     */
    public Flowable<Empty> authCode(String mobile, String code) {
        return Net.authCode(mobile, code, new DeviceInfo().allInfo(mApplication)).subscribeOn(Schedulers.io());
    }
}
