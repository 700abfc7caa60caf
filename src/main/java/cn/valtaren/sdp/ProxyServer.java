/*
 * Runs a local BrowserMob HTTP proxy and checks each request that passes through it. Before a
 * request to a configured host, it sends an Fwknop knock, then replaces the User-Agent with an
 * HMAC-signed string followed by policy and company IDs. Callers construct the proxy, call start
 * (which may fall back to a random port, read back with getPort), then supply the knock lists,
 * user name, clock delta and IDs through the setters. filterRequest reads these fields on every
 * request, so a setter affects later requests. The single-knock list is checked before the host
 * map; resetAll clears both.
 */
package cn.valtaren.sdp;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.security.KeyChain;
import android.text.TextUtils;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.lightbody.bmp.BrowserMobProxyServer;
import net.lightbody.bmp.filters.RequestFilter;
import net.lightbody.bmp.filters.RequestFilterAdapter;
import net.lightbody.bmp.proxy.dns.AdvancedHostResolver;
import net.lightbody.bmp.util.HttpMessageContents;
import net.lightbody.bmp.util.HttpMessageInfo;

/**
 * BrowserMob calls filterRequest for each request because the constructor registers this object as
 * the last HTTP filter.
 */
public class ProxyServer implements RequestFilter {
    private BrowserMobProxyServer        mBrowserMobProxyServer;
    /**
     * Port the proxy listens on; it stays DEFAULT_PORT unless start had to fall back to a random
     * one.
     */
    private int                          mServerPort              = Constants.DEFAULT_PORT;
    private String                       mCompanyID               = "";
    private String                       mStrategyID              = "";
    /**
     * Millisecond offset added to the local clock when signing the User-Agent; it is also passed,
     * cast to int, to every Fwknop knock.
     */
    private long                         mDateTimeDelta;
    private Map<String, String>          mKnockURLMap;                                        //里层knock服务器列表
    private List<String>                 mSingleKnockURLs;                                    //外层knock服务器列表
    private String userName = "";
    private String server = "";
    private Application mApplication;

    /**
     * Only builds and configures the proxy; nothing listens until start is called.
     */
    ProxyServer(Application application, String proxyServer, int proxyPort) {
        mApplication = application;
        mBrowserMobProxyServer = new BrowserMobProxyServer();
        mBrowserMobProxyServer.setTrustAllServers(false);

        // A null or empty host, or port 0, leaves the proxy connecting to servers directly.
        if (!TextUtils.isEmpty(proxyServer) && proxyPort != 0) {
            // 配置了外部代理时才启用
            mBrowserMobProxyServer
                    .setChainedProxy(new InetSocketAddress(proxyServer, proxyPort));
        }
        mBrowserMobProxyServer.addLastHttpFilterFactory(new RequestFilterAdapter.FilterSource(this));
    }

    /**
     * Listens on DEFAULT_PORT if it can. If that fails for any reason, it rebuilds the proxy with
     * the same chained proxy and filter and listens on a random port; an exception from that
     * second start is not caught.
     */
    void start() {
        try {
            mBrowserMobProxyServer.start(Constants.DEFAULT_PORT);
        } catch (Exception e) {
            Random rand = new Random();
            // nextInt(1000) gives 0..999, so the port is 8000..8999; a draw of 437 gives 8437.
            int portNumber = rand.nextInt(1000) + 8000;
            // The failed start left the server marked as started: a new one, set up alike, listens.
            InetSocketAddress chainedProxy = mBrowserMobProxyServer.getChainedProxy();
            mBrowserMobProxyServer = new BrowserMobProxyServer();
            mBrowserMobProxyServer.setTrustAllServers(false);
            if (chainedProxy != null) {
                mBrowserMobProxyServer.setChainedProxy(chainedProxy);
            }
            mBrowserMobProxyServer.addLastHttpFilterFactory(new RequestFilterAdapter.FilterSource(this));
            mBrowserMobProxyServer.start(portNumber);
            mServerPort = portNumber;
        }
        // Reached only after one of the two starts has succeeded.
        installCert();
    }

    /**
     * 自动安装证书
     */
    private void installCert() {
        // The PEM is looked up under the app's files dir in "har"; if it is absent, no install
        // prompt appears.
        String certPath = mApplication.getFilesDir() + "/har/littleproxy-mitm.pem";
        File certFile = new File(certPath);
        if (!certFile.exists()) {
            return;
        }
        FileInputStream fileInputStream = null;
        try {
            Intent installIntent = KeyChain.createInstallIntent();
            fileInputStream = new FileInputStream(certPath);
            // The buffer is sized from available() and filled by a single read call.
            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, buffer);
            installIntent.putExtra(KeyChain.EXTRA_NAME, "Certificate Authority");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                installIntent.putExtra("android.security.extra.KEY_ALIAS", "littleproxy-mitm");
            }
            // The installer is an activity; started from the application, it needs a new task.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mApplication.getApplicationContext().startActivity(installIntent);
        } catch (Exception e) {
            // Any failure here is only logged; the stream is still closed in finally.
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 设置域名解析
     *
     * @param ipMap ip 需要保证只有一个ip
     */
    void configPrivateDNS(Map<String, ArrayList<String>> ipMap) {
        AdvancedHostResolver hostResolver = mBrowserMobProxyServer.getHostNameResolver();
        // A null or empty map removes every remapping and clears the DNS cache; resetAll relies on
        // this.
        if (ipMap == null || ipMap.size() == 0) {
            hostResolver.clearHostRemappings();
            hostResolver.clearDNSCache();
        } else {
            Map<String, String> dnsResolver = new HashMap<>();
            for (Map.Entry<String, ArrayList<String>> entry : ipMap.entrySet()) {
                String domain = entry.getKey();
                ArrayList<String> ips = entry.getValue();
                if (ips == null || TextUtils.isEmpty(domain)) {
                    continue;
                }
                dnsResolver.put(domain, ips.get(0));
            }
            // Old remappings are cleared before the new ones are applied, so each call replaces
            // the previous set rather than merging with it.
            hostResolver.clearHostRemappings();
            hostResolver.clearDNSCache();
            hostResolver.remapHosts(dnsResolver);
            mBrowserMobProxyServer.setHostNameResolver(hostResolver);
        }
    }

    public int getPort() {
        return mServerPort;
    }

    /**
     * Always returns null, so the request is always forwarded; the only effects are the knock and
     * the header rewrite. Matching uses the original URL as the client sent it.
     */
    @Override
    public HttpResponse filterRequest(HttpRequest httpRequest, HttpMessageContents httpMessageContents, HttpMessageInfo httpMessageInfo) {
        SDPLog.s("-------------------------------------");
        SDPLog.s("yspDebug:" + httpMessageInfo.getUrl());
        SDPLog.s("_ysp_sdp_intercept_url:" + httpMessageInfo.getOriginalUrl());
        String originalUrl = httpMessageInfo.getOriginalUrl();
        SDPLog.s("-------------------------------------");
        SDPLog.s("yspDebug:" + httpMessageInfo.getUrl());
        Uri tmpUri = Uri.parse(originalUrl);
        if (tmpUri == null) {
            return null;
        }
        String urlHost = tmpUri.getHost();
        // A URL with no host triggers neither a knock nor a header rewrite.
        if (TextUtils.isEmpty(urlHost)) {
            //urlHost字符串为空，直接返回
            return null;
        }
        if (mSingleKnockURLs != null && mSingleKnockURLs.size() > 0) {
            // Entries match on host alone. The knock address and port come from the request URL
            // through Tools, not from the list entry.
            for (String knockUrl : mSingleKnockURLs) {
                if (TextUtils.isEmpty(knockUrl)) {
                    continue;
                }
                Uri uri = Uri.parse(knockUrl);
                String knock = uri.getHost();
                if (TextUtils.isEmpty(knock) || !knock.equals(urlHost)) {
                    //knock的服务器域名为空，或与当前请求的域名不相等,即当前请求不需要该knock，跳过
                    continue;
                }
                String knockServerIP = Tools.getKnockIP(originalUrl);
                int knockPort = Tools.getKnockPort(originalUrl);
                // The first matching entry with a usable IP and port ends processing here, so the
                // host map is not checked. If Tools gives no IP or returns -1, the loop goes on
                // and may fall through to the map.
                if (!TextUtils.isEmpty(knockServerIP) && knockPort != -1) {
                    SDPLog.s("_only_knock_:" + knockServerIP + ":" + knockPort);
                    // With no user name set, no knock is sent, but the User-Agent is still
                    // rewritten.
                    if (!TextUtils.isEmpty(userName)){
                        new Fwknop(mApplication, userName, knockServerIP, knockPort, (int)mDateTimeDelta).knock();
                    }
                    alterUserAgent(httpRequest, originalUrl);
                    return null;
                }
            }
        }
        if (mKnockURLMap != null && mKnockURLMap.size() > 0) {
            int port = tmpUri.getPort();
            String urlTmpHost;
            if (port != -1) {
                urlTmpHost = urlHost + ":" + port;
            } else {
                urlTmpHost = urlHost;
            }
            String protocol = tmpUri.getScheme();
            String fullUrlHost = protocol + "://" + urlTmpHost;
            String server = mKnockURLMap.get(fullUrlHost);
            if (!TextUtils.isEmpty(server)) {
                String serverIP;
                if (server.indexOf(":") != -1) {
                    serverIP = server.split(":")[0];
                } else {
                    serverIP = server;
                }
                if (port == -1) {
                    if ("http".equals(protocol)) {
                        port = 80;
                    } else {
                        port = 443;
                    }
                }
                if (!TextUtils.isEmpty(userName)) {
                    new Fwknop(mApplication, userName, serverIP, port, (int) mDateTimeDelta).knock();
                }
                // A CONNECT tunnel gets the knock but keeps its headers; the single-knock path has
                // no such check.
                if ("CONNECT".equalsIgnoreCase(httpRequest.getMethod().name())) {
                    return null;
                }
                alterUserAgent(httpRequest, originalUrl);
            }
        }
        return null;
    }

    /**
     * 修改User-Agent
     */
    private void alterUserAgent(HttpRequest httpRequest, String originalUrl) {
        // The headers are changed in place on the request that is about to be forwarded.
        HttpHeaders httpHeaders = httpRequest.headers();
        String method = httpRequest.getMethod().name();
        String currentUAString = httpHeaders.get("User-Agent");
        // A request without a User-Agent, such as a CONNECT, is signed from an empty one.
        if (currentUAString == null) {
            currentUAString = "";
        }
        // Everything from "Enterplorer" on is cut and the rest trimmed, so "Mozilla/5.0
        // Enterplorer/1.0" is signed as "Mozilla/5.0".
        int index = currentUAString.indexOf("Enterplorer");
        if (index != -1) {
            currentUAString = currentUAString.substring(0, index).trim();
        }
        // The signature covers the stripped User-Agent, the original URL, the method and the local
        // time corrected by mDateTimeDelta.
        String encodeUATemp = HMACEncrypt.getHMACSHA1UserAgentString(currentUAString, Constants.UA_HMAC_KEY, originalUrl, method, System.currentTimeMillis() + mDateTimeDelta);
        // With strategy "7" and an empty company ID, the suffix is " POLICYID(7) COMPANYID()".
        encodeUATemp = encodeUATemp + " " +  "POLICYID(" + mStrategyID + ") " + "COMPANYID(" + mCompanyID + ")";
        httpHeaders.set("User-Agent", encodeUATemp);
    }


    /**
     * 生成User-Agent
     */
    public String getUserAgent(String currentUAString, String originalUrl, String method) {
        // Same signing and suffix as alterUserAgent, but the input is neither stripped of
        // "Enterplorer" nor defaulted when null.
        String encodeUATemp = HMACEncrypt.getHMACSHA1UserAgentString(currentUAString, Constants.UA_HMAC_KEY, originalUrl, method, System.currentTimeMillis() + mDateTimeDelta);
        encodeUATemp = encodeUATemp + " " +  "POLICYID(" + mStrategyID + ") " + "COMPANYID(" + mCompanyID + ")";
        return encodeUATemp;
    }

    void setSingleKnockURLs(List<String> knockUrls) {
        // The list is stored by reference; clearSingleKnockURLs later empties this same list,
        // including for the caller.
        mSingleKnockURLs = knockUrls;
    }

    void setCurrentUserName(String userName, String server) {
        this.userName = userName;
        this.server = server;
    }

    void setKnockURLMap(Map<String, String> mKnockURLMap) {
        // Stored by reference, as for the single-knock list; clearKnockServer empties the caller's
        // map.
        this.mKnockURLMap = mKnockURLMap;
    }

    /**
     * clear() runs before the reference is dropped, so other holders of the list see it empty too.
     */
    private void clearSingleKnockURLs() {
        if (mSingleKnockURLs != null) {
            mSingleKnockURLs.clear();
            mSingleKnockURLs = null;
        }
    }

    private void clearKnockServer() {
        if (mKnockURLMap != null) {
            mKnockURLMap.clear();
            mKnockURLMap = null;
        }
    }

    void setDateTimeDelta(long dateTimeDelta) {
        mDateTimeDelta = dateTimeDelta;
    }

    void setCompanyID(String companyID) {
        mCompanyID = companyID;
    }

    void setStrategyID(String strategyID) {
        mStrategyID = strategyID;
    }

    /**
     * The proxy keeps running and the port, user name and server are kept; knock targets, IDs,
     * clock delta and DNS remappings return to their initial state.
     */
    void resetAll() {
        mDateTimeDelta = 0;
        clearKnockServer();
        clearSingleKnockURLs();
        mCompanyID = "";
        mStrategyID = "";
        configPrivateDNS(null);
    }
}
