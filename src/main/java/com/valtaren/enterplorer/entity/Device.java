package com.valtaren.enterplorer.entity;

/**
 * A device the user has logged in from, as the server lists it. The list is handed to the page as
 * JSON; the page deletes a device by its id.
 */
public class Device {

    public String id;
    public String name;
    public String model;
    public String systemVersion;
    public String lastLoginTime;
    public boolean isCurrent;
}
