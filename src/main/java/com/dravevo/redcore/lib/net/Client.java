/*
 * Builds one OkHttpClient whose interceptor stamps every request with net-status and User-Agent
 * headers, serves GETs from the disk cache when offline, and attaches the stored access token and
 * user id. When both tokens are set, the interceptor decodes the response body into a
 * ResponseStatus. For access-token-expired codes it posts the stored tokens to the server's token
 * endpoint, stores the new pair, reports it through Callback and replays the request once. Callers
 * set tokens with resetToken and hooks with setCallback; both are read on every intercepted
 * request.
 */
package com.dravevo.redcore.lib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dravevo.redcore.lib.entity.ServerEntity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Client {
    /**
     * Seconds applied to the connect, write and read timeouts of the main client; the separate
     * token client does not set them.
     */
    public static final int DEFAULT_TIMEOUT = 15;
    /**
     * Extra attempts after the first token call fails; with 5, the token endpoint is hit at most 6
     * times per refresh.
     */
    public static final int RETRY_TIME = 5;

    /**
     * Used only when offline: it asks OkHttp to answer from the cache without the network,
     * accepting entries of any age.
     */
    private static final CacheControl FORCE_CACHE = new CacheControl.Builder()
            .onlyIfCached()
            .maxStale(Integer.MAX_VALUE, TimeUnit.SECONDS)
            .build();

    /**
     * Header names written by the interceptor; each is removed before being added, so a request
     * never carries two values for it.
     */
    private static final String USER_ID = "userid";
    private static final String ACCESS_TOKEN_KEY = "access-token";
    private static final String NET_STATUS = "net-status";

    private OkHttpClient mOkHttpClient;

    /**
     * Optional hooks; every use is null-checked, so the client works without one.
     */
    private Callback mCallback;
    /**
     * Token state shared between resetToken and the interceptor; a successful refresh overwrites
     * both tokens but leaves mUserID as it was.
     */
    private String mAccessToken;
    private String mRefreshToken;
    private String mUserID;

    /**
     * beforeIntercept may rewrite each request before the fixed headers are added; onTokenUpdate
     * receives the decoded token response text; onTokenError receives the message of the exception
     * about to be thrown.
     */
    public interface Callback {
        @NonNull
        Request beforeIntercept(@NonNull Request originRequest);

        void onTokenUpdate(@NonNull String tokenResult);

        void onTokenError(@NonNull String errMessage);
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * If either token is null or empty, the interceptor sends no auth headers and skips every
     * response check.
     */
    public void resetToken(String accessToken, String refreshToken, String userId) {
        this.mAccessToken = accessToken;
        this.mRefreshToken = refreshToken;
        this.mUserID = userId;
    }

    public OkHttpClient getClient() {
        return mOkHttpClient;
    }

    /**
     * The cache lives in redCache under the app files directory, sized Long.MAX_VALUE. The
     * interceptor keeps a reference to serverEntity, so isInnerNet and serverURL are read when
     * each request passes through.
     */
    public Client(@NonNull final Context context, @NonNull final ServerEntity serverEntity) {
        mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                        .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                        .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                        .cache(new Cache(new File(context.getFilesDir().getPath()
                                + File.separator + "redCache"), Long.MAX_VALUE))
                        .addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(@NonNull Chain chain) throws IOException {
                                // beforeIntercept runs first, so the headers added next override
                                // any net-status value it set.
                                Request originRequest = chain.request();
                                if (mCallback != null) {
                                    originRequest = mCallback.beforeIntercept(originRequest);
                                }
                                // net-status carries the negation of isInnerNet: a server with
                                // isInnerNet true is sent "false".
                                Request newRequest = originRequest.newBuilder()
                                        .removeHeader(NET_STATUS)
                                        .addHeader(NET_STATUS, String.valueOf(!serverEntity.isInnerNet))
                                        .addHeader("User-Agent", "RedcoreMobile|Enterplorer")
                                        .build();
                                // Offline, a non-GET fails at once. A GET is marked force-cache
                                // and returned with no token handling or body checks.
                                if (!isNetworkConnected(context)) {
                                    if (!newRequest.method().equalsIgnoreCase("GET")) {
                                        throw new IOException("网络连接不可用，请检查网络");
                                    }
                                    newRequest = newRequest.newBuilder()
                                            .cacheControl(FORCE_CACHE)
                                            .build();
                                    return chain.proceed(newRequest);
                                }

                                // Without both tokens the request goes out as built, and its
                                // response comes back unchecked, even on an HTTP error.
                                if (TextUtils.isEmpty(mAccessToken) || TextUtils.isEmpty(mRefreshToken)) {
                                    return chain.proceed(newRequest);
                                } else {
                                    //添加access token
                                    newRequest = newRequest.newBuilder()
                                            .removeHeader(ACCESS_TOKEN_KEY)
                                            .addHeader(ACCESS_TOKEN_KEY, mAccessToken)
                                            .removeHeader(USER_ID)
                                            .addHeader(USER_ID, mUserID)
                                            .build();
                                }
                                // Non-2xx responses are closed before the exception so the
                                // connection is released; octet-stream bodies skip the status
                                // parse.
                                Response response = chain.proceed(newRequest);
                                if (!response.isSuccessful()) {
                                    response.close();
                                    throw new IOException(response.code() + ": " + response.message());
                                } else if (response.header("Content-Type", "").contains("application/octet-stream")) {
                                    //二进制不做处理
                                    return response;
                                }
                                // ResponseCheck reads a clone of the buffered body, so the
                                // response returned at the end can still be read by the caller.
                                ResponseCheck responseCheck = new ResponseCheck();
                                String responsePlainText = responseCheck.getResponseTextPlain(response);
                                // An empty result also covers encoded, non-text or
                                // unsupported-charset bodies, because ResponseCheck returns an
                                // empty string for all of them.
                                if (TextUtils.isEmpty(responsePlainText)) {
                                    throw new RuntimeException("Response返回空数据，无法校验接口返回数据状态");
                                }
                                Gson gson = new Gson();
                                // Example: a body of {"errCode":"0"} is not an error and falls
                                // through to the final return; {"errCode":"E1002"} enters the
                                // refresh branch.
                                ResponseStatus status = gson.fromJson(responsePlainText, ResponseStatus.class);
                                if (status.isError()) {
                                    if (status.isServerKeyMissed()) {
                                        throw new ServerKeyMissedExpiredException(status.errorCode);
                                    } else if (status.isAccessTokenExpired()) {
                                        //access token过期
                                        FormBody body = new FormBody.Builder()
                                                .add("access_token", mAccessToken)
                                                .add("refresh_token", mRefreshToken)
                                                .add("userid", mUserID)
                                                .build();
                                        // The refresh posts the current access token, refresh
                                        // token and user id as a form to serverURL plus
                                        // /client/v4/auth/token/.
                                        Request tokenRequest = new Request.Builder()
                                                .post(body)
                                                .addHeader(NET_STATUS, String.valueOf(!serverEntity.isInnerNet))
                                                .url(serverEntity.serverURL + ApiVersion.API_VERSION + "/auth/token/")
                                                .build();
                                        // This client has no interceptor, so the token call is not
                                        // intercepted again and carries no cache or auth headers.
                                        OkHttpClient tempOkHttpClient = new OkHttpClient.Builder()
                                                .build();
                                        // Retry trace: the first call fails, then the loop runs
                                        // while retryTime is 0 through 4, making at most 5 more
                                        // calls. Each failed response is closed before the next
                                        // call.
                                        int retryTime = 0;
                                        Response tokenResponse = tempOkHttpClient.newCall(tokenRequest).execute();
                                        while (retryTime < RETRY_TIME && !tokenResponse.isSuccessful()) {
                                            tokenResponse.close();
                                            tokenResponse = tempOkHttpClient.newCall(tokenRequest).execute();
                                            retryTime++;
                                        }
                                        // Every failure path from here on calls onTokenError with
                                        // the same text it then throws.
                                        if (!tokenResponse.isSuccessful()) {
                                            tokenResponse.close();
                                            String message = "access token更新失败:" + tokenResponse.message();
                                            if (mCallback != null) mCallback.onTokenError(message);
                                            throw new RefreshTokenExpiredException(message);
                                        }
                                        String tokenPlainText = responseCheck.getResponseTextPlain(tokenResponse);
                                        if (TextUtils.isEmpty(tokenPlainText)) {
                                            if (mCallback != null)
                                                mCallback.onTokenError("token接口返回数据为空");
                                            throw new RuntimeException("token接口返回数据为空");
                                        }
                                        ResponseStatus tokenStatus = gson.fromJson(tokenPlainText,
                                                ResponseStatus.class);
                                        // A token reply whose errCode marks refresh expiry gets a
                                        // fixed re-login message; any other error code carries the
                                        // server's message.
                                        if (tokenStatus.isError()) {
                                            if (tokenStatus.isRefreshTokenExpired()) {
                                                if (mCallback != null)
                                                    mCallback.onTokenError(tokenStatus.errorCode + ":refresh token过期，请重新登录");
                                                throw new RefreshTokenExpiredException(tokenStatus.errorCode + ":refresh token过期，请重新登录");
                                            } else {
                                                final String message = tokenStatus.message;
                                                if (mCallback != null)
                                                    mCallback.onTokenError(tokenStatus.errorCode + ":" + message);
                                                throw new RefreshTokenExpiredException(tokenStatus.errorCode + ":" + message);
                                            }
                                        }
                                        // A missing data object or missing keys leave these empty
                                        // defaults, which the check below turns into an error; a
                                        // JSON parse failure is only printed.
                                        String access_token = "";
                                        String refresh_token = "";
                                        try {
                                            JSONObject jo = new JSONObject(tokenPlainText);
                                            JSONObject data = jo.optJSONObject("data");
                                            if (data != null) {
                                                access_token = data.optString("access_token");
                                                refresh_token = data.optString("refresh_token");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (TextUtils.isEmpty(access_token) || TextUtils.isEmpty(refresh_token)) {
                                            if (mCallback != null)
                                                mCallback.onTokenError("access token接口数据异常");
                                            throw new RuntimeException("access token接口数据异常");
                                        }
                                        // The new tokens are stored before the replay so later
                                        // requests use them; mUserID is unchanged.
                                        mAccessToken = access_token;
                                        mRefreshToken = refresh_token;
                                        if (mCallback != null) mCallback.onTokenUpdate(tokenPlainText);
                                        //进行重新更新token的请求
                                        newRequest = newRequest.newBuilder()
                                                .removeHeader(ACCESS_TOKEN_KEY)
                                                .addHeader(ACCESS_TOKEN_KEY, mAccessToken)
                                                .build();
                                        // The expired response is closed and the request is
                                        // replayed once with the new token. The replayed response
                                        // is returned without a status check, so a second expiry
                                        // does not trigger another refresh.
                                        response.close();
                                        return chain.proceed(newRequest);
                                    } else if (status.isRefreshTokenExpired()) {
                                        if (mCallback != null)
                                            mCallback.onTokenError(status.errorCode + ":refresh token过期，请重新登录");
                                        throw new RefreshTokenExpiredException(status.errorCode + ":refresh token过期，请重新登录");
                                    }
                                }
                                // Success and unlisted error codes arrive here, and the response
                                // is returned as it came.
                                return response;
                            }
                        })
                        .build();
    }

    /**
     * Returns false for a null context, a missing ConnectivityManager or no active network;
     * otherwise it returns the active network's isAvailable flag.
     */
    private boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            if (connectivityManager != null) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }
}
