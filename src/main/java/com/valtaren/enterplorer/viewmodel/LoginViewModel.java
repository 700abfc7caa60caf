/*
 * Runs the login screen's reactive flows: it picks a server from the stored list, checks whether
 * this device still needs activation, and logs in by password, after SMS activation, or from saved
 * credentials through LoginRepository, reporting a loading flag on mLoadingProcessor. Most flows
 * start from Flowable.just(1) and chain flatMap steps, so preference reads and network calls
 * happen only on subscription. Nearly every step uses the first entry of the JSON array under
 * SP_SERVER_URL, falling back to Net.DEFAULT_SERVER. Net.init must run before loadUserDataFromNet
 * is called, because it reads Net.sServerEntity at once. login, smsLogin and multiFactorLogin end
 * by initializing DataAwareManager and uploading a login event.
 */
package com.valtaren.enterplorer.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.valtaren.sdp.Fwknop;
import cn.valtaren.sdp.SDPManager;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseViewModel;
import com.valtaren.enterplorer.common.DataAwareManager;
import com.valtaren.enterplorer.common.constant.SplashTo;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.entity.LoginInfo;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.ClNetTool;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.dravevo.redcore.lib.entity.ServerEntity;
import com.dravevo.redcore.lib.tools.NetTool;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;

/**
 * The suppression covers the SharedPreferences.commit() in loadUserDataFromNet, which writes
 * synchronously on whatever thread that chain step runs on.
 */
@SuppressLint("ApplySharedPref")
public class LoginViewModel extends BaseViewModel {

    /**
     * Serves the remote login, SMS and activation calls, and reads the locally stored LoginInfo
     * and UserProfile that multiFactorLogin and autoLogin reuse.
     */
    private LoginRepository mLoginRepository;


    public LoginViewModel(Application application) {
        super(application);
        mLoginRepository = new LoginRepository(application);
    }

    /**
     * Password login with an optional SMS code. It fails with NewDeviceException when isNeedRegist
     * finds no user keys. Otherwise it probes the server, points Net at it with a cleared token
     * and logs in. It then saves the client key for the first stored server URL, and the whole
     * chain fails if that save returns false. The loading flag is toggled only inside
     * loadUserDataFromNet.
     */
    public Flowable<UserProfile> login(final String userName, final String password, final String smsVerifyCode) {
        return isNeedRegist(userName)
                .flatMap(new Function<Boolean, Publisher<Integer>>() {
                    @Override
                    public Publisher<Integer> apply(Boolean isNeedRegist) throws Exception {
                        // 判断是否需要重新激活
                        if (isNeedRegist) {
                            // A typed exception lets subscribers tell "device not activated" apart
                            // from every other login failure.
                            return Flowable.error(new NewDeviceException());
                        } else {
                            // The 1 only carries the flow to the next step, which ignores it.
                            return Flowable.just(1);
                        }
                    }
                })
                .flatMap(new Function<Integer, Publisher<ServerEntity>>() {
                    @Override
                    public Publisher<ServerEntity> apply(Integer empty) throws Exception {
                        return checkAvailableServer(userName);
                    }
                })
                .flatMap(new Function<ServerEntity, Publisher<UserProfile>>() {
                    @Override
                    public Publisher<UserProfile> apply(ServerEntity serverEntity) throws Exception {
                        // Net must point at the chosen server before loadUserDataFromNet is built,
                        // because that method reads Net.sServerEntity as soon as it is called.
                        // Resetting the token to null drops any earlier session's token before the
                        // new login.
                        Net.init(mApplication, userName, serverEntity);
                        Net.resetToken(null); // clear token
                        return loadUserDataFromNet(userName, password, false, smsVerifyCode);
                    }
                })
                .flatMap(new Function<UserProfile, Publisher<UserProfile>>() {
                    @Override
                    public Publisher<UserProfile> apply(UserProfile userProfile) throws Exception {
                        SharedPreferences sharedPreferences =
                                PreferenceManager.getDefaultSharedPreferences(mApplication);
                        // The default is a one-element JSON array holding Net.DEFAULT_SERVER, so
                        // optString(0) yields the default server when nothing was saved. A
                        // malformed stored value makes the JSONArray constructor throw, which
                        // errors the chain.
                        String serverURLArrayStr = sharedPreferences.getString("SP_SERVER_URL",
                                new JSONArray().put(Net.DEFAULT_SERVER).toString());
                        JSONArray jsonArray = new JSONArray(serverURLArrayStr);
                        // The key is stored for the first configured URL together with the user
                        // name, and its boolean result decides whether login succeeds.
                        boolean spaKeySaveRes = SDPManager.getInstance().saveClientKey(mApplication, jsonArray.optString(0), userName);
                        if (spaKeySaveRes) {
                            return Flowable.just(userProfile);
                        } else {
                            return Flowable.error(new Exception("公钥保存失败"));
                        }
                    }
                })
                .map(new Function<UserProfile, UserProfile>() {
                    @Override
                    public UserProfile apply(UserProfile userProfile) throws Exception {
                        // DataAware tracking is enabled only when the profile carries a dataAware
                        // block with enabled set to true; a null block counts as disabled.
                        DataAwareManager.getInstance().init(mApplication, userProfile.dataAware != null && userProfile.dataAware.enabled);
                        DataAwareManager.getInstance().uploadLoginEvent(userProfile);
                        return userProfile;
                    }
                });

    }

    /**
     * Activates the device first and then logs in with isSmsLogin set to true, using the same
     * password for both calls. A false activation result becomes an error.
     * observeOn(Schedulers.io()) moves the later preference reads and network login off the main
     * thread, where the activation flows deliver their results.
     */
    public Flowable<UserProfile> smsLogin(String userName, String password) {
        return activeDevice(userName, password).flatMap(new Function<Boolean, Publisher<Integer>>() {
            @Override
            public Publisher<Integer> apply(Boolean aBoolean) throws Exception {
                // Turning false into an error means subscribers see activation failure only
                // through onError, never as an item.
                if (!aBoolean) return Flowable.error(new Throwable("短信激活失败"));
                else return Flowable.just(1);
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).flatMap(new Function<Integer, Publisher<UserProfile>>() {
            @Override
            public Publisher<UserProfile> apply(Integer integer) throws Exception {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(mApplication);
                String serverURLArrayStr = sharedPreferences.getString("SP_SERVER_URL",
                        new JSONArray().put(Net.DEFAULT_SERVER).toString());
                JSONArray jsonArray = new JSONArray(serverURLArrayStr);
                // Unlike login, no probe is made. The server entity is built directly from the
                // first stored URL, marked successful, with its inner-network flag taken from
                // ClNetTool. getString(0) throws JSONException on an empty array, where optString
                // would not.
                Net.init(mApplication, userName, new ServerEntity(jsonArray.getString(0), ClNetTool.isInnerNet(jsonArray.getString(0)), true));
                Net.resetToken(null);
                return loadUserDataFromNet(userName, password, true, "");
            }
        }).map(new Function<UserProfile, UserProfile>() {
            @Override
            public UserProfile apply(UserProfile userProfile) throws Exception {
                DataAwareManager.getInstance().init(mApplication, userProfile.dataAware != null && userProfile.dataAware.enabled);
                DataAwareManager.getInstance().uploadLoginEvent(userProfile);
                return userProfile;
            }
        }).doOnSubscribe(new Consumer<Subscription>() {
            @Override
            public void accept(Subscription subscription) throws Exception {
                // The loading flag goes true on subscription and false on the first error or on
                // each emitted profile.
                mLoadingProcessor.onNext(true);
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                mLoadingProcessor.onNext(false);
            }
        }).doOnNext(new Consumer<UserProfile>() {
            @Override
            public void accept(UserProfile userProfile) throws Exception {
                mLoadingProcessor.onNext(false);
            }
        });
    }

    /**
     * 加载用户数据
     *
     * @param userName       用户名
     * @param password       密码
     * @param isSmsLogin     是否是是短信激活后登录
     */
    private Flowable<UserProfile> loadUserDataFromNet(final String userName, final String password,
                                                      boolean isSmsLogin, String smsVerifyCode) {
        // This runs as soon as the method is called, not on subscription, so Net.sServerEntity
        // must already be set by Net.init.
        SDPManager.getInstance().setCurrentUser(Net.sServerEntity.serverURL, userName);
        // 验证完毕，加载数据
        return Flowable.just(1).flatMap(new Function<Integer, Publisher<UserProfile>>() {
            @Override
            public Publisher<UserProfile> apply(Integer integer) throws Exception {
                // An empty user name or password fails with the cfg_error message before any
                // network call is made.
                if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password))
                    return mLoginRepository.userLogin(userName, password, isSmsLogin, smsVerifyCode);
                else
                    return Flowable.error(new RuntimeException(mApplication.getString(R.string.cfg_error)));
            }
        }).map(new Function<UserProfile, UserProfile>() {
            // After a successful login, tourist mode is switched off and this server is recorded
            // as SP_CLIENT_LAST_SERVER. multiFactorLogin compares against that value to decide
            // whether the cached profile can be reused.
            @Override
            public UserProfile apply(UserProfile userProfile) throws Exception {
                // 登录成功
                PreferenceManager.getDefaultSharedPreferences(mApplication)
                        .edit()
                        .putBoolean("SP_TOURIST_PATTERN", false)
                        .putString("SP_CLIENT_LAST_SERVER", Net.sServerEntity.serverURL)
                        .commit();
                SDPManager.getInstance().setCurrentUser(Net.sServerEntity.serverURL, userName);
                return userProfile;
            }
        }).doOnSubscribe(new Consumer<Subscription>() {
            @Override
            public void accept(Subscription subscription) throws Exception {
                mLoadingProcessor.onNext(true);
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                mLoadingProcessor.onNext(false);
            }
        }).doOnNext(new Consumer<UserProfile>() {
            @Override
            public void accept(UserProfile userProfile) throws Exception {
                mLoadingProcessor.onNext(false);
            }
        });
    }


    /**
     * 试着定位到一个可用的服务器。
     *
     * @return 可用的服务器地址，若无可用则返回上次登录的地址
     */
    private Flowable<ServerEntity> checkAvailableServer(final String userName) {
        // Reads the stored server list, falling back to Net.DEFAULT_SERVER when it is missing or
        // malformed. Only urlList.get(0) is probed, so for a stored ["a","b"] only "a" is checked.
        // The one probe result goes through zipFs for selection.
        return Flowable.just(1)
                .flatMap(new Function<Integer, Publisher<ServerEntity>>() {
                    @Override
                    public Publisher<ServerEntity> apply(Integer empty) throws Exception {
                        ArrayList<String> urlList = new ArrayList<>();
                        String serverURLArrayStr = PreferenceManager.getDefaultSharedPreferences(mApplication)
                                .getString("SP_SERVER_URL", "");
                        if (!TextUtils.isEmpty(serverURLArrayStr)) {
                            try {
                                JSONArray jsonArray = new JSONArray(serverURLArrayStr);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    urlList.add(jsonArray.optString(i));
                                }
                            } catch (JSONException e) {
                                // A malformed stored string falls back to the default server
                                // instead of failing the login.
                                urlList.add(Net.DEFAULT_SERVER);
                            }
                        } else {
                            urlList.add(Net.DEFAULT_SERVER);
                        }
                        ArrayList<Flowable<ServerEntity>> fs = new ArrayList<>();
                        fs.add(checkServer(userName, urlList.get(0)));
                        return zipFs(fs);
                    }
                });
    }

    /**
     * Flowable.zip waits for every probe in fs to emit once, then picks a server in this order:
     * the first successful inner-network result, the first successful result, the last login
     * server marked unavailable, and the first failed URL marked unavailable. Example: results [A
     * failed, B ok outer, C ok inner] give C. Results [A failed, B ok outer] give B.
     */
    private Flowable<ServerEntity> zipFs(ArrayList<Flowable<ServerEntity>> fs) {
        return Flowable.zip(fs, new Function<Object[], ServerEntity>() {
            @Override
            public ServerEntity apply(Object[] objects) throws Exception {
                List<ServerEntity> availableServerList = new ArrayList<>();
                List<ServerEntity> unAvailableServerList = new ArrayList<>();
                for (Object object : objects) {
                    if (object instanceof ServerEntity) {
                        // 可用且在内网，直接返回该地址即可
                        if (((ServerEntity) object).success && ((ServerEntity) object).isInnerNet) {
                            return (ServerEntity) object;
                        } else if (((ServerEntity) object).success) {
                            availableServerList.add((ServerEntity) object);
                        } else {
                            unAvailableServerList.add((ServerEntity) object);
                        }
                    }
                }
                // 没有可用的内网地址，若有可用的地址，返回第一个
                if (availableServerList.size() > 0) {
                    return availableServerList.get(0);
                }
                // 若所有的地址都不可用，优先返回上次的登录地址，并将其设置为不可用
                // 若没有上次的登录地址，那么返回第一个不可用的地址
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplication);
                String lastUrl = sharedPreferences.getString("SP_CLIENT_LAST_SERVER", "");
                String serverUrl = lastUrl;
                if (TextUtils.isEmpty(serverUrl) && unAvailableServerList.size() > 0) {
                    serverUrl = unAvailableServerList.get(0).serverURL;
                }
                // The entity comes back with success false instead of an error. login does not
                // check that flag, so it still goes on to Net.init and a login attempt against
                // this URL.
                return new ServerEntity(serverUrl, false, false);
            }
        });
    }


    /**
     * Probes url + "/nginx_status" with 15-second connect, write and read timeouts. A non-2xx
     * response gives success false and isInner false. Any exception, whether timeout, IO or knock
     * failure, is turned by onErrorReturnItem into ServerEntity(url, false, false), so zipFs
     * always receives an item and never an error.
     */
    private Flowable<ServerEntity> checkServer(final String userName, final String url) {
        return Flowable.just(url).observeOn(Schedulers.io()).map(new Function<String, ServerEntity>() {
            @Override
            public ServerEntity apply(String s) throws Exception {
                String serverNginxStatusUrl = s + "/nginx_status";
                // A new client is built for each probe, so the interceptor captures this call's
                // url and userName.
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(15L, TimeUnit.SECONDS)
                        .writeTimeout(15L, TimeUnit.SECONDS)
                        .readTimeout(15L, TimeUnit.SECONDS)
                        .addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                // Before the request proceeds, a Fwknop instance built for this
                                // user and the host and port that NetTool derives from url sends a
                                // knock.
                                String fwknopIP = NetTool.getFwknopIP(url);
                                int fwknopPort = NetTool.getFwknopPort(url);
                                Fwknop initFwknop = new Fwknop(mApplication, userName,
                                        fwknopIP, fwknopPort, 0);
                                initFwknop.knock();
                                return chain.proceed(chain.request());
                            }
                        }).build();
                Request request = new Request.Builder().url(serverNginxStatusUrl).build();
                Call call = okHttpClient.newCall(request);
                Response response = call.execute();

                boolean isSuccess = response.isSuccessful();
                // The body is never read, so the response is closed at once to release its
                // connection.
                response.close();
                String serverUrl;
                boolean isInner;
                if (isSuccess) {
                    serverUrl = url;
                    // The inner-network check runs only for a reachable server; a failed probe is
                    // always marked as not inner.
                    isInner = ClNetTool.isInnerNet(serverUrl);
                } else {
                    serverUrl = url;
                    isInner = false;
                }
                return new ServerEntity(serverUrl, isInner, isSuccess);
            }
        }).onErrorReturnItem(new ServerEntity(url, false, false)).observeOn(Schedulers.io());
    }

    /**
     * 自动登录
     *
     * @return UserProfile
     */
    public Flowable<UserProfile> multiFactorLogin() {
        // Automatic login from stored credentials. It checks activation, probes the server, and
        // reuses the cached UserProfile without a network login when the probed server equals
        // SP_CLIENT_LAST_SERVER and the token is still valid. Any other server triggers a full
        // login through loadUserDataFromNet. Missing credentials, a missing profile or token, or
        // an expired token each end in an error.
        return Flowable.just(1).flatMap(new Function<Integer, Publisher<Boolean>>() {
            @Override
            public Publisher<Boolean> apply(Integer o) throws Exception {
                // Empty defaults send a null LoginInfo to the same "not null" error as blank
                // credentials.
                String localUserName = "", localPassword = "";
                LoginInfo loginInfo = mLoginRepository.queryLoginInfo();
                if (loginInfo != null) {
                    localUserName = loginInfo.userName;
                    localPassword = loginInfo.password;
                }
                if (!TextUtils.isEmpty(localUserName) && !TextUtils.isEmpty(localPassword)) {
                    return isNeedRegist(localUserName);
                } else {
                    return Flowable.error(new RuntimeException(mApplication.getString(R.string.company_name_user_name_password_not_null)));
                }
            }
        }).flatMap(new Function<Boolean, Publisher<ServerEntity>>() {
            @Override
            public Publisher<ServerEntity> apply(Boolean isNeedAct) throws Exception {
                if (isNeedAct) {
                    return Flowable.error(new LoginViewModel.NewDeviceException());
                } else {
                    // Querying again here relies on the first step having already rejected a null
                    // LoginInfo.
                    LoginInfo loginInfo = mLoginRepository.queryLoginInfo();
                    return checkAvailableServer(loginInfo.userName);
                }
            }
        }).flatMap(new Function<ServerEntity, Publisher<UserProfile>>() {
            @Override
            public Publisher<UserProfile> apply(ServerEntity serverEntity) throws Exception {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(mApplication);
                String lastServerUrl =
                        sharedPreferences.getString("SP_CLIENT_LAST_SERVER", "");
                // The current user is set before branching, so both the cached and the network
                // path see it.
                SDPManager.getInstance().setCurrentUser(serverEntity.serverURL, mLoginRepository.queryLoginInfo().userName);
                if (!TextUtils.isEmpty(lastServerUrl) && lastServerUrl.equals(serverEntity.serverURL)) {
                    // 服务器地址匹配
                    UserProfile userProfile = mLoginRepository.queryUserProfile();
                    if (userProfile != null) {
                        if (userProfile.token == null) {
                            return Flowable.error(new RuntimeException(mApplication.getString(R.string.no_token_can_not_login)));
                        } else {
                            long tokenExpiredDate = userProfile.token.expiryDate;
                            long deltaMillis =
                                    PreferenceManager.getDefaultSharedPreferences(mApplication).getLong("SP_DATE_TIME_DELTA", 0);
                            if ((System.currentTimeMillis() + deltaMillis) < tokenExpiredDate) {
                                String name = mLoginRepository.queryLoginInfo().userName;
                                // Net is initialized without resetToken on the cached path, unlike
                                // the network path below.
                                Net.init(mApplication, name, serverEntity);
                                // Token 未过期，直接使用本地用户数据登录
                                return Flowable.just(userProfile);
                            } else {
                                return Flowable.error(new RuntimeException(mApplication.getString(R.string.refresh_token_expired_re_login)));
                            }
                        }

                    } else {
                        return Flowable.error(new RuntimeException("用户数据获取失败"));
                    }
                } else {
                    // 服务器地址不匹配,登录服务器，刷新Token
                    String localUserName = "", localPassword = "";
                    LoginInfo loginInfo = mLoginRepository.queryLoginInfo();
                    if (loginInfo != null) {
                        localUserName = loginInfo.userName;
                        localPassword = loginInfo.password;
                    }
                    if (!TextUtils.isEmpty(localUserName) && !TextUtils.isEmpty(localPassword)) {
                        // Net.init must come before loadUserDataFromNet, which reads
                        // Net.sServerEntity when called. The cleared token makes this a fresh
                        // login.
                        Net.init(mApplication, localUserName, serverEntity);
                        Net.resetToken(null);
                        return loadUserDataFromNet(localUserName, localPassword, false, "");
                    } else {
                        return Flowable.error(new RuntimeException(mApplication.getString(R.string.company_name_user_name_password_not_null)));
                    }
                }
            }
        }).map(new Function<UserProfile, UserProfile>() {
            @Override
            public UserProfile apply(UserProfile userProfile) throws Exception {
                DataAwareManager.getInstance().init(mApplication, userProfile.dataAware != null && userProfile.dataAware.enabled);
                DataAwareManager.getInstance().uploadLoginEvent(userProfile);
                return userProfile;
            }
        });
    }

    /**
     * 自动登录
     *
     * @return UserProfile
     */
    Flowable<UserProfile> autoLogin() {
        // Logs in straight through the repository with stored credentials. There is no activation
        // check, server probe, Net.init or DataAware step, and the loading flag wraps only the
        // repository call.
        return Flowable.just(1).flatMap(new Function<Integer, Publisher<UserProfile>>() {
            @Override
            public Publisher<UserProfile> apply(Integer integer) throws Exception {
                String localUserName = "", localPassword = "";
                LoginInfo loginInfo = mLoginRepository.queryLoginInfo();
                if (loginInfo != null) {
                    localUserName = loginInfo.userName;
                    localPassword = loginInfo.password;
                }
                if (!TextUtils.isEmpty(localUserName) && !TextUtils.isEmpty(localPassword)) {
                    return mLoginRepository.userLogin(localUserName, localPassword, false, "")
                            .doOnSubscribe(new Consumer<Subscription>() {
                                @Override
                                public void accept(Subscription subscription) throws Exception {
                                    mLoadingProcessor.onNext(true);
                                }
                            }).doOnError(new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    mLoadingProcessor.onNext(false);
                                }
                            }).doOnNext(new Consumer<UserProfile>() {
                                @Override
                                public void accept(UserProfile userProfile) throws Exception {
                                    mLoadingProcessor.onNext(false);
                                }
                            });
                } else {
                    return Flowable.error(new RuntimeException(mApplication.getString(R.string.company_name_user_name_password_not_null)));
                }
            }
        });
    }

    /**
     * Picks the verification screen from stored lock flags in a fixed order: gesture, then
     * fingerprint, face and vocal, and finally normal login. Example: with both fingerprint and
     * face set, FINGERPRINT_LOCK_VERIFY is returned.
     */
    public Flowable<Integer> getLoginType() {
        return Flowable.just(1).map(new Function<Integer, Integer>() {
            @Override
            public Integer apply(Integer integer) throws Exception {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(mApplication);
                if (sharedPreferences.getBoolean("SP_GESTURE_LOCK_SET", false))
                    return SplashTo.GESTURE_LOCK_VERIFY;// 手势
                else if (sharedPreferences.getBoolean("SP_FINGERPRINT_LOCK_SET", false))
                    return SplashTo.FINGERPRINT_LOCK_VERIFY;// 指纹
                else if (sharedPreferences.getBoolean("SP_FACE_DETECTION_LOCK_SET", false))
                    return SplashTo.FACE_DETECTION_VERIFY;// 刷脸
                else if (sharedPreferences.getBoolean("SP_VOCAL_VERIFY_LOCK_SET", false))
                    return SplashTo.VOCAL_LOCK_VERIFY;// 语音验证
                else
                    return SplashTo.NORMAL_LOGIN;// 未设置锁
            }
        });
    }


    /**
     * Net.APP_TYPE is read when this method is called, not on subscription. The value 2 selects
     * the HTTP path, and any other value selects the Fwknop-based path.
     */
    public Flowable<Boolean> registDevice(final String userName, final String password) {
        if (Net.APP_TYPE == 2) {
            return sendSmsByHttp(userName, password);
        }
        return sendSmsByUdp(userName, password);
    }

    /**
     * The preference read and Net.init run immediately at call time, not on subscription. The
     * repository's SMS request then decides the result. SDPManager.initKey runs only after a true
     * result.
     */
    private Flowable<Boolean> sendSmsByHttp(final String userName, final String password) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mApplication);
        String serverURLArrayStr = sharedPreferences.getString("SP_SERVER_URL",
                new JSONArray().put(Net.DEFAULT_SERVER).toString());
        final String serverUrl;
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(serverURLArrayStr);
        } catch (JSONException e) {
            // A malformed list falls back to the default server, as checkAvailableServer does.
            jsonArray = new JSONArray().put(Net.DEFAULT_SERVER);
        }
        // A missing first entry gives an empty URL rather than an exception.
        serverUrl = jsonArray.optString(0, "");
        ServerEntity serverEntity = new ServerEntity(serverUrl, ClNetTool.isInnerNet(serverUrl), true);
        Net.init(mApplication, userName, serverEntity);
        return mLoginRepository.sendSmsByHttp(userName, password).doOnNext(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (aBoolean) {
                    SDPManager.getInstance().initKey(mApplication, serverUrl, userName);
                }
            }
        });
    }

    /**
     * Fwknop sends the SMS request to the host and port derived from the first stored URL, and a
     * return code of 0 counts as success. initKey runs whatever the result. Work runs on the io
     * scheduler and the result is delivered on the main thread.
     */
    private Flowable<Boolean> sendSmsByUdp(final String name, final String password) {
        return Flowable.just(1).flatMap(new Function<Integer, Publisher<Boolean>>() {
            @Override
            public Publisher<Boolean> apply(Integer o) throws Exception {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(mApplication);
                String serverURLArrayStr = sharedPreferences.getString("SP_SERVER_URL",
                        new JSONArray().put(Net.DEFAULT_SERVER).toString());
                JSONArray jsonArray = new JSONArray(serverURLArrayStr);
                String serverUrl = jsonArray.optString(0, "");
                String fwknopIP = NetTool.getFwknopIP(serverUrl);
                int fwknopPort = NetTool.getFwknopPort(serverUrl);
                Fwknop fwknop = new Fwknop(mApplication, name, fwknopIP, fwknopPort, 0);
                int sendSmsCode = fwknop.sendSms(name, password);
                boolean isSuccess = sendSmsCode == 0;
                SDPManager.getInstance().initKey(mApplication, serverUrl, name);
                return Flowable.just(isSuccess);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * 激活设备
     *
     * @param userName 用户名
     * @param password 密码
     * @return 激活状态
     */
    public Flowable<Boolean> activeDevice(String userName, String password) {

        // The same Net.APP_TYPE check as registDevice, made at call time, chooses between the HTTP
        // and Fwknop activation paths.
        if (Net.APP_TYPE == 2) {
            return activeByHttp(userName, password);
        }
        return activeByUdp(userName, password);
    }

    /**
     * Sends the device id, the user name, the password, the first stored URL and Fwknop's initial
     * SPA data to the repository's HTTP activation. The doOnError sits on the outer chain, so any
     * failure here, including JSON parsing of the stored list, resets the SDPManager key.
     */
    private Flowable<Boolean> activeByHttp(final String userName, final String password) {
        return Flowable.just(1).flatMap(new Function<Integer, Publisher<Boolean>>() {
            @Override
            public Publisher<Boolean> apply(Integer o) throws Exception {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(mApplication);
                String serverURLArrayStr = sharedPreferences.getString("SP_SERVER_URL",
                        new JSONArray().put(Net.DEFAULT_SERVER).toString());
                JSONArray jsonArray = new JSONArray(serverURLArrayStr);
                String serverUrl = jsonArray.optString(0, "");

                String fwknopIP = NetTool.getFwknopIP(serverUrl);
                int fwknopPort = NetTool.getFwknopPort(serverUrl);
                Fwknop fwknop = new Fwknop(mApplication, userName, fwknopIP, fwknopPort, 0);

                return mLoginRepository.activeDeviceByHttp(userName, DeviceTool.getDevicesID(mApplication),
                        fwknop.getInitSpaData(userName, password), password, serverUrl).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                SDPManager.getInstance().resetKey();
            }
        });
    }

    /**
     * Activates through Fwknop.deviceActive. Return code 0 maps to true and any other code to
     * false, so only exceptions reach onError. The result is delivered on the main thread.
     */
    private Flowable<Boolean> activeByUdp(final String userName, final String password) {
        return Flowable.just(1).flatMap(new Function<Integer, Publisher<Boolean>>() {
            @Override
            public Publisher<Boolean> apply(Integer o) throws Exception {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(mApplication);
                String serverURLArrayStr = sharedPreferences.getString("SP_SERVER_URL",
                        new JSONArray().put(Net.DEFAULT_SERVER).toString());
                JSONArray jsonArray = new JSONArray(serverURLArrayStr);
                String fwknopIP = NetTool.getFwknopIP(jsonArray.optString(0));
                int fwknopPort = NetTool.getFwknopPort(jsonArray.optString(0));

                Fwknop fwknop = new Fwknop(mApplication, userName, fwknopIP, fwknopPort, 0);

                int smsRes = fwknop.deviceActive(userName, password);

                if (smsRes == 0) {
                    return Flowable.just(true);
                } else {
                    return Flowable.just(false);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * 判断用户名下的是否需要注册。
     *
     * @param userName 用户名
     * @return true:表示需要进行设备激活
     */
    public Flowable<Boolean> isNeedRegist(final String userName) {
        // Each call first runs SDPManager.initKey for the first stored server and this user. The
        // result is true when no user keys exist after that, which tells login and
        // multiFactorLogin to raise NewDeviceException. The result is delivered on the main
        // thread.
        return Flowable.just(1).flatMap(new Function<Integer, Publisher<Boolean>>() {
            @Override
            public Publisher<Boolean> apply(Integer integer) throws Exception {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(mApplication);
                String serverURLArrayStr = sharedPreferences.getString("SP_SERVER_URL",
                        new JSONArray().put(Net.DEFAULT_SERVER).toString());
                JSONArray jsonArray = new JSONArray(serverURLArrayStr);
                final String serverUrl = jsonArray.optString(0, "");
                SDPManager.getInstance().initKey(mApplication, serverUrl, userName);
                return Flowable.just(!SDPManager.getInstance().isUserKeysExists());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Carries no message; login and multiFactorLogin emit it when isNeedRegist returns true.
     */
    public static class NewDeviceException extends Exception {
    }
}
