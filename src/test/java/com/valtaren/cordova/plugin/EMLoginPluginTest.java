/*
 * Calls EMLoginPlugin's actions directly, the way the page's Cordova bridge would, on the real
 * plugin instance taken from an activity started on the login URL. setUp starts the stub gateway
 * and the management server, makes the gateway guard a free port that forwards to the server, and
 * points the plugin at that port, so requests reach the server only after a granted knock. Local
 * storage and the SDP key are reset first, so no user or enrolment carries over between tests.
 * Results come back through call, which collects the callback's PluginResult and keeps idling the
 * main looper until one arrives.
 */
package com.valtaren.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.valtaren.sdp.RSAKeyManagerUtils;
import cn.valtaren.sdp.SDPManager;

import com.dravevo.core.net.ApiException;
import com.valtaren.cordova.EMCordovaActivity;
import com.valtaren.enterplorer.data.DeviceInfo;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.User;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.tools.EncTool;
import com.valtaren.enterplorer.ui.activity.SplashActivity;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.gateway.SdpGateway;
import stub.server.ManagementServer;

/**
 * The login page's calls to EMLoginPlugin, as Cordova hands them on, with the management server
 * behind the SDP gateway as the README runs them: the server address is the gateway's guarded port.
 */
@RunWith(RobolectricTestRunner.class)
public class EMLoginPluginTest {

    private SdpGateway mGateway;
    private ManagementServer mServer;
    private CordovaWebView mAppView;
    private EMLoginPlugin mPlugin;
    /**
     * The stub gateway files issued SMS codes under this id, which smsCode polls for.
     */
    private String mDeviceId;

    @Before
    public void setUp() throws Exception {
        mGateway = new SdpGateway(InetAddress.getLoopbackAddress(), 0, SdpGateway.DEFAULT_KEY, SdpGateway.DEFAULT_HMAC_KEY);
        mGateway.start();
        // The client reads the gateway's UDP port from this property; it is cleared in tearDown.
        System.setProperty("sdp.spa.port", String.valueOf(mGateway.getUdpPort()));
        mServer = ManagementServer.start(0, Paths.get("stubs/server/seed.json"));
        int guardedPort;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            guardedPort = free.getLocalPort();
        }
        // Knocks granted for the guarded port open a forward to the management server's HTTP port.
        mGateway.guard(guardedPort, "127.0.0.1", new URL(mServer.url()).getPort());
        // Starts from empty local storage and a reset SDP key, so no stored user from an earlier
        // test changes the login answers.
        RStorage.getInstance().getBoxStore().removeAllObjects();
        SDPManager.getInstance().resetKey();
        mDeviceId = DeviceTool.getDevicesID(RuntimeEnvironment.getApplication());

        EMCordovaActivity activity = Robolectric.buildActivity(EMCordovaActivity.class,
                new EMCordovaActivity.EMCordovaActivityIntentBuilder(RuntimeEnvironment.getApplication())
                        .setLaunchURL(SplashActivity.CORDOVA_LOGIN_LAUNCH_URL).getIntent()).setup().get();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        mAppView = (CordovaWebView) appView.get(activity);
        mPlugin = (EMLoginPlugin) mAppView.getPluginManager().getPlugin("EMLoginPlugin");
        // Every plugin request then goes to the guarded port, which opens only after the gateway
        // grants a knock.
        call("setServerAddress", new JSONObject().put("serverAddress",
                new JSONArray().put("http://127.0.0.1:" + guardedPort)));
    }

    @After
    public void tearDown() {
        mServer.stop();
        mGateway.stop();
        System.clearProperty("sdp.spa.port");
        RSAKeyManagerUtils.clearKey();
    }

    @Test
    public void passwordLoginAfterActivationTakesTheGatewaysCodeOnce() throws Exception {
        // On a device not yet activated, the first password login asks for activation instead of
        // logging in.
        assertTrue(login("alice-pass-1", 1).getBoolean("isNeedActive"));
        String code = smsCode(1);
        assertTrue(call("deviceActive", new JSONObject().put("sms", code)).getBoolean("isActive"));

        // After activation the same login returns the success message and stores exactly one user.
        assertEquals("登录成功", login("alice-pass-1", 1).getString("message"));
        assertEquals(1, RStorage.getInstance().getBoxStore().boxFor(User.class).count());
        try {
            // Reusing the activation code directly through Net must fail with E2001, as the code
            // is valid only once.
            Net.login("alice", "alice-pass-1", new DeviceInfo().allInfo(RuntimeEnvironment.getApplication()), true, code)
                    .blockingFirst();
            fail("a used SMS code logged in");
        } catch (ApiException e) {
            assertEquals("E2001", e.mErrorCode);
        }
    }

    @Test
    public void loginAfterHttpActivationOnACloudServerTakesTheActivationCode() throws Exception {
        // The test JVM's hosts file (pom.xml) points the cloud name at this machine.
        call("setServerAddress", new JSONObject().put("serverAddress",
                new JSONArray().put("http://sdp.deepcloudsdp.com:" + new URL(mServer.url()).getPort())));
        // This server address skips the guarded port, so the plugin reaches the management server
        // directly.
        assertTrue(login("alice-pass-1", 1).getBoolean("isNeedActive"));
        assertTrue(call("sendSms", new JSONObject().put("username", "alice").put("password", "alice-pass-1")
                .put("type", 1)).getBoolean("sendSms"));
        // On this path the activation code is the one the management server issued, not one from
        // the gateway.
        assertTrue(call("deviceActive", new JSONObject().put("sms", mServer.smsCode("alice"))).getBoolean("isActive"));

        assertEquals("登录成功", login("alice-pass-1", 1).getString("message"));
    }

    @Test
    public void loginBySmsCodeActivatesAndLogsIn() throws Exception {
        // Type 2 requests an SMS login code; passing it as the password both activates and logs
        // in.
        String code = smsCode(2);
        assertEquals("登录成功", login(code, 2).getString("message"));
    }

    @Test
    public void aNewDeviceIsStoredOnlyOnceTheVerificationCodeKnowsIt() throws Exception {
        // A device whose SDP keys exist, but which the management server has not seen.
        RSAKeyManagerUtils.generaRSAKey();
        // The server does not know this device, so login reports isNewDevice and stores no user,
        // also on a second try.
        JSONObject first = login("alice-pass-1", 1);
        assertTrue(first.getBoolean("isNewDevice"));
        assertEquals(0, RStorage.getInstance().getBoxStore().boxFor(User.class).count());
        assertTrue(login("alice-pass-1", 1).getBoolean("isNewDevice"));

        // The verification code is requested for the mobile number the first login returned; the
        // server's code for alice then completes the login and stores the user.
        call("getVerificationCode", new JSONObject().put("mobile", first.getString("mobile")));
        JSONObject verified = call("sendVerificationCode", new JSONObject().put("verificationCode", mServer.smsCode("alice")));
        assertEquals("登录成功", verified.getString("message"));
        assertEquals(1, RStorage.getInstance().getBoxStore().boxFor(User.class).count());
    }

    @Test
    public void theLoginsPasswordIsKeptSealedWithTheDeviceId() throws Exception {
        login("alice-pass-1", 1);

        // Mode 0 is MODE_PRIVATE; the stored value must not be the plain password.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("ip", 0).getString("password", "");
        assertNotEquals("alice-pass-1", stored);
        // As the web container's getUserInfo reads it back.
        assertEquals("alice-pass-1", EncTool.decrypt(mDeviceId, stored));
    }

    @Test
    public void activationWithAWrongCodeIsNotActive() throws Exception {
        String code = smsCode(1);
        // Sends a code certain to differ from the issued one.
        assertFalse(call("deviceActive", new JSONObject().put("sms", code.equals("000000") ? "000001" : "000000"))
                .getBoolean("isActive"));
    }

    private JSONObject login(String password, int type) throws Exception {
        return call("login", new JSONObject().put("username", "alice").put("password", password).put("type", type));
    }

    /** The page's "send SMS" for activation (type 1) or SMS login (type 2); the code the gateway issued. */
    private String smsCode(int type) throws Exception {
        assertTrue(call("sendSms", new JSONObject().put("username", "alice").put("password", "alice-pass-1")
                .put("type", type)).getBoolean("sendSms"));
        return await(() -> mGateway.getSmsCode(mDeviceId));
    }

    /** Calls the plugin as the page does and waits for its answer. */
    private JSONObject call(String action, JSONObject arg) throws Exception {
        // Collects whatever the plugin sends back; only the first result is read.
        List<PluginResult> results = new ArrayList<>();
        mPlugin.execute(action, new JSONArray().put(arg), new CallbackContext(action, mAppView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                results.add(pluginResult);
            }
        });
        // Each poll first runs the main looper, since the plugin may post its callback there.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return results.isEmpty() ? null : results;
        });
        String message = results.get(0).getMessage();
        // A message that is not a JSON object becomes an empty object, so a later getBoolean on it
        // throws.
        return message.startsWith("{") ? new JSONObject(message) : new JSONObject();
    }

    /**
     * Polls every 25 ms for up to 60 s and fails with "no answer" if the supplier never yields a
     * value.
     */
    private static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 60000;
        T result = value.get();
        while (result == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            result = value.get();
        }
        assertNotNull("no answer", result);
        return result;
    }
}
