// Stand-in for the Baidu location SDK (com.baidu.location), which no registry these machines reach serves.
package com.baidu.location;

/**
 * Stand-in for Baidu's com.baidu.location.BDAbstractLocationListener: told by LocationClient,
 * on the main thread, of each position it reports and of why it could not report one.
 */
public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);

    /**
     * locType is the BDLocation type the failed attempt had, diagnosticType one of
     * LocationClient's DIAGNOSTIC_ values.
     */
    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
    }
}
