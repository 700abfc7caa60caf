/*
 * Describes one server: its base URL, whether it is an inner-network address, and a reachability
 * flag. Client reads serverURL and isInnerNet.
 */
package com.dravevo.redcore.lib.entity;

public class ServerEntity {
    public boolean success; //当前server可否访问
    public String serverURL;
    public boolean isInnerNet;

    public ServerEntity(String serverURL, boolean isInnerNet, boolean success) {
        this.serverURL = serverURL;
        this.isInnerNet = isInnerNet;
        this.success = success;
    }
}
