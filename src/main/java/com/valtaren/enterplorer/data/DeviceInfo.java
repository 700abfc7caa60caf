/*
 * Serializes a snapshot of app and device facts into a JSON object string.
 */
package com.valtaren.enterplorer.data;

import android.content.Context;

import com.valtaren.enterplorer.tools.DeviceTool;

import org.json.JSONObject;

public final class DeviceInfo {

    public String allInfo(Context context) {
        JSONObject deviceInfoJson = new JSONObject();
        // If a DeviceTool call or put throws, the stack trace is printed and the keys added before
        // the failure are still returned; a failure at model, for example, leaves three keys.
        try {
            deviceInfoJson.put("appVersion", DeviceTool.getVersionName(context));
            deviceInfoJson.put("deviceId", DeviceTool.getDevicesID(context));
            deviceInfoJson.put("systemVersion", "Android " + DeviceTool.getSystemVersion());
            deviceInfoJson.put("model", DeviceTool.getDevicesName());
            // architecture is a fixed string, and platform and operatingSystemType are fixed
            // integers; none of them is read from the device.
            deviceInfoJson.put("architecture", "64");
            deviceInfoJson.put("platform", 2);
            deviceInfoJson.put("name", DeviceTool.getDeviceName(context));
            deviceInfoJson.put("operatingSystemType", 2);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfoJson.toString();
    }
}
