package com.dravevo.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "data" of sdk/v2/heartbeat: how many page checks may pass before the next heartbeat, the
 * server's time, and the server's sum over token, count, timestamp and deviceId (checked by
 * org.chromiun.net.GURLUtils.checkSum).
 */
public class HeartBeat {
    public int validCount;
    public long timestamp;
    @SerializedName("sdk_sum")
    public String sdkSum;
}
