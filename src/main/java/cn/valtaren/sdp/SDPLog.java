package cn.valtaren.sdp;

import com.valtaren.enterplorer.tools.MLog;

/**
 * The SDP package's log, written to the app's log.
 */
public class SDPLog {

    public static void s(String msg) {
        MLog.s(msg);
    }
}
