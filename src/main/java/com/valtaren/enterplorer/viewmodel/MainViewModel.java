package com.valtaren.enterplorer.viewmodel;

import android.app.Application;

import com.valtaren.enterplorer.base.UserProfileViewModel;
import com.valtaren.enterplorer.common.ConfigManager;
import com.valtaren.enterplorer.entity.AppSWAInfo;
import com.valtaren.enterplorer.entity.HomeData;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.igexin.sdk.PushManager;

import io.reactivex.Flowable;

import java.util.ArrayList;

/**
 * The home page of a logged-in user: the app groups, the password-keeper (SWA) list and the
 * refreshed user information, the push alias of the user, and the auto login with the stored
 * account.
 */
public class MainViewModel extends UserProfileViewModel {

    private MainRepository mMainRepository;

    public MainViewModel(Application application, UserProfile userProfile) {
        super(application, userProfile);
        mMainRepository = new MainRepository(application);
    }

    /**
     * Logs in again with the stored account and password. The new profile is also sent to the
     * profile subscribers.
     */
    public Flowable<UserProfile> shouldAutoLogin() {
        return new LoginViewModel(mApplication).autoLogin()
                .doOnNext(this::userProfileChange);
    }

    /**
     * Reads the user's current strategy version first and keeps it, starts the company, strategy
     * and gateway configuration fetches, then loads the app groups, the SWA list and the user
     * information. The refreshed user and company go to the profile subscribers.
     */
    public Flowable<HomeData> loadHomeData() {
        UserProfile userProfile = getUserProfile();
        String companyId = userProfile.company.companyId;
        String userId = userProfile.user.userID;
        int version = userProfile.strategy != null ? userProfile.strategy.version : 0;
        return mMainRepository.getVersions(companyId, userId, DeviceTool.getDevicesID(mApplication), version)
                .flatMap(strategy -> {
                    mMainRepository.saveStrategy(strategy);
                    userProfile.strategy = strategy;
                    ConfigManager.getInstance().fetchCompanyConfig(companyId);
                    ConfigManager.getInstance().fetchStrategyConfig(strategy.activeId);
                    ConfigManager.getInstance().fetchGatewayMap(mApplication, userProfile);
                    return Flowable.zip(
                            mMainRepository.getAppGroups(userId),
                            mMainRepository.getSWAInfoList(userId),
                            mMainRepository.reGetUserInfo(companyId, userId),
                            (appCenterData, swaInfos, newUserInfo) -> {
                                HomeData homeData = new HomeData();
                                homeData.appCenterData.content = appCenterData;
                                homeData.swaInfoData.content = swaInfos;
                                homeData.newUserInfo = newUserInfo;
                                return homeData;
                            });
                })
                .doOnNext(homeData -> {
                    userProfile.user = homeData.newUserInfo.user;
                    userProfile.company = homeData.newUserInfo.company;
                    userProfileChange(userProfile);
                });
    }

    /**
     * Null until loadHomeData has emitted.
     */
    public String[] getAdapterPackageIDs() {
        return mMainRepository.getAdapterPackageIDs();
    }

    public ArrayList<AppSWAInfo> compareLocal(ArrayList<AppSWAInfo> swaInfos) {
        return mMainRepository.compareLocal(swaInfos);
    }

    /**
     * Pushes for this user reach this device from now on; the alias is the user ID.
     */
    public void bindAlias() {
        PushManager.getInstance().bindAlias(mApplication, getUserProfile().user.userID);
    }

    /**
     * Stops the pushes for this user on this device only.
     */
    public void unBindAlias() {
        PushManager.getInstance().unBindAlias(mApplication, getUserProfile().user.userID, true);
    }
}
