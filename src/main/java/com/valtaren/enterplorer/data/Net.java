/*
 * Builds the Retrofit clients that every static request method here delegates to, for one login
 * name and server. init must run first, and after RStorage.init, because it reads the first stored
 * Token and User from the ObjectBox store, hands them to the shared Client and registers a
 * callback on it; before init, mApi, downloadApi and mClient are null. The callback's
 * beforeIntercept and the download client's network interceptor both send a Fwknop knock when the
 * server URL yields a knock IP and port, and add a User-Account header with the login name.
 * Refreshed tokens reported by Client are written back into the stored Token row, and token errors
 * are posted on RxBus.
 */
package com.valtaren.enterplorer.data;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;

import cn.valtaren.sdp.Fwknop;
import cn.valtaren.sdp.SDPManager;

import com.valtaren.enterplorer.common.RxBus;
import com.valtaren.enterplorer.entity.AppGroup;
import com.valtaren.enterplorer.entity.AppSWAInfo;
import com.valtaren.enterplorer.entity.CompanyConfig;
import com.valtaren.enterplorer.entity.DataAwareLocation;
import com.valtaren.enterplorer.entity.Device;
import com.valtaren.enterplorer.entity.Empty;
import com.valtaren.enterplorer.entity.Event;
import com.valtaren.enterplorer.entity.FwknopDomain;
import com.valtaren.enterplorer.entity.IMUserInfo;
import com.valtaren.enterplorer.entity.IncrementVersion;
import com.valtaren.enterplorer.entity.NewToken;
import com.valtaren.enterplorer.entity.NewUserInfo;
import com.valtaren.enterplorer.entity.QrAuthResult;
import com.valtaren.enterplorer.entity.QrRequestAuth;
import com.valtaren.enterplorer.entity.StrategyConfig;
import com.valtaren.enterplorer.entity.Token;
import com.valtaren.enterplorer.entity.User;
import com.valtaren.enterplorer.entity.UserAvatar;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.entity.Value;
import com.valtaren.enterplorer.tools.MLog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dravevo.redcore.lib.entity.ServerEntity;
import com.dravevo.redcore.lib.net.Client;

import com.dravevo.redcore.lib.net.ResponseStatus;
import com.dravevo.redcore.lib.net.converter.CoreConverterFactory;
import com.dravevo.redcore.lib.tools.NetTool;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.reactivex.Completable;
import io.reactivex.Flowable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class Net {
  public static final String DEFAULT_SERVER = "https://saas.server.example";

  /**
   * Retrofit proxy for Api on entity.serverURL; each init call replaces it, so later requests use
   * the newest server and login name.
   */
  private static Api mApi;
  public static final String USER_ACCOUNT = "User-Account";
  public static final String USER_AGENT = "User-Agent";
  public static final String USER_AGENT_VALUE = "RedcoreMobile|Enterplorer";
  public static int APP_TYPE = 2;
  /**
   * Both Retrofit clients are built from this Client's OkHttpClient, and both resetToken methods
   * pass tokens into it, so init must set it before either is used.
   */
  private static Client mClient;
  private static DownloadApi downloadApi;

  /**
   * Server passed to the latest init call; null until init runs.
   */
  public static ServerEntity sServerEntity;

  public static void init(Application application, String username, ServerEntity entity) {
    sServerEntity = entity;
    ArrayList<String> servers = new ArrayList<>();
    servers.add(entity.serverURL);
    SDPManager.getInstance().setOnlyKnockServers(servers);
    mClient = new Client(application, entity);
    // getBoxStore returns null until RStorage.init has run, which would make this line throw
    // NullPointerException.
    BoxStore boxStore = RStorage.getInstance().getBoxStore();
    Box<Token> tokenBox = boxStore.boxFor(Token.class);
    User curUser = boxStore.boxFor(User.class).query().build().findFirst();
    // Only the first stored Token and User are read; with no token both tokens are passed as empty
    // strings, and with no user the id is empty.
    resetToken(tokenBox.query().build().findFirst(), curUser != null ? curUser.userID : "");
    mClient.setCallback(new Client.Callback() {
      @Override
      public Request beforeIntercept(Request request) {

        // Knock IP and port are derived from the server URL anew for each intercepted request; an
        // empty IP or a port of -1 skips the knock, but the request still proceeds.
        String fwknopIP = NetTool.getFwknopIP(entity.serverURL);

        int fwknopPort = NetTool.getFwknopPort(entity.serverURL);

        if (!TextUtils.isEmpty(fwknopIP) && fwknopPort != -1) {
          MLog.s("okHttp_knock:" + fwknopIP + ":" + fwknopPort);
          // The Fwknop object is built per request with the username captured by this init call.
          new Fwknop(application, username, fwknopIP, fwknopPort, 0).knock();
        }

        // OkHttp's addHeader appends, so a request that already has User-Account gains a second
        // value rather than a replacement.
        return request
           .newBuilder()
           .addHeader(USER_ACCOUNT, username)
           .build();
      }

      @Override
      public void onTokenError(String errMsg) {
        // Only posts the event; the stored token is left as is, and any sign-out is up to RxBus
        // subscribers.
        RxBus.getDefault().post(new Event.RefreshTokenExpired(errMsg));
      }

      @Override
      public void onTokenUpdate(String result) {
        Gson gson = new Gson();
        // The same JSON is parsed twice: as ResponseStatus to check for an error, then as NewToken
        // for the new token pair.
        ResponseStatus respStatus = gson.fromJson(result, ResponseStatus.class);
        if (!respStatus.isError()) {
          NewToken newToken = gson.fromJson(result, NewToken.class);
          // Both new tokens must be non-empty; otherwise the stored token is kept unchanged.
          if (newToken != null
                  && !TextUtils.isEmpty(newToken.token.accessToken)
                  && !TextUtils.isEmpty(newToken.token.refreshToken)) {
            // 此处不做切线程，用于更新token
            boxStore.runInTx(() -> {
              Token oldToken = tokenBox.query().build().findFirst();
              // The new pair is only saved over an existing row; with no stored token nothing is
              // written.
              if (oldToken != null) {
                oldToken.accessToken = newToken.token.accessToken;
                oldToken.refreshToken = newToken.token.refreshToken;
                // Clearing the box before put leaves exactly this one Token, which the findFirst
                // reads in init rely on.
                tokenBox.removeAll();
                tokenBox.put(oldToken);
              }
            });
          }
        }
      }
    });

    MLog.s("client_init_thread:" + Thread.currentThread().toString());
    // newBuilder().build() gives a client with the same settings, interceptors and connection pool
    // as the Client's own.
    OkHttpClient client = mClient
       .getClient()
       .newBuilder()
       .build();
    // CoreConverterFactory converts every Api response body, and the RxJava2 adapter lets Api
    // methods return Flowable or Completable.
    mApi = new Retrofit.Builder()
       .addConverterFactory(CoreConverterFactory.create())
       .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
       .client(client)
       .baseUrl(entity.serverURL)
       .build().create(Api.class);

    // No converter is added, so downloads come back as raw Response<ResponseBody>; the knock and
    // header come from the network interceptor below instead of the Client callback.
    downloadApi = new Retrofit.Builder()
       .baseUrl("http://127.0.0.1")
       .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
       .client(mClient
          .getClient()
          .newBuilder()
          .addNetworkInterceptor(chain -> {
                // Same knock-and-header step as beforeIntercept; as a network interceptor it runs
                // for each network request, including each redirect hop.
                Request originalRequest = chain.request();
                String fwknopIP = NetTool.getFwknopIP(entity.serverURL);
                int fwknopPort = NetTool.getFwknopPort(entity.serverURL);
                if (!TextUtils.isEmpty(fwknopIP) && fwknopPort != -1) {
                  MLog.s("okHttp_knock:" + fwknopIP + ":" + fwknopPort);
                  new Fwknop(application, username, fwknopIP, fwknopPort, 0).knock();
                }
                return chain.proceed(originalRequest
                   .newBuilder()
                   .addHeader(USER_ACCOUNT, username)
                   .build());

              }
          )
          .build()
       ).build().create(DownloadApi.class);
  }

  /**
   * A null token resets both tokens to empty strings; the user id is always passed as empty here.
   */
  public static void resetToken(Token token) {
    mClient.resetToken(token == null ? "" : token.accessToken,
       token == null ? "" : token.refreshToken, "");
  }

  /**
   * Same as the one-argument form, but passes the given user id to the Client.
   */
  public static void resetToken(Token token, String userId) {
    mClient.resetToken(token == null ? "" : token.accessToken,
       token == null ? "" : token.refreshToken, userId);
  }

  public static Flowable<UserProfile> login(String loginName, String password, String deviceInfo) {
    return mApi.login(loginName, password, deviceInfo);
  }

  public static Flowable<UserProfile> login(String loginName, String password, String deviceInfo,
                                            boolean withSms, String smsCode) {
    // withSms travels as the string true or false beside the SMS code.
    return mApi.login(loginName, password, deviceInfo, withSms ? "true" : "false",
       smsCode);
  }

  public static Flowable<ArrayList<AppGroup>> pullApps(String userId) {
    return mApi.pullApps(userId);
  }

  public static Flowable<ArrayList<AppSWAInfo>> pullSwaInfo(String userId) {
    return mApi.pullSwaInfo(userId);
  }

  public static Flowable<CompanyConfig> fetchCompanyConfig(String companyId) {
    return mApi.fetchCompanyConfig(companyId);
  }

  public static Flowable<IncrementVersion> pullIncrementVersion(String companyId, String userId,
                                                                int version) {
    return mApi.pullIncrementVersion(companyId, userId, version);
  }

  public static Flowable<UserAvatar> modifyUserAvatar(String enterpriseId, String userId,
                                                      String photoPath) {
    // Flowable.just(0).map defers the file check and multipart building until subscription, on the
    // subscriber's scheduler, so a missing file reaches the caller as onError with a
    // RuntimeException instead of being thrown here.
    return Flowable
       .just(0)
       .map(integer -> {
         File file = new File(photoPath);

         if (!file.exists()) {
           throw new RuntimeException("文件不存在");
         }

         Map<String, RequestBody> fileFormData = new HashMap<>();
         RequestBody requestFile =
            RequestBody.create(MediaType.parse("image/*"), file);
         RequestBody enterpriseIdRequestBody =
            RequestBody.create(MediaType.parse("text/plain"), enterpriseId);
         RequestBody idRequestBody =
            RequestBody.create(MediaType.parse("text/plain"), userId);

         fileFormData.put("companyId", enterpriseIdRequestBody);
         fileFormData.put("id", idRequestBody);

         // The key carries the filename into the part header: Retrofit writes form-data; name=" +
         // key + ", so a key of photo"; filename="a.jpg becomes name="photo"; filename="a.jpg".
         // Uri.encode turns spaces and non-ASCII letters in the name into %XX escapes.
         fileFormData.put("photo\"; filename=\""
            + Uri.encode(file.getName()), requestFile);

         return fileFormData;
       })
       .flatMap(map -> mApi.modifyUserAvatar(map));

  }

  public static Flowable<QrRequestAuth> requestQrAuth(String deviceId, String randomID,
                                                      String enterpriseId) {
    // The randomID argument goes into the JSON body under the key randomId, next to deviceId and
    // companyId.
    JsonObject object = new JsonObject();
    object.addProperty("deviceId", deviceId);
    object.addProperty("randomId", randomID);
    object.addProperty("companyId", enterpriseId);

    return mApi.requestQrCodeAuth(object);
  }

  public static Flowable<QrAuthResult> requestAllowQrAuth(String deviceId, String identity,
                                                          String companyId) {
    // deviceId is passed to the Api call separately; only identity and companyId form the JSON
    // body.
    JsonObject object = new JsonObject();
    object.addProperty("identity", identity);
    object.addProperty("companyId", companyId);

    return mApi.qrAllowAuth(deviceId, object);
  }

  public static Flowable<StrategyConfig> fetchStrategyConfig(String strategyId) {
    return mApi.fetchStrategyConfig(strategyId);
  }

  public static Flowable<ArrayList<Device>> fetchLoginDevice(String userId) {
    return mApi.fetchLoginDevices(userId);
  }

  public static Flowable<Empty> deleteDevice(String userId, String deviceId) {
    return mApi.deleteDevice(userId, deviceId);
  }

  public static Completable cancelQrCodeAuth(String deviceId) {
    return mApi.cancelQrCodeAuth(deviceId);
  }

  public static Flowable<NewUserInfo> reGetUserInfo(String companyId, String userId) {
    return mApi.reGetUserInfo(companyId, userId);
  }


  public static Flowable<Empty> manageApp(String userId, String applicationId, int isCollection) {
    return mApi.manageApp(userId, applicationId, isCollection);
  }

  public static Flowable<ArrayList<FwknopDomain>> getFwknopDomainList(String companyId) {
    return mApi.getFwknopList(companyId, 2);
  }

  public static Flowable<Empty> modifyPassword(String loginDeviceId, String oldPassword,
                                               String newPassword) {
    return mApi.modifyPassword(loginDeviceId, oldPassword, newPassword);
  }


  public static Flowable<Empty> uploadEventLog(String companyId, String userId,
                                               String deviceInfo, String location,
                                               String events) {
    return mApi.uploadEventLog(companyId, userId, deviceInfo, location, events);
  }

  public static Flowable<DataAwareLocation> getLocation(String ip) {
    return mApi.getLocation(ip);
  }

  public static Flowable<Value.StringValue> getClientIP() {
    return mApi.getClientIP();
  }


  public static Flowable<Empty> getAuthCode(String mobile) {
    return mApi.getAuthCode(mobile);

  }

  public static Flowable<Empty> authCode(String mobile, String authCode, String deviceInfo) {
    // Sends the fixed string untieDevice as the fourth argument, along with the code and device
    // info.
    return mApi.authCode(mobile, authCode, deviceInfo, "untieDevice");
  }

  public static Flowable<IMUserInfo> getIMUserInfo(String companyId, String userUuid) {
    return mApi.getIMUserInfo(companyId, userUuid);
  }

  public static Flowable<Response<ResponseBody>> downloadFile(String url) {
    // Uses downloadApi, so the body is unconverted and the caller has to close the ResponseBody
    // after reading it.
    return downloadApi.downloadFile(url);
  }

  public static Flowable<Empty> sendSms(String loginName, String deviceInfo) {
    return mApi.sendSms(loginName, deviceInfo);
  }

  public static Flowable<Empty> activeDevice(String loginName, String deviceId, String deviceData,
                                             String activeCode, String domainName) {
    return mApi.activeDevice(loginName, deviceId, deviceData, activeCode, domainName);
  }
}
