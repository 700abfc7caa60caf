package com.valtaren.enterplorer.viewmodel;

import android.app.Application;

import com.valtaren.enterplorer.base.BaseViewModel;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.AppSWAAccount;
import com.valtaren.enterplorer.entity.AppSWAInfo;
import com.valtaren.enterplorer.entity.SWAData;
import com.valtaren.enterplorer.entity.SWAData_;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.tools.EncTool;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder.StringOrder;
import io.reactivex.Flowable;

/**
 * The account the password keeper fills in for one SWA app. It is kept on the device only, as the
 * SWAData of the app's url with the password encrypted with the device ID; MainRepository's
 * compareLocal reads it back.
 */
public class SWAPwdManageViewModel extends BaseViewModel {

    private AppSWAInfo mAppSWAInfo;

    public SWAPwdManageViewModel(Application application, AppSWAInfo appSWAInfo) {
        super(application);
        mAppSWAInfo = appSWAInfo;
    }

    /**
     * Replaces the stored entry of the app's url, and gives the app the account in plain text.
     */
    public Flowable<AppSWAInfo> saveConfig(String account, String password) {
        return Flowable.fromCallable(() -> {
            BoxStore boxStore = RStorage.getInstance().getBoxStore();
            Box<SWAData> swaDataBox = boxStore.boxFor(SWAData.class);
            String encrypted = EncTool.encrypt(DeviceTool.getDevicesID(mApplication), password);
            boxStore.runInTx(() -> {
                SWAData oldSwaData = swaDataBox.query()
                        .equal(SWAData_.url, mAppSWAInfo.url, StringOrder.CASE_INSENSITIVE)
                        .build().findUnique();
                if (oldSwaData != null) {
                    swaDataBox.remove(oldSwaData);
                }
                swaDataBox.put(new SWAData(mAppSWAInfo.url, mAppSWAInfo.type, mAppSWAInfo.loginType,
                        mAppSWAInfo.userNameXPath, mAppSWAInfo.passwordXPath, mAppSWAInfo.btnXPath,
                        account, encrypted));
            });
            mAppSWAInfo.appSWAAccount = new AppSWAAccount(mAppSWAInfo.url, account, password);
            mAppSWAInfo.isPasswordExsit = true;
            return mAppSWAInfo;
        });
    }
}
