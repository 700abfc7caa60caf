package com.valtaren.enterplorer.entity;

/**
 * An entry of the device management list.
 */
public class DeviceManage {

    public Device device;
}
