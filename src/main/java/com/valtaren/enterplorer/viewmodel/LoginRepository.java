package com.valtaren.enterplorer.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import com.valtaren.enterplorer.base.BaseRepository;
import com.valtaren.enterplorer.data.DeviceInfo;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.Company;
import com.valtaren.enterplorer.entity.DataAware;
import com.valtaren.enterplorer.entity.LoginInfo;
import com.valtaren.enterplorer.entity.SSO;
import com.valtaren.enterplorer.entity.Strategy;
import com.valtaren.enterplorer.entity.Token;
import com.valtaren.enterplorer.entity.User;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.tools.EncTool;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.reactivex.Flowable;

/**
 * Login requests to the management server, and the logged-in user kept in the store: one User,
 * Company, SSO, Strategy, Token, DataAware and LoginInfo at a time.
 */
class LoginRepository extends BaseRepository {

    private BoxStore mBoxStore;

    LoginRepository(Application application) {
        super(application);
        mBoxStore = RStorage.getInstance().getBoxStore();
    }

    /**
     * Logs in with the password, and with the SMS verification code when one is given; a login by
     * SMS code (isSmsLogin) sends the code as the password and as the SMS code. A successful login
     * of a known device is stored and its token is handed to Net for the calls that follow; a new
     * device's is not, until the verification code has known it.
     */
    Flowable<UserProfile> userLogin(String userName, String password, boolean isSmsLogin, String smsVerifyCode) {
        String deviceInfo = new DeviceInfo().allInfo(mApplication);
        if (isSmsLogin) {
            smsVerifyCode = password;
        }
        Flowable<UserProfile> login = TextUtils.isEmpty(smsVerifyCode)
                ? Net.login(userName, password, deviceInfo)
                : Net.login(userName, password, deviceInfo, true, smsVerifyCode);
        return login.map(userProfile -> {
            if (userProfile.isNewDevice) {
                return userProfile;
            }
            LoginInfo loginInfo = new LoginInfo();
            loginInfo.userName = userName;
            loginInfo.password = EncTool.encrypt(DeviceTool.getDevicesID(mApplication), password);
            mBoxStore.runInTx(() -> {
                replace(LoginInfo.class, loginInfo);
                replace(User.class, userProfile.user);
                replace(Company.class, userProfile.company);
                replace(SSO.class, userProfile.sso);
                replace(Strategy.class, userProfile.strategy);
                replace(Token.class, userProfile.token);
                replace(DataAware.class, userProfile.dataAware);
            });
            Net.resetToken(userProfile.token, userProfile.user != null ? userProfile.user.userID : "");
            return userProfile;
        });
    }

    private <T> void replace(Class<T> clazz, T entity) {
        Box<T> box = mBoxStore.boxFor(clazz);
        box.removeAll();
        if (entity != null) {
            box.put(entity);
        }
    }

    /**
     * The last login, its password decrypted: the store keeps it encrypted with the device id.
     */
    LoginInfo queryLoginInfo() {
        LoginInfo stored = mBoxStore.boxFor(LoginInfo.class).query().build().findFirst();
        if (stored == null) {
            return null;
        }
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.userName = stored.userName;
        loginInfo.password = EncTool.decrypt(DeviceTool.getDevicesID(mApplication), stored.password);
        return loginInfo;
    }

    /**
     * The profile of the last login, or null when no user is stored.
     */
    UserProfile queryUserProfile() {
        User user = mBoxStore.boxFor(User.class).query().build().findFirst();
        if (user == null) {
            return null;
        }
        return new UserProfile(user,
                mBoxStore.boxFor(Company.class).query().build().findFirst(),
                mBoxStore.boxFor(SSO.class).query().build().findFirst(),
                mBoxStore.boxFor(Strategy.class).query().build().findFirst(),
                mBoxStore.boxFor(Token.class).query().build().findFirst(),
                mBoxStore.boxFor(DataAware.class).query().build().findFirst());
    }

    /**
     * Asks the server to send the activation SMS for this device; true once it accepted.
     */
    Flowable<Boolean> sendSmsByHttp(String userName, String password) {
        return Net.sendSms(userName, new DeviceInfo().allInfo(mApplication)).map(empty -> true);
    }

    /**
     * Activates the device with the SMS code and the SPA activation data; true once the server
     * accepted.
     */
    Flowable<Boolean> activeDeviceByHttp(String userName, String deviceId, String spaData, String smsCode,
                                         String serverUrl) {
        return Net.activeDevice(userName, deviceId, spaData, smsCode, serverUrl).map(empty -> true);
    }
}
