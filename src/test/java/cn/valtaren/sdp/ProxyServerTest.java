/*
 * Drives the app's local HTTP proxy end to end on loopback: a stub SDP gateway receives the
 * knocks, a JDK HttpServer plays the web site and records each User-Agent it receives, and the
 * proxy from SDPManager or ProxyServer sits in front. setUp starts the gateway and the site and
 * then creates the SDP services; tearDown resets the manager and the current user before stopping
 * the servers. Requests go out through fetch, which sends them via a given proxy port and returns
 * the status code.
 */
package cn.valtaren.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.security.KeyChain;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.valtaren.enterplorer.common.ConfigManager;
import com.valtaren.enterplorer.data.DeviceInfo;
import com.valtaren.enterplorer.data.KnownDevice;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.UserProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.gateway.SdpGateway;
import stub.server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProxyServerTest {
    private SdpGateway gateway;
    private ManagementServer server;
    private HttpServer web;
    /**
     * Filled from the web server's handler threads and read by the test thread, hence a
     * thread-safe list; index 0 is the first request that reached the site.
     */
    private final List<String> userAgents = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        gateway = new SdpGateway(InetAddress.getLoopbackAddress(), 0, SdpGateway.DEFAULT_KEY, SdpGateway.DEFAULT_HMAC_KEY);
        gateway.start();
        System.setProperty(SDPCore.SPA_PORT_SETTING, String.valueOf(gateway.getUdpPort()));
        // Backlog 0 leaves the queue length to the system default.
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
        // After this, SDPManager.getPort() is the proxy port the tests send through.
        SDPManager.getInstance().createSDP(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        SDPManager.getInstance().resetAll();
        SDPManager.getInstance().setCurrentUser("", "");
        web.stop(0);
        gateway.stop();
        if (server != null) server.stop();
        System.clearProperty(SDPCore.SPA_PORT_SETTING);
    }

    @Test
    public void pageOfAGatewayArrivesThroughTheProxyAfterTheKnockWithASignedUserAgent() throws Exception {
        int guardedPort;
        // Binds port 0 only to learn a free port and releases it at once, so the gateway can guard
        // it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            guardedPort = free.getLocalPort();
        }
        // The gateway opens this port only once it has granted the knock.
        gateway.guard(guardedPort, "127.0.0.1", web.getAddress().getPort());
        // The seed's gateway for oa.demo.internal, on the guarded port, and its private DNS, as
        // the app fetches them after the login.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject oa = seed.getAsJsonArray("companies").get(0).getAsJsonObject().getAsJsonArray("gateways")
                .get(0).getAsJsonObject();
        // The gateway entry's domain gains the guarded port, e.g. oa.demo.internal becomes
        // oa.demo.internal:43125, matching the URL fetched below.
        oa.addProperty("domain", oa.get("domain").getAsString() + ":" + guardedPort);
        // The edited seed goes to a temporary file removed at JVM exit, so the checked-in seed
        // stays unchanged.
        Path seedFile = Files.createTempFile("seed", ".json");
        seedFile.toFile().deleteOnExit();
        Files.write(seedFile, seed.toString().getBytes(StandardCharsets.UTF_8));
        server = ManagementServer.start(0, seedFile);
        Application app = RuntimeEnvironment.getApplication();
        RStorage.getInstance().init(app);
        KnownDevice.verify(app, server);
        UserProfile profile = Net.login("alice", "alice-pass-1", new DeviceInfo().allInfo(app)).blockingFirst();
        Net.resetToken(profile.token, profile.user.userID);
        ConfigManager.getInstance().fetchCompanyConfig(profile.company.companyId);
        ConfigManager.getInstance().fetchGatewayMap(app, profile);
        // Sets the user the proxy's knocks are made for; the grant asserted below must name alice.
        SDPManager.getInstance().setCurrentUser(server.url(), "alice");

        String url = "http://oa.demo.internal:" + guardedPort + "/page";
        // The two fetches answer on io threads: asked again until the page arrives.
        int status = 0;
        // At most 100 rounds of a 50 ms pause plus one fetch; the loop stops at the first 200.
        for (int i = 0; i < 100 && status != 200; i++) {
            Thread.sleep(50);
            status = fetch(url, SDPManager.getInstance().getPort());
        }
        assertEquals(200, status);
        // The page must have come through a grant for alice on exactly the guarded port.
        assertTrue(gateway.getGrants().stream().anyMatch(grant -> "alice".equals(grant.user)
                && ("tcp/" + guardedPort).equals(grant.access)));
        String ua = userAgents.get(0);
        // fetch sends the plain "Mozilla/5.0 Enterplorer", so what reached the site was rewritten:
        // it gains a version and a bracketed part and ends with policy s1 and company c100.
        assertTrue(ua, ua.startsWith("Mozilla/5.0 Enterplorer/1.2.15 (") && ua.endsWith(") POLICYID(s1) COMPANYID(c100)"));
        // The recorded string must verify against the app's UA key for the same URL and method at
        // the current time.
        assertEquals(200, HMAC.check(Constants.UA_HMAC_KEY, url, "GET", System.currentTimeMillis(), ua).errCode);
    }

    @Test
    public void withPort8888TakenTheProxyListensOnAnotherPort() throws Exception {
        ServerSocket taken = null;
        try {
            // Holds port 8888 if it is free; if the bind fails the port is already busy, which
            // serves the test just as well.
            taken = new ServerSocket(8888);
        } catch (IOException takenAlready) {
            // by the app's proxy, started in an earlier test
        }
        try {
            ProxyServer proxy = new ProxyServer(RuntimeEnvironment.getApplication(), "", 0);
            proxy.start();
            // The proxy must move to another port instead of failing on the busy one.
            assertNotEquals(8888, proxy.getPort());
            // Requests still pass through the proxy on its fallback port.
            assertEquals(200, fetch("http://127.0.0.1:" + web.getAddress().getPort() + "/other", proxy.getPort()));
        } finally {
            if (taken != null) taken.close();
        }
    }

    @Test
    public void requestToAnOnlyKnockServerWithoutAUserAgentArrivesWithASignedOne() throws Exception {
        String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/bare";
        List<String> servers = new ArrayList<>();
        servers.add(url);
        SDPManager.getInstance().setOnlyKnockServers(servers);
        try (Socket socket = new Socket("127.0.0.1", SDPManager.getInstance().getPort())) {
            socket.setSoTimeout(15000);
            // A raw request with no User-Agent header, which HttpURLConnection would otherwise add
            // by itself.
            socket.getOutputStream().write(("GET " + url + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            // Only the status line is read; Connection: close ends the exchange.
            assertEquals("HTTP/1.1 200 OK",
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine());
        }
        // A User-Agent the client never sent must have been added by the proxy and signed for this
        // URL.
        assertEquals(200, HMAC.check(Constants.UA_HMAC_KEY, url, "GET", System.currentTimeMillis(), userAgents.get(0)).errCode);
    }

    @Test
    public void withThePemFileStartOpensTheCertificateInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the file's presence matters here; any content will do.
        File pem = new File(app.getFilesDir(), "har/littleproxy-mitm.pem");
        pem.getParentFile().mkdirs();
        Files.write(pem.toPath(), "pem".getBytes(StandardCharsets.UTF_8));
        new ProxyServer(app, "", 0).start();
        // Robolectric records started activities; the next one must carry the KeyChain install
        // action.
        assertEquals(KeyChain.createInstallIntent().getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * Routes the request through an HTTP proxy on loopback at the given port and returns the
     * status code, disconnecting after each call.
     */
    private static int fetch(String url, int proxyPort) throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort));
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
