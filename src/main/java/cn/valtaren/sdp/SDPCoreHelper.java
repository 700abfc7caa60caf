/*
 * Holds one SDPCore, created at class load, shared by every caller.
 */
package cn.valtaren.sdp;

public class SDPCoreHelper {

    private static SDPCore sdpCore = new SDPCore();

    public static SDPCore getSdpCore() {
        return sdpCore;
    }
}
