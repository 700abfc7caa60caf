package cn.valtaren.sdp;

import android.content.Context;

import com.dravevo.redcore.lib.tools.NetTool;
import com.valtaren.enterplorer.tools.DeviceTool;

/**
 * The app's own logic as the SDP package names it: the device id is the app's, so the SPA packets
 * and the HTTP activation carry the same one, and a knock address is parsed as NetTool does for
 * the management server.
 */
public class Tools {

    public static String getDevicesID(Context context) {
        return DeviceTool.getDevicesID(context);
    }

    /**
     * IP of the host of a URL, "" when it does not resolve.
     */
    public static String getKnockIP(String url) {
        return NetTool.getFwknopIP(url);
    }

    /**
     * Port of a URL, 80/443 by scheme when it has none, -1 otherwise.
     */
    public static int getKnockPort(String url) {
        return NetTool.getFwknopPort(url);
    }
}
