/*
 * A pushed command. type comes from the JSON key "type" as a plain string, next to five string
 * constants; time keeps the "timeStamp" value as a string. No code here checks type against the
 * constants.
 */
package com.valtaren.enterplorer.entity;

import com.google.gson.annotations.SerializedName;

public class PushCommand {

    public static final String UPDATE_STRATEGY = "updateStrategy";//更新策略,

    public static final String CLIENT_UPDATE = "clientUpdate";//更新客户端

    public static final String REMOVE_DEVICE = "removeDevice";//删除设备，

    public static final String REMOVE_USER = "removeUser";//删除用户，

    public static final String DISABLE_USER = "disableUser";//禁用用户

    @SerializedName("type")
    public String type;
    @SerializedName("timeStamp")
    public String time;
}
