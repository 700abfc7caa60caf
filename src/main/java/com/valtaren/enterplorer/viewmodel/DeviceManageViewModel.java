/*
 * Fetches the logged-in user's devices and deletes one, both keyed by the user ID of the held
 * profile; each call returns a Flowable whose request runs on the io scheduler once subscribed.
 */
package com.valtaren.enterplorer.viewmodel;

import android.app.Application;

import com.valtaren.enterplorer.base.UserProfileViewModel;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.entity.Device;
import com.valtaren.enterplorer.entity.DeviceManage;
import com.valtaren.enterplorer.entity.Empty;
import com.valtaren.enterplorer.entity.UserProfile;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices the user is logged in on, as the server lists them, and removing one of them.
 */
public class DeviceManageViewModel extends UserProfileViewModel {

    public DeviceManageViewModel(Application application, UserProfile userProfile) {
        super(application, userProfile);
    }

    public Flowable<List<DeviceManage>> loadData() {
        return Net.fetchLoginDevice(getUserProfile().user.userID)
                .map(devices -> {
                    // Each Device is wrapped in a new DeviceManage with only its device field set,
                    // in the server's order; an empty server list gives an empty list.
                    List<DeviceManage> deviceManageList = new ArrayList<>();
                    for (Device device : devices) {
                        DeviceManage deviceManage = new DeviceManage();
                        deviceManage.device = device;
                        deviceManageList.add(deviceManage);
                    }
                    return deviceManageList;
                })
                .subscribeOn(Schedulers.io());
    }

    public Flowable<Empty> deleteDevice(String deviceId) {
        // Nothing held here changes; call loadData again to get the list without the device.
        return Net.deleteDevice(getUserProfile().user.userID, deviceId).subscribeOn(Schedulers.io());
    }
}
