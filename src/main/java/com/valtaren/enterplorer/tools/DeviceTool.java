package com.valtaren.enterplorer.tools;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;

/**
 * Facts about this device and this app.
 */
public class DeviceTool {

    private static final String SP_DEVICE = "device";
    private static final String SP_DEVICE_ID = "device_id";

    /**
     * The ID the server and the SDP gateway know this device by; it is also the key of the
     * passwords kept on the device, so it stays the same for the life of the installation:
     * Android's ID, or, where the system gives none, a random one of the same form (16 hex
     * digits) kept in the app's preferences.
     */
    @SuppressLint("HardwareIds")
    public static String getDevicesID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) return id;
        SharedPreferences sp = context.getSharedPreferences(SP_DEVICE, Context.MODE_PRIVATE);
        synchronized (DeviceTool.class) {
            id = sp.getString(SP_DEVICE_ID, null);
            if (TextUtils.isEmpty(id)) {
                id = String.format("%016x", new SecureRandom().nextLong());
                sp.edit().putString(SP_DEVICE_ID, id).commit();
            }
        }
        return id;
    }

    /**
     * The name of the process this code runs in; the main process bears the package name.
     */
    public static String getAppName(Context context) {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) return info.processName;
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return context.getApplicationInfo().processName;
    }

    /**
     * The device's IPv4 address: the Wi-Fi one when connected by Wi-Fi, otherwise the first
     * non-loopback address of the network interfaces; "" when there is none.
     */
    public static String getIPAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ip = wifiInfo != null ? wifiInfo.getIpAddress() : 0;
            if (ip != 0) {
                return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
            }
        }
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Whether the device has fingerprint hardware.
     */
    public static boolean isSupportFingerprintRecognize(Context context) {
        return FingerprintManagerCompat.from(context).isHardwareDetected();
    }

    /**
     * Whether at least one fingerprint is enrolled.
     */
    public static boolean hasFingerprint(Context context) {
        return FingerprintManagerCompat.from(context).hasEnrolledFingerprints();
    }

    /**
     * The app's version name, "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The Android release, e.g. "9".
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The device model, e.g. "Pixel 3".
     */
    public static String getDevicesName() {
        return Build.MODEL;
    }

    /**
     * The name the user gave the device, or its model when it has none.
     */
    public static String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        return TextUtils.isEmpty(name) ? Build.MODEL : name;
    }
}
