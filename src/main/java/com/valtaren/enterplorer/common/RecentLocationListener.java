/*
 * Listener for getRecentLocation that forwards each fix's place description into the Flowable
 * emitter. It stops its client once a non-empty description arrives.
 */
package com.valtaren.enterplorer.common;

import android.text.TextUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import io.reactivex.FlowableEmitter;

class RecentLocationListener extends BDAbstractLocationListener {
    final LocationManager manager;
    final LocationClient locationClient;
    final FlowableEmitter emitter;

    RecentLocationListener(LocationManager manager, LocationClient locationClient, FlowableEmitter emitter) {
        this.manager = manager;
        this.locationClient = locationClient;
        this.emitter = emitter;
    }

    @Override
    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        String locationDescribe = bdLocation.getLocationDescribe();
        if (!TextUtils.isEmpty(locationDescribe)) {
            //只定位一次
            locationClient.stop();
            emitter.onNext(locationDescribe);
        } else {
            // Emitting "" instead of an error keeps the subscription open and tells the subscriber
            // that this fix had no description.
            emitter.onNext("");
        }
    }
}
