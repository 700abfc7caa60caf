/*
 * Drives Cordova plugins through the CordovaBridge the way the home page's JavaScript does.
 * openHomePage logs the seeded user in against a ManagementServer started on a seed file, then
 * opens EMCordovaActivity at the home launch URL. It then reads the bridge and its secret out of
 * private Cordova fields by reflection. call sends jsExec with that secret and keeps draining
 * queued replies into mReplies until the expected text appears. Several location and bus tests
 * skip the home page and drive LocationManager or RxBus directly, and @After stops whichever
 * server a test started.
 */
package com.valtaren.cordova.plugin;

import static android.location.LocationManager.NETWORK_PROVIDER;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valtaren.cordova.EMCordovaActivity;
import com.valtaren.enterplorer.browser.CoreObject;
import com.valtaren.enterplorer.common.DataAwareManager;
import com.valtaren.enterplorer.common.LocationManager;
import com.valtaren.enterplorer.common.RxBus;
import com.valtaren.enterplorer.common.constant.Keys;
import com.valtaren.enterplorer.data.DeviceInfo;
import com.valtaren.enterplorer.data.KnownDevice;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.CompanyConfig;
import com.valtaren.enterplorer.entity.Event;
import com.valtaren.enterplorer.entity.Token;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.tools.EncTool;
import com.valtaren.enterplorer.ui.activity.SplashActivity;
import com.valtaren.enterplorer.ui.activity.WebActivity;
import com.valtaren.enterplorer.ui.view.CoreWebView;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stub.server.ManagementServer;

/**
 * The home page's calls, made over Cordova's bridge as its cordova.exec makes them, with alice
 * logged in at the management-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomePluginsTest {

    /**
     * Resolved against the working directory; the update test writes an edited copy of this file
     * and opens the home page on that copy instead.
     */
    private static final Path SEED = Paths.get("stubs/server/seed.json");

    private Application mApp;
    private ManagementServer mServer;
    private ActivityController<EMCordovaActivity> mController;
    private EMCordovaActivity mActivity;
    private CordovaBridge mBridge;
    /**
     * Secret returned by the gap_init prompt; every jsExec and jsRetrieveJsMessages call must pass
     * it.
     */
    private int mSecret;
    /**
     * Never cleared within a test, so a call's expected text also matches replies left by earlier
     * calls in the same test.
     */
    private final StringBuilder mReplies = new StringBuilder();

    @After
    public void stopServer() {
        // The location tests never open the home page, so they leave mServer null.
        if (mServer != null) mServer.stop();
    }

    @Test
    public void safeExitStillUploadsTheLogoutEvent() throws Exception {
        openHomePage(SEED);

        // The reply text only shows that the plugin answered; the logout event reaching the server
        // is checked separately below.
        call("EMPersonalPlugin", "safeExit", "[]", "安全退出成功");

        // Polls the server's recorded events for one whose event.eventType is "logout"; await
        // gives up after about 10 s.
        await(() -> mServer.events().stream().anyMatch(e ->
                "logout".equals(e.getAsJsonObject("event").get("eventType").getAsString())));
    }

    @Test
    @Config(shadows = AddressGeocoder.class)
    public void initLocationInfoAnswersTheDevicesFix() throws Exception {
        openHomePage(SEED);
        // Permissions are granted after the home page is open and before the location request
        // starts.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(NETWORK_PROVIDER);
        fix.setLatitude(34.2);
        fix.setLongitude(108.9);
        android.location.LocationManager system = (android.location.LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).setProviderEnabled(NETWORK_PROVIDER, true);
        // The network provider is enabled and already holds a last known location of 34.2, 108.9,
        // which is what the plugin reply must carry.
        shadowOf(system).setLastKnownLocation(NETWORK_PROVIDER, fix);

        // As SplashActivity starts it.
        LocationManager.getInstance().startOnce(mApp);
        // Waits until a location has been stored under SP_CLIENT_LOCATION before the plugin is
        // asked.
        await(() -> PreferenceManager.getDefaultSharedPreferences(mApp).contains(Keys.SP_CLIENT_LOCATION));

        // Coordinates come back as strings, and the city is the address line that AddressGeocoder
        // returns for any position.
        call("EMHomePlugin", "initLocationInfo", "[]", "\"latitude\":\"34.2\",\"longitude\":\"108.9\",\"city\":\"西安市雁塔区\"");
    }

    @Test
    public void fixesWithoutAnAddressAreAskedForAgainOnlyAFewTimes() throws Exception {
        // The last known location has no coordinates set, so it reads 0.0, 0.0.
        locationWithAFix(true);

        // Robolectric's Geocoder finds no address.
        LocationManager.getInstance().startOnce(mApp);
        // Retries are counted from log lines; the test first waits for at least four starts.
        await(() -> starts() >= 4);
        Thread.sleep(500);
        // The sleep and a final looper idle give any fifth attempt time to log before the exact
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // A fifth start would make this fail, so the retry limit is exactly four.
        assertEquals(4, starts());
    }

    @Test
    public void aCancelledLocationRequestStopsItsClient() throws Exception {
        // With no last known location, the request has to register for live updates, which is what
        // the listener checks observe.
        android.location.LocationManager system = locationWithAFix(false);

        Disposable request = LocationManager.getInstance().getRecentLocation(mApp).subscribe();
        await(() -> !shadowOf(system).getLocationUpdateListeners().isEmpty());
        // Disposing the subscription must remove the listener it registered with the system
        // LocationManager.
        request.dispose();
        await(() -> shadowOf(system).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Sets up only the system location service, without the home page or a server; known chooses
     * whether a last known location exists.
     */
    private android.location.LocationManager locationWithAFix(boolean known) {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager system = (android.location.LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).setProviderEnabled(NETWORK_PROVIDER, true);
        if (known) shadowOf(system).setLastKnownLocation(NETWORK_PROVIDER, new Location(NETWORK_PROVIDER));
        return system;
    }

    private static long starts() {
        // Counts the log entries under tag "_ysp_" whose message holds the start text that
        // LocationManager logs for each attempt.
        return ShadowLog.getLogsForTag("_ysp_").stream().filter(log -> log.msg.contains("开始获取位置")).count();
    }

    @Test
    public void storeAuthKeepsTheAccountWhereTheWebContainerReadsIt() throws Exception {
        openHomePage(SEED);

        call("EMHomePlugin", "storeAuth", "[{\"username\":\"alice.oa\",\"password\":\"oa-pass\"}]", "存储用户信息成功");

        // The account goes into the "ip" preferences file.
        SharedPreferences ip = mApp.getSharedPreferences("ip", Context.MODE_PRIVATE);
        assertEquals("alice.oa", ip.getString("userName", ""));
        // The password is stored encrypted with the device ID as key, so it is decrypted with that
        // ID before comparing.
        assertEquals("oa-pass", EncTool.decrypt(DeviceTool.getDevicesID(mApp), ip.getString("password", "")));
    }

    @Test
    public void aFinishedPageOfAPasswordKeeperSiteGetsTheScriptAndItsAccount() throws Exception {
        CoreWebView page = openPasswordKeeperSite();

        String login = "http://mail.demo.internal/login";
        // The client callbacks are called directly, start then finish, in the order a page load
        // runs them.
        shadowOf(page).getWebViewClient().onPageStarted(page, login, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, login);

        // The script asks the bridge object for the site's account.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("valtaren.getSWAConfig(location.href)"));
        // Reads the config through the JavaScript interface object, the same way the injected
        // script does.
        JSONObject config = new JSONObject(((CoreObject) shadowOf(page).getJavascriptInterface("valtaren")).getSWAConfig(login));
        assertEquals("//input[@id='u']", config.getString("userNameXPath"));
        assertEquals("//input[@id='go']", config.getString("loginButtonXPath"));
        assertEquals("alice.mail", config.getString("userName"));
        assertEquals("mail-pass", config.getString("password"));
    }

    @Test
    public void aPageOfAnotherSiteGetsNeitherTheSitesAccountNorTheTokens() throws Exception {
        CoreWebView page = openPasswordKeeperSite();
        // The JavaScript interface is registered under the name "valtaren".
        CoreObject bridge = (CoreObject) shadowOf(page).getJavascriptInterface("valtaren");
        Token token = new Token();
        token.accessToken = "access-1";
        // A stored token makes the later accessToken checks meaningful.
        RStorage.getInstance().getBoxStore().boxFor(Token.class).put(token);

        // Only a page start is sent, so the bridge now sees a page of another host as current.
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://other.demo.internal/", null);
        // The saved site's config is withheld, even for its own URL, while the current page
        // belongs to another site.
        assertNull(bridge.getSWAConfig("http://mail.demo.internal/login"));
        // Waits for non-empty user info so the accessToken check below cannot pass on an empty
        // string.
        await(() -> !bridge.getCurrentUserInfo().isEmpty());
        assertFalse(bridge.getCurrentUserInfo().contains("accessToken"));
        // The app's own page still gets them.
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://mail.demo.internal/login", null);
        assertTrue(bridge.getCurrentUserInfo().contains("accessToken"));
    }

    /** Opens the password keeper site Mail, with its account saved, as the home page does. */
    private CoreWebView openPasswordKeeperSite() throws Exception {
        openHomePage(SEED);
        // Loads the app list (its reply holds marketDataArray) before saving the account for
        // application w2.
        call("EMHomePlugin", "requestApplication", "[]", "marketDataArray");
        call("EMPasswordKeeperPlugin", "savePassword",
                "[{\"applicationId\":\"w2\",\"account\":\"alice.mail\",\"password\":\"mail-pass\"}]", "配置成功");
        call("EMHomePlugin", "initApplication",
                "[{\"type\":1,\"id\":\"a2\",\"address\":\"http://mail.demo.internal/\",\"name\":\"Mail\"}]", "打开应用成功");
        // The intent WebActivity was started with is used to build a real WebActivity, whose view
        // tree is then searched.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(mActivity).getNextStartedActivity()).setup().get();
        CoreWebView page = find(web.getWindow().getDecorView());
        return page;
    }

    @Test
    public void theDeviceListTellsTheOldPhoneFromThisOne() throws Exception {
        openHomePage(SEED);

        // The first device listed as current is the signal that the list has arrived.
        call("EMSafetySettingPlugin", "requestDeviceList", "[]", "\"isCurrent\":true");

        // The failure message shows every reply collected so far.
        assertTrue(mReplies.toString(), mReplies.toString().contains(
                "\"model\":\"Pixel 3\",\"systemVersion\":\"Android 10\",\"lastLoginTime\":\"2024-01-02 09:00:00\",\"isCurrent\":false"));
    }

    @Test
    public void theLoginPageResumesWithTheHomePluginLoadedBeforeItsFirstRequest() throws Exception {
        // Builds the login page, not the home page, so no user is logged in and no server is
        // started.
        ActivityController<EMCordovaActivity> login = Robolectric.buildActivity(EMCordovaActivity.class,
                new EMCordovaActivity.EMCordovaActivityIntentBuilder(RuntimeEnvironment.getApplication())
                        .setLaunchURL(SplashActivity.CORDOVA_LOGIN_LAUNCH_URL).getIntent()).setup();
        // Loaded as EMPushEventPlugin loads it for a pushed home-data update.
        ((CordovaWebView) field(CordovaActivity.class, "appView").get(login.get())).getPluginManager().getPlugin("EMHomePlugin");

        // Passes if pausing and resuming, with EMHomePlugin already loaded, throws nothing.
        login.pause().resume();
    }

    @Test
    public void anAppOpensBeforeTheHomeDataHasLoaded() throws Exception {
        openHomePage(SEED);

        // Called straight after opening, with no requestApplication beforehand to load the home
        // data.
        call("EMHomePlugin", "initApplication",
                "[{\"type\":1,\"id\":\"a2\",\"address\":\"http://mail.demo.internal/\",\"name\":\"Mail\"}]", "打开应用成功");
        // The app opens as a WebActivity even without that data.
        assertEquals(WebActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingDevicesRepliesOnceAndAFailedDeleteAsAnError() throws Exception {
        openHomePage(SEED);
        // The device list is loaded first, before anything is deleted.
        call("EMSafetySettingPlugin", "requestDeviceList", "[]", "\"isCurrent\":true");

        // One existing ID and one unknown ID; the expected text is the error reply carrying the
        // plugin's failure message.
        call("EMSafetySettingPlugin", "deleteDevice", "[{\"deleteArray\":[{\"id\":\"old-phone-1\"},{\"id\":\"no-such-phone\"}]}]",
                "F09 EMSafetySettingPlugindeleteDevice {\"methodName\":\"deleteDevice\",\"showMessage\":\"设备删除失败\"}");
    }

    @Test
    public void aDestroyedPageNoLongerHandlesTheBusEvents() throws Exception {
        openHomePage(SEED);
        // An empty expected text matches at once, since indexOf("") is 0, so this call does not
        // wait for a reply.
        call("EMPushEventPlugin", "registerPushEvent", "[]", "");
        // The page is fully torn down before the event is posted.
        mController.pause().stop().destroy();

        List<Event.ActivityFinish> finishes = new ArrayList<>();
        // Subscribes before posting so any ActivityFinish caused by the token-expiry event is
        // caught.
        Disposable listener = RxBus.getDefault().toFlowable(Event.ActivityFinish.class).subscribe(finishes::add);
        RxBus.getDefault().post(new Event.RefreshTokenExpired("expired"));
        // Runs any main-thread handlers that the event scheduled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        listener.dispose();
        assertTrue(finishes.isEmpty());
    }

    @Test
    public void anUpdateIsStillOfferedAfterAVersionWithoutItsName() throws Exception {
        openHomePage(SEED);

        // Posted again until the plugin's subscription, made on an io thread, is in place.
        await(() -> {
            // A version with nothing after the dash comes first, then a proper one; the dialog
            // must still appear for the second.
            RxBus.getDefault().post(new Event.AutoUpdate(appUpdate("72-")));
            RxBus.getDefault().post(new Event.AutoUpdate(appUpdate("72-1.1.0")));
            return ShadowDialog.getLatestDialog() instanceof MaterialDialog;
        });
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // The app's own version code, above which the plugin offers an update.
        Context context = RuntimeEnvironment.getApplication();
        // 71 is the installed version code, so the seed's 71-1.0.0 is rewritten to 72-1.1.0 to be
        // newer.
        assertEquals(71, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        Path dir = Files.createTempDirectory("update");
        Files.write(dir.resolve("seed.json"), new String(Files.readAllBytes(SEED), UTF_8)
                .replace("71-1.0.0", "72-1.1.0").getBytes(UTF_8));
        byte[] apk = "the new version".getBytes(UTF_8);
        // Written next to the seed copy; the same bytes are expected at the download location
        // afterwards.
        Files.write(dir.resolve("enterplorer.apk"), apk);
        openHomePage(dir.resolve("seed.json"));
        // Allows package installs, so the flow can go on to the installer.
        shadowOf(mApp.getPackageManager()).setCanRequestPackageInstalls(true);

        // Loading the app list makes the plugin offer the update in a MaterialDialog, and the
        // positive button accepts it.
        call("EMHomePlugin", "requestApplication", "[]", "marketDataArray");
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // The installer is started on the application, not the activity, so the application's
        // started activities are polled.
        await(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file must hold exactly the bytes written beside the seed copy.
        assertArrayEquals(apk, Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "redcore/apk/enterplorer.apk").toPath()));
    }

    /** Alice logged in as the login page leaves her, and the home page open with her profile. */
    private void openHomePage(Path seed) throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        RStorage.getInstance().init(mApp);
        // Empties the ObjectBox store so tokens and data from earlier tests cannot leak in.
        RStorage.getInstance().getBoxStore().removeAllObjects();
        mServer = ManagementServer.start(0, seed);
        // Registers the device through an SMS-code login first, as an earlier login would have.
        KnownDevice.verify(mApp, mServer);
        UserProfile profile = Net.login("alice", "alice-pass-1", new DeviceInfo().allInfo(mApp)).blockingFirst();
        // Makes Net send the new token and user ID on later authenticated calls.
        Net.resetToken(profile.token, profile.user.userID);
        DataAwareManager.getInstance().init(mApp, profile.dataAware.enabled);
        Intent intent = new EMCordovaActivity.EMCordovaActivityIntentBuilder(mApp)
                .setLaunchURL(SplashActivity.CORDOVA_HOME_LAUNCH_URL)
                .setUserProfile(profile)
                .getIntent();
        mController = Robolectric.buildActivity(EMCordovaActivity.class, intent).setup();
        mActivity = mController.get();
        // appView and bridge are private Cordova fields, read by reflection.
        CordovaWebView appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(mActivity);
        mBridge = (CordovaBridge) field(SystemWebViewEngine.class, "bridge").get(appView.getEngine());
        // The gap_init prompt answers with the bridge secret as a string.
        mSecret = Integer.parseInt(mBridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
    }

    /** A call as cordova.exec makes it; waits until the replies sent back hold the text. */
    private void call(String plugin, String action, String args, String expected) throws Exception {
        // The callback ID is plugin plus action, and whatever jsExec returns directly is kept as a
        // reply too.
        mReplies.append(mBridge.jsExec(mSecret, plugin, action, plugin + action, args));
        // Each poll drains the queued messages into mReplies before searching for the expected
        // text.
        await(() -> mReplies.append(mBridge.jsRetrieveJsMessages(mSecret, false)).indexOf(expected) >= 0);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of idling the main looper and sleeping 50 ms, about 10 s in all.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The final check asserts, so a condition that never holds fails the test here instead of
        // returning quietly.
        assertTrue(condition.call());
    }

    private static CoreWebView find(View view) {
        // Depth-first search that returns the first CoreWebView found, or null if the tree has
        // none.
        if (view instanceof CoreWebView) return (CoreWebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CoreWebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        // Needed because both fields read through this helper are private.
        field.setAccessible(true);
        return field;
    }

    /** An update offer as the company's configuration carries it. */
    private static CompanyConfig.AppUpdate appUpdate(String version) {
        CompanyConfig.AppUpdate update = new CompanyConfig.AppUpdate();
        // value true switches the offer on; only the Android APK version is filled in.
        update.value = true;
        update.updateSetting = new CompanyConfig.AppUpdate.UpdateSetting();
        update.updateSetting.android = new CompanyConfig.AppUpdate.UpdateSetting.Android();
        update.updateSetting.android.apkVersion = version;
        return update;
    }

    /** Robolectric's Geocoder finds no address for a new instance; this one finds one anywhere. */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so the location code goes on to ask it for an
            // address.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns one fixed address whatever the coordinates and maxResults are.
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "西安市雁塔区");
            address.setCountryName("中国");
            address.setAdminArea("陕西省");
            return Collections.singletonList(address);
        }
    }
}
