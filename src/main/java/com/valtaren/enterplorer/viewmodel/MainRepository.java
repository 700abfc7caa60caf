/*
 * Bridges the main screen's network calls in Net with local ObjectBox storage, using boxes opened
 * once in the constructor. User, company and strategy are each kept as a single row, replaced by
 * clearing the box and putting the new object inside one transaction. getAppGroups runs the
 * server's app list through three mapping steps: it reorders one app in tourist mode, splits the
 * groups into two lists, and records the adapter app ids that getAdapterPackageIDs later returns.
 * compareLocal reconciles the server's SWA list with stored SWAData rows and attaches decrypted
 * credentials, using the device id as the key.
 */
package com.valtaren.enterplorer.viewmodel;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseRepository;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.AppCenterData;
import com.valtaren.enterplorer.entity.AppGroup;
import com.valtaren.enterplorer.entity.AppInfo;
import com.valtaren.enterplorer.entity.AppSWAAccount;
import com.valtaren.enterplorer.entity.AppSWAInfo;
import com.valtaren.enterplorer.entity.Company;
import com.valtaren.enterplorer.entity.IncrementVersion;
import com.valtaren.enterplorer.entity.LoginInfo;
import com.valtaren.enterplorer.entity.NewUserInfo;
import com.valtaren.enterplorer.entity.SWAData;
import com.valtaren.enterplorer.entity.SWAData_;
import com.valtaren.enterplorer.entity.Strategy;
import com.valtaren.enterplorer.entity.Token;
import com.valtaren.enterplorer.entity.User;
import com.valtaren.enterplorer.entity.WebApp;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.tools.EncTool;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder.StringOrder;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

class MainRepository extends BaseRepository {

    private BoxStore mBoxStore;
    private Box<Strategy> mStrategyBox;
    private Box<SWAData> mSWADataBox;
    private Box<Token> mTokenBox;
    private String mDeviceID = "";
    /**
     * Stays null until the last mapping step of a getAppGroups stream has run;
     * getAdapterPackageIDs hands it out as is.
     */
    private String[] mAdapterPackageIDs;

    MainRepository(Application application) {
        super(application);
        mBoxStore = RStorage.getInstance().getBoxStore();
        mStrategyBox = mBoxStore.boxFor(Strategy.class);
        mSWADataBox = mBoxStore.boxFor(SWAData.class);
        mTokenBox = mBoxStore.boxFor(Token.class);
        // Read once here; compareLocal passes it to EncTool.decrypt as the key for stored
        // passwords.
        mDeviceID = DeviceTool.getDevicesID(mApplication.getApplicationContext());
    }

    /**
     * Nothing is written until the Flowable is subscribed; the write then runs on the subscribing
     * thread and the same user object is emitted once.
     */
    Flowable<User> saveUser(User user) {
        return Flowable.create(emitter -> {
            updateUser(user);
            emitter.onNext(user);
        }, BackpressureStrategy.BUFFER);
    }

    private void updateUser(User user) {
        // Clearing and putting inside one transaction means readers never see an empty box, and
        // the box ends up holding only this user.
        mBoxStore.runInTx(() -> {
            Box<User> boxUser = mBoxStore.boxFor(User.class);
            if (boxUser != null) {
                boxUser.removeAll();
                boxUser.put(user);
            }
        });
    }

    /**
     * Same replace pattern as updateUser, so at most one Strategy row exists and it is always the
     * latest one saved.
     */
    void saveStrategy(Strategy strategy) {
        mBoxStore.runInTx(() -> {
            mStrategyBox.removeAll();
            mStrategyBox.put(strategy);
        });
    }

    /**
     * Builds a Strategy from the active strategy id and the version of the first child entry with
     * type 1. For children [{type 2, v5}, {type 1, v7}, {type 1, v9}] the version is 7; with no
     * type 1 child, or a null or empty list, it is 0.
     */
    Flowable<Strategy> getVersions(String companyId, String userId, String deviceId, int currentVersion) {
        return Net.pullIncrementVersion(companyId, userId, currentVersion).map(incrementVersion -> {
            String activeId = incrementVersion.activeStrategyId;
            int version = 0;
            if (incrementVersion.versionList != null && incrementVersion.versionList.size() > 0) {
                for (IncrementVersion.ChildVersion cVer : incrementVersion.versionList) {
                    if (cVer.type == 1) {
                        version = cVer.version;
                        break;
                    }
                }
            }
            return new Strategy(activeId, version);
        });
    }

    Flowable<IncrementVersion> getIncrementVersion(String companyId, String userId, int version) {
        return Net.pullIncrementVersion(companyId, userId, version);
    }

    Flowable<AppCenterData> getAppGroups(String userId) {
        return Net.pullApps(userId).map(appGroups -> {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplication);
            // Tourist mode is read from default shared preferences on every emission, so a change
            // applies to the next load.
            boolean bTouristPattern = sharedPreferences.getBoolean("SP_TOURIST_PATTERN", false);
            // The new list holds the same group objects, so reordering a group's appInfos below
            // also changes the groups in dataList.
            ArrayList<AppGroup> dataList = new ArrayList<>(appGroups);
            if (bTouristPattern) {
                for (AppGroup group : appGroups) {
                    ArrayList<AppInfo> appInfos = group.appInfos;
                    for (AppInfo appInfo : appInfos) {
                        if (appInfo.name.equals(mApplication.getResources().getString(R.string.document_preview_online))) {
                            // Returning right after the move keeps the loop from iterating a list
                            // that was just changed. Only the first match is moved, to the third
                            // place, or last in a group with fewer than two other apps.
                            appInfos.remove(appInfo);
                            // Example: in a group of five apps with the match at index 4, removal
                            // leaves four apps, and the app is inserted at index 2.
                            appInfos.add(Math.min(2, appInfos.size()), appInfo);
                            return dataList;
                        }
                    }
                }
            }
            return dataList;
        }).map(appGroups -> {
            // Market apps always go to the normal group, and also to the adapter group when
            // visible; non-market apps go only to the adapter group. Example: visible market A,
            // hidden market B and non-market C give normal [A, B] and adapter [A, C].
            ArrayList<AppGroup> normalGroups = new ArrayList<>();
            ArrayList<AppGroup> adapterGroups = new ArrayList<>();
            for (AppGroup appGroup : appGroups) {
                AppGroup tmpNormalGroup = new AppGroup();
                tmpNormalGroup.id = appGroup.id;
                tmpNormalGroup.appGroupName = appGroup.appGroupName;
                tmpNormalGroup.type = appGroup.type;
                tmpNormalGroup.appInfos = new ArrayList<>();

                AppGroup tmpAdapterGroup = new AppGroup();
                tmpAdapterGroup.id = appGroup.id;
                tmpAdapterGroup.appGroupName = appGroup.appGroupName;
                tmpAdapterGroup.type = appGroup.type;
                tmpAdapterGroup.appInfos = new ArrayList<>();

                ArrayList<AppInfo> appInfos = appGroup.appInfos;
                // A null or empty app list leaves both copies empty, so neither copy of that group
                // is added below.
                if (appInfos != null && appInfos.size() > 0) {
                    for (AppInfo appInfo : appInfos) {
                        if (appInfo.isMarketApplication) {
                            tmpNormalGroup.appInfos.add(appInfo);
                            if (appInfo.isVisible)
                            tmpAdapterGroup.appInfos.add(appInfo);
                        } else {
                            tmpAdapterGroup.appInfos.add(appInfo);
                        }
                    }
                }

                // Groups that end up with no apps are dropped from each list independently.
                if (tmpNormalGroup.appInfos.size() > 0)
                    normalGroups.add(tmpNormalGroup);
                if (tmpAdapterGroup.appInfos.size() > 0)
                    adapterGroups.add(tmpAdapterGroup);
            }
            return new AppCenterData(adapterGroups, normalGroups);
        }).map(appCenterData -> {
            // Collects the appId of every TYPE_ADAPTER app across all groups in
            // appCenterData.appGroups.
            if (appCenterData.appGroups != null) {
                ArrayList<AppInfo> appInfoList = new ArrayList<>();
                for (AppGroup group : appCenterData.appGroups)
                    appInfoList.addAll(group.appInfos);

                List<String> arrPackageId = new ArrayList<>();
                for (AppInfo appInfo : appInfoList)
                    if (appInfo.type == WebApp.TYPE_ADAPTER)
                        arrPackageId.add(appInfo.appId);
                // Replaced on each emission; when appGroups is null the ids from the previous load
                // are kept.
                mAdapterPackageIDs = arrPackageId.toArray(new String[arrPackageId.size()]);
            }
            return appCenterData;
        });
    }

    Flowable<ArrayList<AppSWAInfo>> getSWAInfoList(String userId) {
        return Net.pullSwaInfo(userId)
                .map(this::compareLocal);
    }

    /**
     * All reads and writes to SWAData happen in one transaction. Each server entry is matched to a
     * stored row by URL, ignoring case, and rows for URLs no longer sent are deleted afterwards.
     */
    ArrayList<AppSWAInfo> compareLocal(ArrayList<AppSWAInfo> swaInfos) {
        mBoxStore.runInTx(() -> {
            List<String> currentSwaUrls = new ArrayList<>();
            for (AppSWAInfo swaInfo : swaInfos) {//处理网络上面的数据
                String netUrl = swaInfo.url;
                currentSwaUrls.add(netUrl);

                int type = swaInfo.loginType;

                SWAData swaData = mSWADataBox.query().equal(SWAData_.url, netUrl, StringOrder.CASE_INSENSITIVE).build().findUnique();
                if (swaData != null) {//存在，比较前后是否一致
                    String userName = "", password = "";
                    // Login type 1 takes the user name from the server alias and the password from
                    // the stored LoginInfo.
                    if (1 == type) {
                        userName = swaInfo.alias;
                        password = getLoginPassword();
                    } else if (2 == type) {
                        // Type 2 keeps the user's saved credentials unless the stored row came
                        // from type 1. In that case the row is replaced with blank credentials, so
                        // no account is attached.
                        if (swaData.loginType != 1) {
                            userName = swaData.userName;
                            password = swaData.password;
                        } else {
                            SWAData oldSwaData = swaData;
                            swaData = new SWAData(netUrl, swaInfo.type, swaInfo.loginType, swaInfo.userNameXPath, swaInfo.passwordXPath, swaInfo.btnXPath, "", "");
                            mSWADataBox.remove(oldSwaData);
                            mSWADataBox.put(swaData);
                        }
                    }
                    // The account needs both values. The row is then rewritten with the server's
                    // current type and XPaths while keeping the still-encrypted password. For
                    // login types other than 1 and 2, an existing row is left untouched.
                    if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
                        swaInfo.appSWAAccount = new AppSWAAccount(netUrl, userName, EncTool.decrypt(mDeviceID,password));
                        mSWADataBox.remove(swaData);
                        swaData = new SWAData(netUrl, swaInfo.type, swaInfo.loginType, swaInfo.userNameXPath, swaInfo.passwordXPath, swaInfo.btnXPath, userName, password);
                        mSWADataBox.put(swaData);
                    }
                } else {
                    // An unknown URL is stored only for type 1; other types have no credentials to
                    // save yet. Blank credentials leave it without an account, as above.
                    if (1 == type) {
                        String userName = swaInfo.alias;
                        String password = getLoginPassword();
                        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password))
                            swaInfo.appSWAAccount = new AppSWAAccount(swaInfo.url, userName, EncTool.decrypt(mDeviceID,password));
                        swaData = new SWAData(netUrl, swaInfo.type, swaInfo.loginType, swaInfo.userNameXPath, swaInfo.passwordXPath, swaInfo.btnXPath, userName, password);
                        mSWADataBox.put(swaData);
                    }
                }
            }

            // Runs after the loop so that currentSwaUrls holds every URL the server sent.
            List<SWAData> swaDataList = mSWADataBox.getAll();
            for (SWAData data : swaDataList) {
                if (!currentSwaUrls.contains(data.url))
                    mSWADataBox.remove(data);
            }
        });
        // Set after the transaction: true exactly for entries that received an account above.
        for (AppSWAInfo swaInfo : swaInfos) {
            swaInfo.isPasswordExsit = swaInfo.appSWAAccount != null;
        }
        return swaInfos;
    }

    /**
     * Returns the password of the single LoginInfo row, or an empty string when there is none;
     * callers treat an empty result as missing credentials.
     */
    private String getLoginPassword() {
        String pwd = "";
        Box<LoginInfo> loginInfoBox = mBoxStore.boxFor(LoginInfo.class);
        LoginInfo loginInfo = loginInfoBox.query().build().findUnique();
        if (loginInfo != null) {
            pwd = loginInfo.password;
        }
        return pwd;
    }

    /**
     * Returns null until getAppGroups has emitted at least once.
     */
    String[] getAdapterPackageIDs() {
        return mAdapterPackageIDs;
    }

    Flowable<NewUserInfo> reGetUserInfo(String companyId, String userId) {
        // A response missing either the company or the user becomes an error with a localized
        // message, and nothing is stored. Otherwise user and company are replaced in separate
        // transactions before the info is emitted.
        return Net.reGetUserInfo(companyId, userId).flatMap(newUserInfo -> {
            if (newUserInfo.company == null || newUserInfo.user == null) {
                return Flowable.error(new RuntimeException(mApplication.getString(R.string.get_user_error)));
            } else {
                updateUser(newUserInfo.user);
                updateCompany(newUserInfo.company);
                return Flowable.just(newUserInfo);
            }
        });
    }

    private void updateCompany(Company company) {
        // Same replace-in-one-transaction pattern as updateUser, leaving only this company stored.
        mBoxStore.runInTx(() -> {
            Box<Company> boxCompany = mBoxStore.boxFor(Company.class);
            if (boxCompany != null) {
                boxCompany.removeAll();
                boxCompany.put(company);
            }
        });
    }

    public void clearToken() {
        if (null != mTokenBox)
            mTokenBox.removeAll();
    }
}
