package cn.valtaren.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.gateway.SdpGateway;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProxyServerTest {
    private SdpGateway gateway;
    private HttpServer web;
    private final List<String> userAgents = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        gateway = new SdpGateway(InetAddress.getLoopbackAddress(), 0, SdpGateway.DEFAULT_KEY, SdpGateway.DEFAULT_HMAC_KEY);
        gateway.start();
        System.setProperty(SDPCore.SPA_PORT_SETTING, String.valueOf(gateway.getUdpPort()));
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = "page".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        web.start();
        SDPManager.getInstance().createSDP(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        SDPManager.getInstance().resetAll();
        SDPManager.getInstance().setCurrentUser("", "");
        web.stop(0);
        gateway.stop();
        System.clearProperty(SDPCore.SPA_PORT_SETTING);
    }

    @Test
    public void pageOfAGatewayArrivesThroughTheProxyAfterTheKnockWithASignedUserAgent() throws Exception {
        int guardedPort;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            guardedPort = free.getLocalPort();
        }
        // The gateway opens this port only once it has granted the knock.
        gateway.guard(guardedPort, "127.0.0.1", web.getAddress().getPort());
        Map<String, String> gateways = new HashMap<>();
        gateways.put("http://127.0.0.1:" + guardedPort, "127.0.0.1");
        SDPManager.getInstance().setSDPInfo("42", "7", 0, gateways);
        SDPManager.getInstance().setCurrentUser("http://127.0.0.1:9", "alice");

        String url = "http://127.0.0.1:" + guardedPort + "/page";
        assertEquals(200, fetch(url));
        assertEquals("alice", gateway.getGrants().get(0).user);
        assertEquals("tcp/" + guardedPort, gateway.getGrants().get(0).access);
        String ua = userAgents.get(0);
        assertTrue(ua, ua.startsWith("Mozilla/5.0 Enterplorer/1.2.15 (") && ua.endsWith(") POLICYID(7) COMPANYID(42)"));
        assertEquals(200, HMAC.check(Constants.UA_HMAC_KEY, url, "GET", System.currentTimeMillis(), ua).errCode);
    }

    @Test
    public void hostOfThePrivateDnsIsResolvedToItsMappedAddress() throws Exception {
        Map<String, ArrayList<String>> dns = new HashMap<>();
        dns.put("intranet.sdp.test", new ArrayList<>(Collections.singletonList("127.0.0.1")));
        SDPManager.getInstance().configPrivateDNS(dns);
        assertEquals(200, fetch("http://intranet.sdp.test:" + web.getAddress().getPort() + "/dns"));
        assertEquals(1, userAgents.size());
    }

    private static int fetch(String url) throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", SDPManager.getInstance().getPort()));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 Enterplorer");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
