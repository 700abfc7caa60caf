/*
 * Tests WebActivity and its web views against a ManagementServer and a loopback HttpServer that
 * serves the apps' pages. The @Before method points the seed's app URLs at the web server, starts
 * the management server and signs alice in through Net. It then plays cordova.js's role on the
 * home page's bridge: it reads the bridge secret, calls EMHomePlugin.requestApplication and waits
 * for the app list and both ConfigManager configs. Each test opens an app with open, which calls
 * initApplication and builds the WebActivity the home page starts. The helpers reach the web views
 * through fragment tags and reflective field reads, and waitFor pumps the main looper while
 * polling.
 */
package com.valtaren.enterplorer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.valtaren.sdp.SDPManager;

import com.dravevo.core.common.bridge.model.EnterBridgeMessage;
import com.dravevo.core.model.JavascriptInterfaceModel;
import com.dravevo.core.net.SDKClient;
import com.dravevo.core.ui.TabFragment;
import com.dravevo.core.ui.TabItem;
import com.dravevo.core.ui.view.EnterWebView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.valtaren.cordova.EMCordovaActivity;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.common.ConfigManager;
import com.valtaren.enterplorer.common.RxBus;
import com.valtaren.enterplorer.common.Tab;
import com.valtaren.enterplorer.data.DeviceInfo;
import com.valtaren.enterplorer.data.KnownDevice;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.Event;
import com.valtaren.enterplorer.entity.SWAData;
import com.valtaren.enterplorer.entity.StrategyConfig;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.tools.EncTool;
import com.valtaren.enterplorer.ui.dialog.BottomItemChooseDialog;
import com.valtaren.enterplorer.ui.fragment.AdapterViewFragment;
import com.valtaren.enterplorer.ui.fragment.WebFragment;
import com.valtaren.enterplorer.ui.view.CoreWebView;

import io.objectbox.Box;
import io.reactivex.disposables.Disposable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

import stub.server.ManagementServer;

/**
 * Web apps opened from the home page: alice signs in, the home page loads her apps through
 * EMHomePlugin, and its initApplication starts WebActivity, against the management-server
 * stand-in (through the SDP proxy). The seed's web apps are served by a loopback web server that
 * answers every path with a page naming it. Type 1 apps open in CoreWebView; type 2 apps in the
 * container, whose SDK signs in and finds the app's start page through its manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebActivityTest {

    private Application mApp;
    private ManagementServer mServer;
    private HttpServer mWeb;
    private String mWebUrl;
    private EMCordovaActivity mHome;
    private CordovaBridge mBridge;
    private int mSecret;

    @Before
    public void signInAndLoadTheHomePage() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // With a plain Application configured, nothing else initialises RStorage, so the test does
        // it here.
        RStorage.getInstance().init(mApp);
        // As RedcoreApp does: the SDK reaches the management server through the local SDP proxy.
        SDPManager.getInstance().createSDP(mApp);
        // Port 0 picks a free loopback port; a backlog of 0 means the system default.
        mWeb = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mWeb.createContext("/", exchange -> {
            // Every path answers 200 with its own path in the body, so a test can tell what was
            // fetched; for example, /files/report.pdf returns
            // <html><body>/files/report.pdf</body></html>.
            byte[] page = ("<html><body>" + exchange.getRequestURI().getPath() + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        mWeb.start();
        mWebUrl = "http://127.0.0.1:" + mWeb.getAddress().getPort();

        // The seed's web apps, on the loopback web server.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Only the first strategy's first app group is rewritten; app entries elsewhere in the
        // seed keep their URLs.
        for (JsonElement app : seed.getAsJsonArray("strategies").get(0).getAsJsonObject()
                .getAsJsonArray("appGroups").get(0).getAsJsonObject().getAsJsonArray("appInfos")) {
            JsonObject info = app.getAsJsonObject();
            info.addProperty("url", info.get("url").getAsString().replaceFirst("http://[^/]+", mWebUrl));
        }
        // The changed seed goes to a temporary file that is removed when the JVM exits, and the
        // server is started from it.
        Path seedFile = Files.createTempFile("seed", ".json");
        seedFile.toFile().deleteOnExit();
        Files.write(seedFile, seed.toString().getBytes(StandardCharsets.UTF_8));
        mServer = ManagementServer.start(0, seedFile);

        // Signed in on a known device as the app does it; Net then sends the token.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("SP_SERVER_URL", new JSONArray().put(mServer.url()).toString()).commit();
        KnownDevice.verify(mApp, mServer);
        // blockingFirst waits for the login's first emitted profile.
        UserProfile profile = Net.login("alice", "alice-pass-1", new DeviceInfo().allInfo(mApp)).blockingFirst();
        Net.resetToken(profile.token, profile.user.userID);

        // The home page asks EMHomePlugin for the user's apps, as cordova.js calls it.
        mHome = Robolectric.buildActivity(EMCordovaActivity.class, new EMCordovaActivity.EMCordovaActivityIntentBuilder(mApp)
                .setLaunchURL(SplashActivity.CORDOVA_HOME_LAUNCH_URL).setUserProfile(profile).getIntent()).setup().get();
        // Both fields are read reflectively because the test drives the Cordova bridge itself,
        // without a page running cordova.js.
        CordovaWebView appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(mHome);
        mBridge = (CordovaBridge) field(SystemWebViewEngine.class, "bridge").get(appView.getEngine());
        // The gap_init prompt returns the bridge secret as a decimal string, and the later jsExec
        // and jsRetrieveJsMessages calls must pass it.
        mSecret = Integer.parseInt(mBridge.promptOnJsPrompt(SplashActivity.CORDOVA_HOME_LAUNCH_URL, "", "gap_init:0"));
        // The arguments are service, action, callback id and the JSON argument array.
        mBridge.jsExec(mSecret, "EMHomePlugin", "requestApplication", "EMHomePlugin1", "[]");
        StringBuilder toPage = new StringBuilder();
        // Appends each poll's messages, so dataArray is found even if it arrives in a later batch;
        // the wait also requires both configs that the tests read later.
        waitFor(() -> toPage.append(mBridge.jsRetrieveJsMessages(mSecret, false)).indexOf("dataArray") >= 0
                && ConfigManager.getInstance().getCompanyConfig() != null
                && ConfigManager.getInstance().getStrategyConfig() != null);
    }

    @After
    public void tearDown() {
        // ConfigManager is a shared instance, so its configs are destroyed to keep them out of the
        // next test.
        ConfigManager.getInstance().destroy();
        if (mServer != null) mServer.stop();
        if (mWeb != null) mWeb.stop(0);
    }

    @Test
    public void aLongPressOnAPictureOpensItsMenuAndTheCopySettingStillHoldsForText() throws Exception {
        // Opens app a1 as a type 1 app, which is shown in a CoreWebView.
        CoreWebView page = typeOnePage(open(1, "a1"));
        View.OnLongClickListener longPress = shadowOf(page).getOnLongClickListener();

        // Makes the next long press land on an image with this URL.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, mWebUrl + "/logo.png"));
        assertTrue(longPress.onLongClick(page));
        Dialog menu = ShadowDialog.getLatestDialog();
        // The image menu must be showing and must offer the save-image item.
        assertTrue(menu instanceof BottomItemChooseDialog && menu.isShowing());
        assertNotNull(menu.findViewById(R.id.tv_save_img));

        // Elsewhere the strategy's copy setting decides: when it holds, the press is taken, so no
        // text gets selected.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertEquals(ConfigManager.getInstance().getStrategyConfig().copyApp.status, longPress.onLongClick(page));
        // No new dialog opened: the latest dialog is still the image menu.
        assertSame(menu, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTypeTwoAppOfTheUsersGroupsLoadsItsManifestStartPageInTheWebEngine() throws Exception {
        // Opens app a3 as a type 2 app, which runs in the container.
        WebView engine = startPage(open(2, "a3"));

        // The manifest's start page is the web server's root.
        assertEquals(mWebUrl + "/", shadowOf(engine).getLastLoadedUrl());
        // The container's page bridges, and the app's scan bridge handed down by AdapterViewFragment.
        assertNotNull(shadowOf(engine).getJavascriptInterface("yspUser"));
        assertNotNull(shadowOf(engine).getJavascriptInterface("valtaren"));
        // Once signed in, the container sends the SDK's log, which holds the app's MLog lines
        // (here the SDP proxy's record of the SDK's own requests).
        waitFor(() -> String.join("", mServer.sdkLogs().values()).contains("newLogin"));
    }

    @Test
    public void theContainersPageScriptsComeFromTheAssetsAndEachLoadCallsTheAutoLogin() throws Exception {
        WebView engine = startPage(open(2, "a3"));
        WebViewClient client = shadowOf(engine).getWebViewClient();

        // Each pair maps a requested script name to the asset that must answer it;
        // ysp_head_init.js is answered from the asset named empty.
        for (String[] script : new String[][]{{"ysp_init.js", "_init.js"}, {"ysp_head_init.js", "empty"},
                {"ysp_body_init.js", "body_init.js"}}) {
            String asset = read(mApp.getAssets().open(script[1]));
            // Compares the intercepted response body, read as UTF-8, with the asset's text.
            assertEquals(asset, read(client.shouldInterceptRequest(engine, request(mWebUrl + "/" + script[0])).getData()));
        }
        assertTrue(read(mApp.getAssets().open("_init.js")).contains("function autoYSPlogin()"));
        // onPageFinished is called by hand because Robolectric's WebView loads no pages.
        client.onPageFinished(engine, mWebUrl + "/");
        // The client runs the login script by loading a javascript: URL.
        assertEquals("javascript: autoYSPlogin();", shadowOf(engine).getLastLoadedUrl());
    }

    @Test
    public void theEnterbridgeLocationAndScanCallsAreAnswered() throws Exception {
        // Grants location and camera so neither handler stops at a permission prompt.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        ShadowLocationManager location = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Gives the network provider an enabled state and a last known location, so the location
        // handler has a position to report.
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, new Location(LocationManager.NETWORK_PROVIDER));
        WebActivity activity = open(2, "a3");
        WebView engine = startPage(activity);

        // The page's queue of calls, as it returns it to the bridge.
        shadowOf(engine).getWebViewClient().shouldOverrideUrlLoading(engine, "enterbridge://return/_fetchQueue/"
                + "[{\"handlerName\":\"locationBegin\",\"callbackId\":\"c1\"},{\"handlerName\":\"scanQRCode\",\"callbackId\":\"c2\"}]");
        // Returns the scanner's intent once the scan call has started it for a result.
        Intent scanner = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
        assertEquals(CoreQrCodeActivity.class.getName(), scanner.getComponent().getClassName());
        // Hands the scan text back under the scan.result extra, as the scanner would.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("scan.result", "qr-text"));

        // The answers wait for the page's load, which has not ended here.
        EnterWebView view = (EnterWebView) engine.getParent();
        // Collects the queued answers; c1 is matched by its id only, and c2 also by its data
        // qr-text.
        waitFor(() -> {
            StringBuilder answers = new StringBuilder();
            for (EnterBridgeMessage message : view.getStartupMessages()) answers.append(message.toJson());
            return answers.indexOf("\"responseId\":\"c1\"") >= 0
                    && answers.indexOf("{\"responseId\":\"c2\",\"responseData\":\"qr-text\"}") >= 0;
        });
    }

    @Test
    public void aDocumentOfAPreviewedTypeOpensAsItsConvertedPageInBothKindsOfApp() throws Exception {
        String report = mWebUrl + "/files/report.pdf";
        CoreWebView page = typeOnePage(open(1, "a1"));
        // Simulates a PDF download on the type 1 page; the mime type and URL are what the page has
        // to go on.
        shadowOf(page).getDownloadListener().onDownloadStart(report, "", "", "application/pdf", 0);
        // String.valueOf turns a missing URL into "null", so polling continues until a
        // /dcs.web/view/ page has loaded.
        String converted = waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("/dcs.web/view/")
                ? shadowOf(page).getLastLoadedUrl() : null);
        // The converted page, on the stand-in, shows the document.
        String shown = read(new URL(converted).openStream()).replaceAll("(?s).* src=\"([^\"]+)\".*", "$1");
        // The greedy regex keeps the last src attribute in the page. The file it names on the
        // management server must equal the original report's body.
        assertEquals(read(new URL(report).openStream()), read(new URL(mServer.url() + shown).openStream()));

        // The container opens the converted page in a page of its own.
        WebActivity container = open(2, "a3");
        // The same download in a type 2 app.
        WebView engine = startPage(container);
        shadowOf(engine).getDownloadListener().onDownloadStart(report, "", "", "application/pdf", 0);
        waitFor(() -> {
            WebView top = engine(container);
            // A different top engine means the container pushed a new page for the converted
            // document.
            return top != engine && String.valueOf(shadowOf(top).getLastLoadedUrl()).contains("/dcs.web/view/");
        });
    }

    @Test
    public void anAdaptedAppRunsInTheHubsRuntimeWhosePageStartsTheHeartbeat() throws Exception {
        // Opens app a4, whose type 2 entry runs in the runtime sent by the hub.
        WebActivity activity = open(2, "a4");
        WebView engine = runtimePage(activity);
        String page = shadowOf(engine).getLastLoadedUrl();
        // The loaded URL is passed as the message, so a failure shows it.
        assertTrue(page, page.startsWith(mWebUrl + "/engine/2.+/runtimeEngineWithApp.html?"));

        // The page comes from the runtime the hub sent, and its load starts the heartbeat, whose
        // sums the server and GURLUtils check.
        WebViewClient client = shadowOf(engine).getWebViewClient();
        // The intercepted runtime page must contain the pageReadyForWebView call.
        assertTrue(read(client.shouldInterceptRequest(engine, request(page)).getData()).contains("pageReadyForWebView"));
        client.onPageFinished(engine, page);
        // The SDK writes its log under the app's files directory.
        File log = new File(mApp.getFilesDir(), "ysp_logs/sdk.log");
        waitFor(() -> log.exists() && read(Files.newInputStream(log.toPath())).contains("heart beat success"));
    }

    @Test
    public void aScreenshotSettingChangedByTheServerKeepsTheScreenOpenAndSetsItsFlag() throws Exception {
        WebActivity activity = open(1, "a1");
        // A config that carries only the screenshot setting, with status true.
        StrategyConfig config = new StrategyConfig();
        config.screenShot = new StrategyConfig.ScreenShot();
        config.screenShot.status = true;

        RxBus.getDefault().post(new Event.UpdateScreenShotConfig(config));
        // Idling delivers the bus event to handlers that run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isDestroyed() || activity.isFinishing());
        // Masks the window flags down to the FLAG_SECURE bit, so the result equals FLAG_SECURE
        // only when that bit is set.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void aScreenRecreatedByTheSystemNoLongerTakesTheBusEvents() throws Exception {
        WebActivity activity = open(1, "a1");
        activity.recreate();
        // Runs the recreation's lifecycle callbacks before the event is posted.
        shadowOf(Looper.getMainLooper()).idle();

        RxBus.getDefault().post(new Event.ActivityFinish());
        // Gives any bus delivery scheduled off the main thread time to reach the looper before it
        // is idled.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aTypeOnePageGetsTheUserNameButNeitherThePasswordNorInsecureContent() throws Exception {
        // Stores alice's credentials through the home page's bridge before the app opens.
        mBridge.jsExec(mSecret, "EMHomePlugin", "storeAuth", "EMHomePlugin3",
                "[{\"username\":\"alice\",\"password\":\"alice-pass-1\"}]");
        CoreWebView page = typeOnePage(open(1, "a1"));

        Object checkIn = shadowOf(page).getJavascriptInterface("yspCheckIn");
        // getUserInfo is found and called reflectively because the interface object's class is not
        // known here; setAccessible allows the call if that class is not public.
        Method getUserInfo = checkIn.getClass().getMethod("getUserInfo");
        getUserInfo.setAccessible(true);
        JSONObject info = new JSONObject((String) getUserInfo.invoke(checkIn));
        assertEquals("alice", info.getString("loginName"));
        assertFalse(info.has("password"));
        // The type 1 page must also refuse mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
    }

    @Test
    public void theContainersAutoLoginFindsTheFormWhenTwoSavedUrlsBeginWithThePage() throws Exception {
        WebView engine = startPage(open(2, "a3"));
        Box<SWAData> box = RStorage.getInstance().getBoxStore().boxFor(SWAData.class);
        // Two saved entries whose URLs both begin with the page's /login URL and differ only in
        // the query.
        for (String site : new String[]{"?site=1", "?site=2"}) {
            box.put(new SWAData(mWebUrl + "/login" + site, 1, 1, "//input[@id='u']", "//input[@id='p']", "//button", "alice", ""));
        }

        JavascriptInterfaceModel yspUser = (JavascriptInterfaceModel) shadowOf(engine).getJavascriptInterface("yspUser");
        // Looking up the plain /login URL must still find the form even though two saved URLs
        // begin with it; both entries share the XPath, so either match gives it.
        assertEquals("//input[@id='u']", yspUser.getUserElementXPath(mWebUrl + "/login"));
    }

    @Test
    public void aPageIsGivenTheStoredAccountOfItsOwnSiteOnly() throws Exception {
        // The device id is the key EncTool uses to encrypt the stored passwords.
        String deviceId = DeviceTool.getDevicesID(mApp);
        Box<SWAData> swa = RStorage.getInstance().getBoxStore().boxFor(SWAData.class);
        long own = swa.put(new SWAData(mWebUrl + "/login", 1, 1, "//u", "//p", "//b", "alice", EncTool.encrypt(deviceId, "own-pass")));
        long other = swa.put(new SWAData("http://hr.demo.internal/login", 1, 1, "//u", "//p", "//b", "alice", EncTool.encrypt(deviceId, "hr-pass")));
        try {
            JavascriptInterfaceModel yspUser = (JavascriptInterfaceModel) shadowOf(startPage(open(2, "a3"))).getJavascriptInterface("yspUser");
            // The other site's password must not be handed to this page; an empty string comes
            // back.
            assertEquals("", yspUser.getPassword("http://hr.demo.internal/login"));
            assertEquals("own-pass", yspUser.getPassword(mWebUrl + "/login"));
        } finally {
            // Removes both entries even if an assertion fails, so they cannot affect later tests.
            swa.remove(own, other);
        }
    }

    @Test
    public void aLinkIsLoadedOnceAndABridgeAnswerWithAPercentSignIsTakenAsItCame() throws Exception {
        WebView engine = startPage(open(2, "a3"));
        WebViewClient client = shadowOf(engine).getWebViewClient();

        // The container loads the link itself, so the engine must not load it too.
        assertTrue(client.shouldOverrideUrlLoading(engine, mWebUrl + "/next"));
        // The container has loaded the link itself.
        assertEquals(mWebUrl + "/next", shadowOf(engine).getLastLoadedUrl());
        // A payload with a bare % that is not a valid URL escape; the client must still claim the
        // bridge URL.
        assertTrue(client.shouldOverrideUrlLoading(engine,
                "enterbridge://return/_fetchQueue/[{\"handlerName\":\"share\",\"data\":\"50% done\"}]"));
    }

    @Test
    public void aMessageKeptForTheTwoViewRuntimesFacePageReachesItAsItsSendersText() throws Exception {
        WebActivity activity = open(2, "a4");
        WebView engine = runtimePage(activity);
        // The face page is read from the top tab's private field.
        WebView face = (WebView) field(TabItem.class, "mFaceView").get(tabs(activity).getTopTabItem());
        JavascriptInterfaceModel yspUser = (JavascriptInterfaceModel) shadowOf(engine).getJavascriptInterface("yspUser");

        // The page behind (role "0") sends before the face page (role "1") is ready.
        yspUser.sendMessage("0", "say \"hi\"");
        // Marks the face page ready, which must deliver the message sent earlier by the page
        // behind.
        yspUser.pageReadyForWebView("1");
        shadowOf(Looper.getMainLooper()).idle();
        // Uri.decode undoes the URL encoding, and the expected text shows the sender's quotes
        // escaped inside the JavaScript string.
        assertEquals("javascript: yspUser.onMessage(\"0\", \"say \\\"hi\\\"\")", Uri.decode(shadowOf(face).getLastLoadedUrl()));
    }

    @Test
    public void anAppWhoseAddressIsADocumentIsConvertedAndClosingTheAppStopsTheConversion() throws Exception {
        WebActivity container = open(2, "a3");
        WebView engine = startPage(container);
        TabFragment tabs = tabs(container);

        // The app's own address answers with a document: its only page is dismissed for the preview.
        shadowOf(engine).getDownloadListener().onDownloadStart(tabs.getTopItemOriginUrl(), "",
                "attachment; filename=\"report.pdf\"", "application/pdf", 0);
        // The conversion's Disposable is read before the tab is destroyed, so its state can be
        // checked afterwards.
        Disposable conversion = (Disposable) field(TabFragment.class, "mDocPreviewDisposable").get(tabs);
        ((Tab) tabs.getParentFragment()).coreDestroy();
        // Destroying the app must dispose the conversion that is still running.
        assertTrue(conversion.isDisposed());
    }

    @Test
    public void anHttpsTunnelAnswersTheProxysChallengeWithTheProxyAccount() throws Exception {
        // A one-connection proxy on a free loopback port.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // StringBuffer is synchronized; it is written by the answering thread and read by the
            // test thread after the join.
            StringBuffer seen = new StringBuffer();
            Thread answering = new Thread(() -> {
                try (Socket socket = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    // Stops at the first line read after a Proxy-Authorization header has been
                    // recorded, or when the stream ends.
                    for (String line; (line = in.readLine()) != null && seen.indexOf("Proxy-Authorization") < 0; ) {
                        seen.append(line).append('\n');
                        // At each blank line, which ends a request's headers, it answers 407 with
                        // a Basic challenge, so the client's proxy authentication is asked for
                        // credentials.
                        if (line.isEmpty()) socket.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
                                + "Proxy-Authenticate: Basic realm=\"p\"\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    }
                } catch (IOException ignored) {
                }
            });
            answering.start();
            // An SDK client that sends its traffic through the local proxy with the account pu/pp.
            OkHttpClient client = new SDKClient().setProxy("127.0.0.1", proxy.getLocalPort(), "pu", "pp").okHttpClient();
            try {
                // An https URL makes the client open a CONNECT tunnel through the proxy.
                client.newCall(new Request.Builder().url("https://sdk.demo.internal/").build()).execute();
            } catch (IOException expected) {
                // the stand-in proxy opens no tunnel
            }
            // Waits at most 5 s for the proxy thread.
            answering.join(5000);
            // Credentials.basic builds the expected header value from pu and pp.
            assertTrue(seen.toString(), seen.indexOf("Proxy-Authorization: " + Credentials.basic("pu", "pp")) >= 0);
        }
    }

    /** Opens the app as the home page does, through EMHomePlugin's initApplication. */
    private WebActivity open(int type, String id) throws Exception {
        // The app entry as the home page passes it: type selects type 1 or type 2 handling, and
        // address points at the web server's root.
        JSONObject app = new JSONObject().put("type", type).put("id", id).put("address", mWebUrl + "/").put("name", id);
        mBridge.jsExec(mSecret, "EMHomePlugin", "initApplication", "EMHomePlugin2", new JSONArray().put(app).toString());
        // Builds and sets up the WebActivity that initApplication started from the home activity.
        return Robolectric.buildActivity(WebActivity.class, shadowOf(mHome).getNextStartedActivity()).setup().get();
    }

    private static CoreWebView typeOnePage(WebActivity activity) {
        // The type 1 page is the first child of the adapter_view container.
        return (CoreWebView) ((ViewGroup) activity.findViewById(R.id.adapter_view)).getChildAt(0);
    }

    /** The container's web engine once it has been given the app's start page. */
    private static WebView startPage(WebActivity activity) throws Exception {
        return waitFor(() -> {
            WebView engine = engine(activity);
            // Returns null until the engine exists and has loaded some URL, which keeps waitFor
            // polling.
            return engine != null && shadowOf(engine).getLastLoadedUrl() != null ? engine : null;
        });
    }

    /** The container's web engine once it has loaded the hub's two-view runtime page. */
    private static WebView runtimePage(WebActivity activity) throws Exception {
        return waitFor(() -> {
            WebView engine = engine(activity);
            return engine != null && String.valueOf(shadowOf(engine).getLastLoadedUrl()).contains("runtimeEngineWithApp.html") ? engine : null;
        });
    }

    /** The web engine of the container's top page (in a two-view runtime the one behind). */
    private static WebView engine(WebActivity activity) throws Exception {
        TabFragment tabs = tabs(activity);
        // Returns null until the tab fragment exists and has a view, so waitFor keeps polling.
        if (tabs == null || tabs.getView() == null) return null;
        // The platform WebView is the first child of the top tab's EnterWebView.
        return (WebView) ((EnterWebView) field(TabItem.class, "mWebView").get(tabs.getTopTabItem())).getChildAt(0);
    }

    private static TabFragment tabs(WebActivity activity) {
        // The fragments are nested by class-name tags: WebFragment, then AdapterViewFragment, then
        // TabFragment. There is no TabFragment when there is no AdapterViewFragment.
        Fragment web = activity.getSupportFragmentManager().findFragmentByTag(WebFragment.class.getName());
        Fragment adapter = web.getChildFragmentManager().findFragmentByTag(AdapterViewFragment.class.getName());
        return adapter == null ? null
                : (TabFragment) adapter.getChildFragmentManager().findFragmentByTag(TabFragment.class.getName());
    }

    /** A page's request for url, as the web engine hands it to its client. */
    private static WebResourceRequest request(String url) {
        // The dynamic proxy answers getUrl and returns null for every other method, so a method
        // with a primitive result, such as isForMainFrame, would throw if called.
        return (WebResourceRequest) Proxy.newProxyInstance(WebActivityTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> "getUrl".equals(method.getName()) ? Uri.parse(url) : null);
    }

    private static String read(InputStream in) throws Exception {
        // Closes the stream after reading it fully.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until value gives something other than null or false. */
    private static <T> T waitFor(Callable<T> value) throws Exception {
        // Polls 300 times at 50 ms, about 15 s.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            // null and Boolean.FALSE keep the wait going; any other result, including
            // Boolean.TRUE, is returned.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        // Opens private and protected fields of the library classes to the test's reflective
        // reads.
        field.setAccessible(true);
        return field;
    }
}
