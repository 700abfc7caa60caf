package com.valtaren.enterplorer.tools;

import android.text.TextUtils;

import com.dravevo.redcore.lib.tools.NetTool;

import java.net.InetAddress;

/**
 * Client-side network checks.
 */
public class ClNetTool {

    /**
     * Whether a server URL points into the inner (private) network: its host is, or resolves to,
     * a private, link-local or loopback address. The host is resolved as NetTool does for the
     * knock address, so this may block on DNS; an unresolvable host counts as outer.
     */
    public static boolean isInnerNet(String url) {
        String ip = NetTool.getFwknopIP(url);
        if (TextUtils.isEmpty(ip)) return false;
        try {
            InetAddress address = InetAddress.getByName(ip);
            return address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }
}
