// Stand-in for the network part of the Crosswalk web engine (org.chromiun.net), which no registry these machines reach serves.
package org.chromiun.net;

import com.valtaren.enterplorer.common.ConfigManager;

/**
 * Stand-in for org.chromiun.net.ProxyChangeListener, the proxy settings of the Crosswalk web
 * engine: the pages go through the app's local SDP proxy, which listens on the loopback address at
 * the port ConfigManager reports.
 */
public class ProxyChangeListener {
    private static final String LOCAL_PROXY_HOST = "127.0.0.1";

    /**
     * The local proxy, or null while it has no port (not running).
     */
    public static ProxyConfig getProxyConfig() {
        int port = ConfigManager.getInstance().getProxyServerPort();
        if (port <= 0) {
            return null;
        }
        return new ProxyConfig(LOCAL_PROXY_HOST, port);
    }

    public static final class ProxyConfig {
        public final String mHost;
        public final int mPort;

        ProxyConfig(String host, int port) {
            mHost = host;
            mPort = port;
        }
    }
}
