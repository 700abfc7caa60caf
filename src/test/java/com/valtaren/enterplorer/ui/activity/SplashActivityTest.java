/*
 * Starts the manifest's application, launches SplashActivity from the package's launcher intent
 * and checks which screen it starts next. setUp grants permissions, empties the ObjectBox store
 * and resets the SDP key, so a test sees no account unless loginAsAlice signs one in against a
 * ManagementServer. stopServer shuts that server down after each test. startFromLauncher pumps the
 * main looper and polls until the splash starts another activity.
 */
package com.valtaren.enterplorer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.valtaren.sdp.RSAKeyManagerUtils;
import cn.valtaren.sdp.SDPManager;

import com.valtaren.cordova.EMCordovaActivity;
import com.valtaren.enterplorer.RedcoreApp;
import com.valtaren.enterplorer.data.KnownDevice;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.Token;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.viewmodel.LoginViewModel;

import io.objectbox.Box;
import io.reactivex.subscribers.TestSubscriber;

import java.net.Socket;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.ManagementServer;

/**
 * The app's start: the real RedcoreApp from the manifest, then SplashActivity from its launcher
 * intent, which routes by the stored account and lock.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Application mApp;
    private SharedPreferences mPreferences;
    /**
     * Set only by loginAsAlice and stays null in tests that sign no one in, which is why
     * stopServer checks it.
     */
    private ManagementServer mServer;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Fails early if the manifest's application is not RedcoreApp, because the tests depend on
        // its startup work such as the local SDP proxy.
        assertEquals(RedcoreApp.class, mApp.getClass());
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Removes stored tokens and profiles left by earlier tests, so the splash finds no account
        // unless one is added.
        RStorage.getInstance().getBoxStore().removeAllObjects();
        SDPManager.getInstance().resetKey();
    }

    @After
    public void stopServer() {
        if (mServer != null) mServer.stop();
    }

    @Test
    public void withNoAccountTheCordovaLoginPageStarts() throws Exception {
        // RedcoreApp started the local SDP proxy.
        new Socket("127.0.0.1", SDPManager.getInstance().getPort()).close();
        Intent next = startFromLauncher();
        assertEquals(EMCordovaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SplashActivity.CORDOVA_LOGIN_LAUNCH_URL, next.getStringExtra(EMCordovaActivity.EXTRA_LAUNCH_URL));
    }

    @Test
    public void aStoredUserWithAGestureLockGetsTheGestureScreen() throws Exception {
        loginAsAlice();
        // The flag that makes the splash choose the gesture screen; commit writes it
        // synchronously, before the splash starts.
        mPreferences.edit().putBoolean("SP_GESTURE_LOCK_SET", true).commit();

        Intent next = startFromLauncher();
        assertEquals(GestureAuthActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withTheServerUnreachableTheLoginPageStillStarts() throws Exception {
        loginAsAlice();
        // The stored token has expired, and no server answers to renew it.
        Box<Token> tokens = RStorage.getInstance().getBoxStore().boxFor(Token.class);
        Token token = tokens.query().build().findFirst();
        token.expiryDate = 1;
        // put writes the changed expiry back to the store that the splash reads at launch.
        tokens.put(token);
        // With the server stopped, the token renewal cannot connect; nulling the field makes
        // stopServer skip it.
        mServer.stop();
        mServer = null;

        Intent next = startFromLauncher();
        assertEquals(SplashActivity.CORDOVA_LOGIN_LAUNCH_URL, next.getStringExtra(EMCordovaActivity.EXTRA_LAUNCH_URL));
    }

    /** A device activated before (its client keys saved) logs in once through LoginViewModel. */
    private void loginAsAlice() throws Exception {
        // Port 0 lets the server pick a free port, and seed.json supplies alice's account.
        mServer = ManagementServer.start(0, Paths.get("stubs/server/seed.json"));
        // SP_SERVER_URL holds a JSON array of server URLs; here it holds one entry.
        mPreferences.edit().putString("SP_SERVER_URL", new JSONArray().put(mServer.url()).toString()).commit();
        // The RSA key pair, the saved client key and the device verification make the device count
        // as already activated before the login runs.
        RSAKeyManagerUtils.generaRSAKey();
        SDPManager.getInstance().saveClientKey(mApp, mServer.url(), "alice");
        KnownDevice.verify(mApp, mServer);
        TestSubscriber<UserProfile> login = new LoginViewModel(mApp).login("alice", "alice-pass-1", "").test();
        // Polls up to 400 times with 25 ms sleeps (about 10 s), idling the main looper so
        // callbacks posted to it run, until the login emits a value or an error.
        for (int i = 0; i < 400 && login.valueCount() == 0 && login.errorCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        login.assertNoErrors();
        login.assertValueCount(1);
    }

    private Intent startFromLauncher() {
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertNotNull(launcher);
        // setup runs the activity through create, start and resume, so the splash begins its
        // routing here.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Uses the same 10 s budget; each round idles the looper and then checks for a started
        // activity, and the sleep leaves time for background work between rounds.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) return next;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("SplashActivity started no screen");
        // fail throws, so this return only satisfies the method's return type.
        return null;
    }
}
