/*
 * Declares the client's HTTP endpoints for Retrofit, which builds the implementation from the
 * annotations: path placeholders are filled from @Path arguments, @Field values go into a form
 * body, and @Query values go into the query string. The endpoints cover SMS codes, login, devices,
 * strategy and app lists, versions, profile edits, feedback, event logs, location and QR-code
 * login. login is overloaded: the three-argument call goes to the v4 path, and the five-argument
 * call adds the SMS fields and goes to v5. Every call returns a Flowable, or a Completable for
 * cancelQrCodeAuth, so the Retrofit instance needs an RxJava 2 call adapter, and a request runs
 * only once it is subscribed.
 */
package com.valtaren.enterplorer.data;

import com.valtaren.enterplorer.entity.AppGroup;
import com.valtaren.enterplorer.entity.AppSWAInfo;
import com.valtaren.enterplorer.entity.CompanyConfig;
import com.valtaren.enterplorer.entity.DataAwareLocation;
import com.valtaren.enterplorer.entity.Device;
import com.valtaren.enterplorer.entity.Empty;
import com.valtaren.enterplorer.entity.FwknopDomain;
import com.valtaren.enterplorer.entity.IMUserInfo;
import com.valtaren.enterplorer.entity.IncrementVersion;
import com.valtaren.enterplorer.entity.NewUserInfo;
import com.valtaren.enterplorer.entity.QrAuthResult;
import com.valtaren.enterplorer.entity.QrRequestAuth;
import com.valtaren.enterplorer.entity.StrategyConfig;
import com.valtaren.enterplorer.entity.UserAvatar;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.entity.Value;
import com.google.gson.JsonObject;

import io.reactivex.Completable;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface Api {

    /*----------------------------  激活、验证类接口  ----------------------------*/

    @POST("/plugin/im/v1/getUserInfo")
    @FormUrlEncoded
    Flowable<IMUserInfo> getIMUserInfo(@Field("companyId") String companyId,
                                       @Field("uuid") String userUuid);

    /**
     * Shares its path with getAuthCode below, and the HTTP method alone tells them apart. This
     * POST sends the mobile, the entered code, the device description and the source as form
     * fields, and the reply body is parsed into Empty.
     */
    @POST("/sms/authCode")
    @FormUrlEncoded
    Flowable<Empty> authCode(@Field("mobile") String mobile,
                             @Field("authCode") String authCode,
                             @Field("deviceInfo") String deviceInfo,
                             @Field("source") String source);

    /**
     * The mobile number is URL-encoded into the query string; passing null makes Retrofit leave
     * the parameter out instead of sending an empty value.
     */
    @GET("/sms/authCode")
    Flowable<Empty> getAuthCode(@Query("mobile") String mobile);

    /**
     * companyID replaces the placeholder after URL encoding, and platform is appended as a query.
     * For example, companyID c1 with platform 2 requests the domain path ending in c1?platform=2.
     * A null companyID makes Retrofit throw before any request is sent.
     */
    @GET("/client/v4/gateway/application/domain/{companyID}")
    Flowable<ArrayList<FwknopDomain>> getFwknopList(@Path("companyID") String companyID,
                                                    @Query("platform") int platform);

    /**
     * Takes no input; the response body is parsed into the nested Value.StringValue type.
     */
    @GET("/client/v4/getClientIP")
    Flowable<Value.StringValue> getClientIP();

    /**
     * Reads the company's mobile configuration, filling the path segment the same way as
     * getFwknopList; unlike the form-encoded calls below, it sends no body.
     */
    @GET("/client/v4/configuration/mobile/{companyID}")
    Flowable<CompanyConfig> fetchCompanyConfig(@Path("companyID") String companyID);

    // login without SMS verification
    @POST("/client/v4/login")
    @FormUrlEncoded
    Flowable<UserProfile> login(@Field("loginName") String name,
                                @Field("password") String password,
                                @Field("deviceInfo") String deviceInfo);

    // login with SMS verification
    @POST("/client/v5/login")
    @FormUrlEncoded
    Flowable<UserProfile> login(@Field("loginName") String name,
                                @Field("password") String password,
                                @Field("deviceInfo") String deviceInfo,
                                @Field("sms") String sms,
                                @Field("smsCode") String smsCode);

    // Send Sms
    @POST("/client/v5/getAuthCode")
    @FormUrlEncoded
    Flowable<Empty> sendSms(@Field("loginName") String loginName,
                            @Field("deviceInfo") String deviceInfo);

    // Get last logged-in devices
    @GET("/client/v4/sdp/device/{userID}")
    Flowable<ArrayList<Device>> fetchLoginDevices(@Path("userID") String targetUserID);

    // Delete specified device
    @PUT("/client/v4/sdp/device/{userID}/{deviceID}")
    Flowable<Empty> deleteDevice(@Path("userID") String userID,
                                 @Path("deviceID") String deviceID);

    // Getting user's configuration manual
    @GET("/client/v4/strategy/configuration/{userID}")
    Flowable<StrategyConfig> fetchStrategyConfig(@Path("userID") String userID);

    // Get user app list
    @GET("/client/v4/strategy/application/{userId}")
    Flowable<ArrayList<AppGroup>> pullApps(@Path("userId") String userId);

    // Manage app
    @PUT("/client/v4/strategy/application/market/{userID}/{applicationID}")
    @FormUrlEncoded
    Flowable<Empty> manageApp(@Path("userID") String userID, @Path("applicationID") String applicationID, @Field("status") int status);

    // Get user SWA app list
    @GET("/client/v4/swa/{userID}")
    Flowable<ArrayList<AppSWAInfo>> pullSwaInfo(@Path("userID") String userID);

    // User active - 验证码验证
    @POST("/client/v5/activation")
    @FormUrlEncoded
    Flowable<Empty> activeDevice(@Field("loginName") String loginName,
                                 @Field("deviceId") String deviceId,
                                 @Field("data") String deviceData,
                                 @Field("code") String activeCode,
                                 @Field("domainName") String domainName);

    // Get company incremental data version
    @GET("/client/v4/version/{companyID}/2/{userID}/{version}")
    Flowable<IncrementVersion> pullIncrementVersion(@Path("companyID") String companyID,
                                                    @Path("userID") String userID,
                                                    @Path("version") int version);

    // Get the latest user information
    @GET("/client/v4/user/{companyID}/{userID}")
    Flowable<NewUserInfo> reGetUserInfo(@Path("companyID") String companyID,
                                        @Path("userID") String userID);

    // Modify user password
    @PUT("/client/v4/device/password")
    @FormUrlEncoded
    Flowable<Empty> modifyPassword(@Field("id") String loginDeviceID,
                                   @Field("oldPassword") String oldPass,
                                   @Field("newPassword") String newPass);

    // Modify user avatar
    @POST("/client/v4/user/avatar")
    @Multipart
    Flowable<UserAvatar> modifyUserAvatar(@PartMap Map<String, RequestBody> map);


    //  feedback
    @POST
    @Multipart
    Flowable<Empty> feedBack(@Url String url, @Part("companyId") RequestBody companyId, @Part("companyName") RequestBody companyName,
                             @Part("userId") RequestBody userId, @Part("userName") RequestBody userName, @Part("userEmail") RequestBody email,
                             @Part("userMobile") RequestBody phone, @Part("version") RequestBody version, @Part("type") RequestBody type,
                             @Part("osVersion") RequestBody osVersion, @Part("label") RequestBody deviceId, @Part("opinion") RequestBody detail,
                             @Part MultipartBody.Part[] file);

    // 日志上报
    @POST("/client/v4/log/batchEventLog")
    @FormUrlEncoded
    Flowable<Empty> uploadEventLog(@Field("companyId") String companyID,
                                   @Field("userId") String userID,
                                   @Field("deviceInfo") String deviceInfo,
                                   @Field("clientLocation") String location,
                                   @Field("events") String event);

    // 获取客户位置
    @POST("/client/v4/log/getLocation")
    @FormUrlEncoded
    Flowable<DataAwareLocation> getLocation(@Field("ip") String ip);

    /*----------------------------  扫码登录相关接口  ----------------------------*/
    // 扫码请求免密登录
    @POST("/client/v4/push/qrlogin")
    Flowable<QrRequestAuth> requestQrCodeAuth(@Body JsonObject infoBody);

    // 扫码登录-终止登录请求
    @PUT("/client/v4/push/qrlogin/cancel")
    Completable cancelQrCodeAuth(@Query("deviceId") String deviceId);

    // 扫码登录-执行登录
    @POST("/client/v4/push/qrlogin/allow")
    Flowable<QrAuthResult> qrAllowAuth(@Query("deviceId") String deviceId, @Body JsonObject obj);

}
