/*
 * Singleton that turns a location SDK fix into a DataAwareLocation for event reporting, and also
 * offers a stream of place descriptions. startOnce requests a fix with an address. On success it
 * caches the result in memory and saves it as JSON in the default SharedPreferences.
 * getClientLocation hands the cached fix to DataAwareManager, which falls back to a server lookup
 * while it is null. getRecentLocation opens its own high-accuracy client for each subscription and
 * forwards fixes through RecentLocationListener.
 */
package com.valtaren.enterplorer.common;

import android.app.Application;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.valtaren.enterplorer.common.constant.Keys;
import com.valtaren.enterplorer.entity.DataAwareLocation;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.tools.MLog;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

public class LocationManager {
    /**
     * With a limit of 3, one run makes up to four location requests: the first plus three retries.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Written from the SDK listener callback and read by DataAwareManager on an RxJava thread. It
     * stays null until a fix with an address arrives.
     */
    private DataAwareLocation mDataAwareLocation;
    /**
     * Counts consecutive empty results. It is reset to 0 on success and when retries run out, so a
     * later startOnce gets the full retry count again.
     */
    private int mRetries;

    private LocationManager() {}

    public static LocationManager getInstance() {
        return Holder.instance;
    }

    /**
     * 获取定位客户端地址
     */
    public void startOnce(Application application) {
        // Each call creates a new client. The callback stops that client, and if the address is
        // empty it calls startOnce again, at most MAX_RETRIES times in a row, keeping the old
        // cached value.
        MLog.s("_ysp_location:开始获取位置");
        LocationClient locationClient = new LocationClient(application.getApplicationContext());
        locationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                MLog.s("_ysp_location: code->" + bdLocation.getLocType());
                //只定位一次
                locationClient.stop();
                //定位结果
                String addrStr = bdLocation.getAddrStr();
                if (TextUtils.isEmpty(addrStr)) {
                    // The post-increment compares before counting. The values 0, 1 and 2 pass and
                    // retry, 3 fails and the counter drops back to 0, so three retries follow the
                    // first empty result.
                    if (mRetries++ < MAX_RETRIES) {
                        MLog.s("_ysp_location:获取失败，开始重试");
                        LocationManager.this.startOnce(application);
                    } else {
                        mRetries = 0;
                    }
                    return;
                }
                mRetries = 0;
                String country = bdLocation.getCountry();
                String province = bdLocation.getProvince();
                String city = bdLocation.getCity();
                String district = bdLocation.getDistrict();
                String street = bdLocation.getStreet();

                DataAwareLocation dataAwareLocation = new DataAwareLocation();
                // city holds the full address string, and location is country and province joined
                // with no separator.
                dataAwareLocation.city = addrStr;
                // ip comes from DeviceTool on the device, not from the location fix.
                dataAwareLocation.ip = DeviceTool.getIPAddress(application);
                dataAwareLocation.location = country + province;
                dataAwareLocation.latitude = bdLocation.getLatitude();
                dataAwareLocation.longitude = bdLocation.getLongitude();
                LocationManager.this.mDataAwareLocation = dataAwareLocation;
                // EMHomePlugin's initLocationInfo reads the fix from here, as JSON.
                PreferenceManager.getDefaultSharedPreferences(application).edit()
                        .putString(Keys.SP_CLIENT_LOCATION, new Gson().toJson(dataAwareLocation)).apply();
                // District, street and the separate city field are only logged, not stored.
                MLog.s("_ysp_location:\n" + addrStr + "\n" + country + "\n" + province + "\n" + city + "\n" + district + "\n" + street);
            }

            @Override
            public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
                MLog.s("_ysp_location: onLocDiagnosticMessage->" + diagnosticMessage);
            }
        });
        LocationClientOption locationClientOption = new LocationClientOption();
        // Without address data getAddrStr would be empty, and every fix would take the retry path
        // above.
        locationClientOption.setIsNeedAddress(true);
        locationClient.setLocOption(locationClientOption);
        locationClient.start();
    }

    /**
     * Package-private accessor for DataAwareManager. Returns the latest cached fix, or null if
     * none has arrived.
     */
    DataAwareLocation getClientLocation() {
        return mDataAwareLocation;
    }

    /**
     * 未获取到位置时返回空串
     */
    public Flowable<String> getRecentLocation(Application application) {
        // Emits each location description, or "" when a fix has none. The client stops after the
        // first non-empty description, or when the subscriber cancels, and the stream never
        // completes.
        return Flowable.create(emitter -> {
            LocationClient locationClient = new LocationClient(application.getApplicationContext());
            // Stopping the client on cancel means an unsubscribed caller leaves no client running,
            // even if no description ever arrived.
            emitter.setCancellable(locationClient::stop);
            // The listener gets this client so it can stop it itself after the first non-empty
            // description.
            locationClient.registerLocationListener(new RecentLocationListener(this, locationClient, emitter));
            //设置高精度模式
            LocationClientOption locationClientOption = new LocationClientOption();
            locationClientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            locationClientOption.setIsNeedAddress(true);
            locationClientOption.setIsNeedLocationDescribe(true);
            locationClientOption.setCoorType("bd09ll");
            locationClientOption.setOpenGps(true);
            locationClient.setLocOption(locationClientOption);
            locationClient.start();
        }, BackpressureStrategy.BUFFER);
    }

    private static final class Holder {
        private static final LocationManager instance = new LocationManager();
    }
}
