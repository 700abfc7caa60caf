// Stand-in for the Crosswalk web engine (org.xwalk.core), which no registry these machines reach serves.
package org.xwalk.core;

/**
 * Stand-in for Crosswalk's org.xwalk.core.ClientCertRequest: a server's request for a client
 * certificate, answered through the WebView's android.webkit.ClientCertRequest.
 */
public class ClientCertRequest {
    private final android.webkit.ClientCertRequest mRequest;

    ClientCertRequest(android.webkit.ClientCertRequest request) {
        mRequest = request;
    }

    public void cancel() {
        mRequest.cancel();
    }
}
