/*
 * Runs Net against a ManagementServer started on the seed file, reached through the SP_SERVER_URL
 * preference. setUp empties the ObjectBox store, writes the server address, initialises Net and
 * registers the device through KnownDevice before each test. The tests cover login results and
 * errors, token refresh after the server clock moves on, the session ending once the refresh token
 * expires, and HTTP error statuses turning into IOException.
 */
package com.valtaren.enterplorer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dravevo.core.net.ApiException;
import com.dravevo.redcore.lib.entity.ServerEntity;
import com.dravevo.redcore.lib.net.Client;
import com.dravevo.redcore.lib.net.RefreshTokenExpiredException;
import com.valtaren.enterplorer.common.RxBus;
import com.valtaren.enterplorer.entity.AppGroup;
import com.valtaren.enterplorer.entity.Event;
import com.valtaren.enterplorer.entity.Token;
import com.valtaren.enterplorer.entity.User;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.DeviceTool;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.reactivex.subscribers.TestSubscriber;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;

import okhttp3.Request;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.server.ManagementServer;

/**
 * Net against the management-server stand-in, reached through the server-address setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetTest {

    private Application mApp;
    private ManagementServer mServer;
    private BoxStore mStore;
    private String mDeviceInfo;

    @Before
    public void setUp() throws Exception {
        mApp = (Application) RuntimeEnvironment.getApplication();
        RStorage.getInstance().init(mApp);
        mStore = RStorage.getInstance().getBoxStore();
        mStore.removeAllObjects();
        mServer = ManagementServer.start(0, Paths.get("stubs/server/seed.json"));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
        // The address is stored as a one-element JSON array and read back from index 0, the form
        // the setting uses.
        sp.edit().putString("SP_SERVER_URL", new JSONArray().put(mServer.url()).toString()).commit();
        String serverUrl = new JSONArray(sp.getString("SP_SERVER_URL", "")).getString(0);
        Net.init(mApp, "alice", new ServerEntity(serverUrl, true, true));
        // Device registration comes after Net.init, because it sends its SMS request through Net.
        KnownDevice.verify(mApp, mServer);
        mDeviceInfo = new DeviceInfo().allInfo(mApp);
    }

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    @Test
    public void loginReturnsTheSeededProfileAndAWrongPasswordTheServersError() {
        UserProfile profile = Net.login("alice", "alice-pass-1", mDeviceInfo).blockingFirst();
        assertEquals("u1001", profile.user.userID);
        assertEquals("Alice Chen", profile.user.userName);
        assertEquals("c100", profile.company.companyId);
        assertEquals("s1", profile.strategy.activeId);
        assertEquals("13800000001", profile.phoneNumber);

        try {
            Net.login("alice", "wrong", mDeviceInfo).blockingFirst();
            fail("a wrong password logged in");
        } catch (ApiException e) {
            // ApiException carries the server's code, and its message reads code, colon, text.
            assertEquals("E3002", e.mErrorCode);
            assertEquals("E3002:用户名或密码错误", e.getMessage());
        }
    }

    @Test
    public void authenticatedCallsGoOnceAndExpiredTokensAreRefreshedOrEndTheSession() {
        UserProfile profile = Net.login("alice", "alice-pass-1", mDeviceInfo).blockingFirst();
        Box<Token> tokens = mStore.boxFor(Token.class);
        // The token and user go into the store, which is where the refreshed token is read back
        // from below.
        tokens.put(profile.token);
        mStore.boxFor(User.class).put(profile.user);
        Net.resetToken(profile.token, profile.user.userID);
        // Sent once: a second copy of the request would fail on the old password.
        Net.modifyPassword(DeviceTool.getDevicesID(mApp), "alice-pass-1", "alice-pass-2").blockingFirst();

        // Past the seed's 1800 s access token life, within the refresh token's.
        mServer.advanceClock(1801);
        // This call runs with an expired access token, so it only succeeds after a refresh.
        ArrayList<AppGroup> groups = Net.pullApps("u1001").blockingFirst();
        assertEquals("Office", groups.get(0).appGroupName);
        // After the refresh, the stored token differs from the one issued at login.
        String refreshed = tokens.query().build().findFirst().accessToken;
        assertNotEquals(profile.token.accessToken, refreshed);
        // The new token serves the next call without another refresh.
        Net.pullApps("u1001").blockingFirst();
        assertEquals(refreshed, tokens.query().build().findFirst().accessToken);

        // Subscribes before the clock moves, so the expiry event cannot be missed.
        TestSubscriber<Event.RefreshTokenExpired> events =
                RxBus.getDefault().toFlowable(Event.RefreshTokenExpired.class).test();
        // Seven days plus one second puts the refresh token past its life as well.
        mServer.advanceClock(7 * 24 * 3600 + 1);
        try {
            Net.pullApps("u1001").blockingFirst();
            fail("a call went through with an expired refresh token");
        } catch (RefreshTokenExpiredException e) {
            assertEquals("E1003:refresh token过期，请重新登录", e.getMessage());
        }
        // Exactly one expiry event is posted for the failed call.
        events.assertValueCount(1);
    }

    @Test
    public void aFailedStatusReachesTheCallAsAnIoFailure() throws Exception {
        Client client = new Client(mApp, new ServerEntity(mServer.url(), true, true));
        // Gives the client tokens, so the request goes out as an authenticated call.
        client.resetToken("access", "refresh", "u1001");
        try {
            client.getClient().newCall(new Request.Builder().url(mServer.url() + "/no/such/path").build()).execute();
            fail("a 404 went through");
        } catch (IOException e) {
            // The IOException message starts with the HTTP status code.
            assertTrue(e.getMessage(), e.getMessage().startsWith("404"));
        }
    }
}
