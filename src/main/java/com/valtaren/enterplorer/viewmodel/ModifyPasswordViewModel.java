package com.valtaren.enterplorer.viewmodel;

import android.app.Application;

import com.valtaren.enterplorer.base.UserProfileViewModel;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.LoginInfo;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.tools.EncTool;

import io.objectbox.Box;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

/**
 * Changes the login password of the user on the server.
 */
public class ModifyPasswordViewModel extends UserProfileViewModel {

    public ModifyPasswordViewModel(Application application, UserProfile userProfile) {
        super(application, userProfile);
    }

    /**
     * Once the server took the new password, the stored login (used by auto login and by the
     * type 1 password-keeper entries) gets it too.
     */
    public Completable modifyPassword(String oldPassword, String newPassword) {
        return Net.modifyPassword(DeviceTool.getDevicesID(mApplication), oldPassword, newPassword)
                .doOnNext(empty -> {
                    Box<LoginInfo> loginInfoBox = RStorage.getInstance().getBoxStore().boxFor(LoginInfo.class);
                    LoginInfo loginInfo = loginInfoBox.query().build().findFirst();
                    if (loginInfo != null) {
                        loginInfo.password = EncTool.encrypt(DeviceTool.getDevicesID(mApplication), newPassword);
                        loginInfoBox.put(loginInfo);
                    }
                })
                .ignoreElements()
                .subscribeOn(Schedulers.io());
    }
}
