package com.valtaren.enterplorer.data;

import android.app.Application;

import com.dravevo.redcore.lib.entity.ServerEntity;

import stub.server.ManagementServer;

/**
 * Test helper: makes this device known to the management-server stand-in for alice, as a login
 * that carries an SMS code does (the code sent through Net.sendSms).
 */
public final class KnownDevice {

    private KnownDevice() {
    }

    public static void verify(Application app, ManagementServer server) {
        Net.init(app, "alice", new ServerEntity(server.url(), true, true));
        String deviceInfo = new DeviceInfo().allInfo(app);
        Net.sendSms("alice", deviceInfo).blockingFirst();
        Net.login("alice", "alice-pass-1", deviceInfo, true, server.smsCode("alice")).blockingFirst();
    }
}
