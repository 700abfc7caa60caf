package com.dravevo.core.model;

/**
 * Where the SDK's requests go: the management server, and the HTTP proxy they pass through (none
 * while proxyHost is empty or proxyPort 0).
 */
public class ServerConfig {
    public String serverAddress;
    public String domainName;
    public String proxyHost;
    public int proxyPort;
    public String proxyUserName;
    public String proxyPassword;

    public ServerConfig(String serverAddress, String domainName, String proxyHost, int proxyPort) {
        this.serverAddress = serverAddress;
        this.domainName = domainName;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }
}
