package com.valtaren.enterplorer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.valtaren.sdp.SDPManager;

import com.dravevo.core.ui.view.EnterWebView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.valtaren.enterplorer.data.DeviceInfo;
import com.valtaren.enterplorer.data.KnownDevice;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.entity.WebApp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.server.ManagementServer;

/**
 * Opening an adapted web app from the home page: WebActivity's container signs the SDK in at the
 * management-server stand-in (through the SDP proxy), finds the app's start page through its
 * manifest, has the web engine load it and sends the SDK's log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebActivityTest {

    private ManagementServer mServer;
    private HttpServer mWeb;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
        if (mWeb != null) mWeb.stop(0);
    }

    @Test
    public void openingAnAdaptedAppLoadsItsManifestStartPageInTheWebEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RStorage.getInstance().init(app);
        // As RedcoreApp does: the SDK reaches the management server through the local SDP proxy.
        SDPManager.getInstance().createSDP(app);
        mWeb = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mWeb.createContext("/", exchange -> {
            byte[] page = "<html><body>Wiki</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        mWeb.start();
        String startUrl = "http://127.0.0.1:" + mWeb.getAddress().getPort() + "/wiki/";

        // The seed's adapted app "a3" (Wiki) served by the loopback web server.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement app3 : seed.getAsJsonArray("strategies").get(0).getAsJsonObject()
                .getAsJsonArray("appGroups").get(0).getAsJsonObject().getAsJsonArray("appInfos")) {
            if ("a3".equals(app3.getAsJsonObject().get("appId").getAsString())) {
                app3.getAsJsonObject().addProperty("url", startUrl);
            }
        }
        Path seedFile = Files.createTempFile("seed", ".json");
        seedFile.toFile().deleteOnExit();
        Files.write(seedFile, seed.toString().getBytes(StandardCharsets.UTF_8));
        mServer = ManagementServer.start(0, seedFile);

        // Signed in as the app does it, which also binds this device.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        sp.edit().putString("SP_SERVER_URL", new JSONArray().put(mServer.url()).toString()).commit();
        KnownDevice.verify(app, mServer);
        UserProfile profile = Net.login("alice", "alice-pass-1", new DeviceInfo().allInfo(app)).blockingFirst();

        // As EMHomePlugin opens a type 2 app.
        Intent intent = new WebActivity.WebActivityIntentBuilder(app, profile)
                .setWebApp(new WebApp(2, "a3", "http://wiki.demo.internal/", "Wiki", ""))
                .setWebAppIDs(new ArrayList<>(Collections.singletonList("a3")))
                .getIntent();
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        WebView engine = null;
        for (int i = 0; i < 200 && (engine == null || shadowOf(engine).getLastLoadedUrl() == null
                || mServer.sdkLogs().isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            EnterWebView enterWebView = find(activity.getWindow().getDecorView());
            engine = enterWebView == null ? null : (WebView) enterWebView.getChildAt(0);
            Thread.sleep(50);
        }
        assertNotNull("the web engine was never given the page", engine);
        assertEquals(startUrl, shadowOf(engine).getLastLoadedUrl());
        // The container's page bridges, and the app's scan bridge handed down by AdapterViewFragment.
        assertNotNull(shadowOf(engine).getJavascriptInterface("yspUser"));
        assertNotNull(shadowOf(engine).getJavascriptInterface("valtaren"));
        // Once signed in, the container sends the SDK's log, which holds the app's MLog lines
        // (here the SDP proxy's record of the SDK's own requests).
        assertTrue(String.join("", mServer.sdkLogs().values()).contains("newLogin"));
    }

    private static EnterWebView find(View view) {
        if (view instanceof EnterWebView) return (EnterWebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EnterWebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
