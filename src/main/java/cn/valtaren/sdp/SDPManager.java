package cn.valtaren.sdp;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's entry to the SDP client: the local proxy that knocks and signs every web request, and
 * the client RSA keys of the SPA.
 */
public class SDPManager {

    private ProxyServer mProxyServer;

    private SDPManager() {
    }

    public static SDPManager getInstance() {
        return Holder.instance;
    }

    /**
     * Starts the local proxy, without a chained proxy. The web views, Glide and downloads reach it
     * on 127.0.0.1 at getPort(). One proxy serves the whole process.
     */
    public synchronized void createSDP(Application application) {
        if (mProxyServer != null) {
            return;
        }
        ProxyServer proxyServer = new ProxyServer(application, "", 0);
        proxyServer.start();
        mProxyServer = proxyServer;
    }

    /**
     * The proxy's port, or the default port while no proxy runs in this process.
     */
    public int getPort() {
        if (mProxyServer == null) {
            return Constants.DEFAULT_PORT;
        }
        return mProxyServer.getPort();
    }

    /**
     * Servers knocked by the request's own address, such as the management server.
     */
    public void setOnlyKnockServers(List<String> servers) {
        if (mProxyServer != null) {
            mProxyServer.setSingleKnockURLs(servers);
        }
    }

    public void configPrivateDNS(Map<String, ArrayList<String>> ipMap) {
        if (mProxyServer != null) {
            mProxyServer.configPrivateDNS(ipMap);
        }
    }

    /**
     * @param gatewayHosts "scheme://host[:port]" of a web app to the gateway that guards it
     */
    public void setSDPInfo(String companyID, String strategyID, long dateTimeDelta, Map<String, String> gatewayHosts) {
        if (mProxyServer != null) {
            mProxyServer.setCompanyID(companyID);
            mProxyServer.setStrategyID(strategyID);
            mProxyServer.setDateTimeDelta(dateTimeDelta);
            mProxyServer.setKnockURLMap(gatewayHosts);
        }
    }

    public void setCurrentUser(String server, String userName) {
        if (mProxyServer != null) {
            mProxyServer.setCurrentUserName(userName, server);
        }
    }

    public void resetAll() {
        if (mProxyServer != null) {
            mProxyServer.resetAll();
        }
    }

    /**
     * Loads the client keys saved for this server and user, unless keys are in memory already.
     */
    public void initKey(Context context, String registerServer, String userName) {
        RSAKeyManagerUtils.loadClientKey(context, registerServer, userName);
    }

    /**
     * Puts back client keys kept elsewhere (an activity's saved state).
     */
    public void initKey(String privateKey, String publicKey) {
        RSAKeyManagerUtils.generaRSAKey(privateKey, publicKey);
    }

    public boolean isUserKeysExists() {
        return RSAKeyManagerUtils.isUserKeysExists();
    }

    public boolean saveClientKey(Context context, String registerServer, String userName) {
        return RSAKeyManagerUtils.saveClientKey(context, registerServer, userName);
    }

    /**
     * Drops the keys in memory, so that the next activation makes a new pair.
     */
    public void resetKey() {
        RSAKeyManagerUtils.clearKey();
    }

    public String getPrivateKey() {
        return RSAKeyManagerUtils.getClientPrivateKey();
    }

    public String getPublicKey() {
        return RSAKeyManagerUtils.getClientPublicKey();
    }

    private static final class Holder {
        private static final SDPManager instance = new SDPManager();
    }
}
