package com.valtaren.enterplorer.entity;

/**
 * A location as the management server resolves it for an IP, or as the device's own fix gives
 * it. Sent as JSON with the data-aware events.
 */
public class DataAwareLocation {

    public String ip;
    public String city;
    public String location;
    public double latitude;
    public double longitude;
}
