/*
 * Drives the plugin view models and ConfigManager against a ManagementServer built from seed.json.
 * Before each test, logIn empties the shared box store, starts the server, runs KnownDevice.verify
 * and logs alice in through LoginRepository, leaving mProfile for the view models; afterwards the
 * server is stopped. Results are checked both in what the view models return and in what lands in
 * the box store, where passwords are compared after decrypting them with EncTool and the device
 * id. One test rewrites the seed and restarts the server, and another captures System.out to read
 * the SMS code the server prints.
 */
package com.valtaren.enterplorer.viewmodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.preference.PreferenceManager;

import com.dravevo.core.net.ApiException;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.common.ConfigManager;
import com.valtaren.enterplorer.data.DeviceInfo;
import com.valtaren.enterplorer.data.KnownDevice;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.AppSWAInfo;
import com.valtaren.enterplorer.entity.DeviceManage;
import com.valtaren.enterplorer.entity.HomeData;
import com.valtaren.enterplorer.entity.LoginInfo;
import com.valtaren.enterplorer.entity.SWAData;
import com.valtaren.enterplorer.entity.Strategy;
import com.valtaren.enterplorer.entity.User;
import com.valtaren.enterplorer.entity.UserAvatar;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.tools.EncTool;

import io.objectbox.BoxStore;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.TestSubscriber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.server.ManagementServer;

/**
 * The view models of the Cordova plugins against the management-server stand-in, after a login
 * of alice through LoginRepository.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluginViewModelsTest {

    private Application mApp;
    private ManagementServer mServer;
    private BoxStore mStore;
    /**
     * Alice's profile from logIn, handed to each view model; the tourist test replaces it after
     * logging in again.
     */
    private UserProfile mProfile;

    @Before
    public void logIn() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        RStorage.getInstance().init(mApp);
        mStore = RStorage.getInstance().getBoxStore();
        // Emptied before every login so that counts and findFirst() lookups in the tests see only
        // what this test stored.
        mStore.removeAllObjects();
        mServer = ManagementServer.start(0, Paths.get("stubs/server/seed.json"));
        KnownDevice.verify(mApp, mServer);
        mProfile = new LoginRepository(mApp).userLogin("alice", "alice-pass-1", false, "").blockingFirst();
    }

    @After
    public void stopServer() {
        if (mServer != null) mServer.stop();
    }

    @Test
    public void homeDataBringsAppsSwaAndTheRefreshedUser() {
        MainViewModel viewModel = new MainViewModel(mApp, mProfile);
        TestSubscriber<UserProfile> profiles = viewModel.getUserProfileProcessor().test();

        HomeData homeData = viewModel.loadHomeData().blockingFirst();

        // Adapter groups: the three own apps and the collected market app; market groups: the market app.
        assertEquals(4, homeData.appCenterData.content.appGroups.get(0).appInfos.size());
        assertEquals(1, homeData.appCenterData.content.marketAppGroups.get(0).appInfos.size());
        assertEquals(2, homeData.swaInfoData.content.size());
        // The own type 2 apps, which the web container opens.
        assertArrayEquals(new String[]{"a3", "a4"}, viewModel.getAdapterPackageIDs());
        // The strategy is read from the store rather than from homeData, to show that loading home
        // data persisted it.
        Strategy stored = mStore.boxFor(Strategy.class).query().build().findFirst();
        assertEquals("s1", stored.activeId);
        assertEquals(3, stored.version);
        // Two emissions are expected on the subscriber taken before loading, the second carrying
        // the user as refreshed by loadHomeData.
        profiles.assertValueCount(2);
        assertEquals("Alice Chen", profiles.values().get(1).user.userName);
    }

    @Test
    public void inTouristModeAGroupOfTwoWithThePreviewAppStillLoads() throws Exception {
        // The preview app in a group of two.
        mServer.stop();
        // replaceFirst closes the first group's appInfos just before app a3 and opens a group g2
        // named Docs, of type 1, that starts with a3; the app named Wiki is renamed to the
        // localized document_preview_online string.
        Path seed = Files.createTempFile("seed", ".json");
        Files.write(seed, new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)
                .replaceFirst(",\\s*\\{\"appId\": \"a3\"", "]}, {\"id\": \"g2\", \"appGroupName\": \"Docs\", \"type\": 1, \"appInfos\": [{\"appId\": \"a3\"")
                .replace("\"Wiki\"", "\"" + mApp.getString(R.string.document_preview_online) + "\"").getBytes(StandardCharsets.UTF_8));
        // The new server reads the rewritten seed, and the device check and login are repeated
        // because logIn ran them against the stopped server.
        mServer = ManagementServer.start(0, seed);
        KnownDevice.verify(mApp, mServer);
        mProfile = new LoginRepository(mApp).userLogin("alice", "alice-pass-1", false, "").blockingFirst();
        // commit() writes before returning, so the tourist flag is in the default preferences
        // before loadHomeData runs.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("SP_TOURIST_PATTERN", true).commit();

        HomeData homeData = new MainViewModel(mApp, mProfile).loadHomeData().blockingFirst();

        assertEquals("a3", homeData.appCenterData.content.appGroups.get(1).appInfos.get(1).appId);
    }

    @Test
    public void refusedConfigRequestsLeaveNoUnhandledError() {
        List<Throwable> unhandled = new ArrayList<>();
        // Errors that no subscriber takes go into this list instead of the default handler, and
        // io() work runs on the calling thread, so both fetches have finished and reported any
        // stray error before the assertion.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            ConfigManager.getInstance().fetchCompanyConfig("no-such-company");
            ConfigManager.getInstance().fetchStrategyConfig("no-such-user");
        } finally {
            // reset() drops both hooks even when a fetch throws, so other tests get the normal
            // error handling and schedulers.
            RxJavaPlugins.reset();
        }
        // Comparing with an empty list puts any unhandled error into the failure message.
        assertEquals(new ArrayList<Throwable>(), unhandled);
    }

    @Test
    public void aSavedSwaPasswordIsKeptEncryptedAndReadBackOnTheNextSync() {
        // The account is saved for site w2 of alice's SWA list, then checked in the store and
        // again after a fresh pull.
        AppSWAInfo mail = swaSite(Net.pullSwaInfo("u1001").blockingFirst(), "w2");
        new SWAPwdManageViewModel(mApp, mail).saveConfig("alice.mail", "mail-pass").blockingFirst();

        SWAData data = mStore.boxFor(SWAData.class).query().build().findFirst();
        assertEquals("alice.mail", data.userName);
        assertNotEquals("mail-pass", data.password);
        assertEquals("mail-pass", EncTool.decrypt(DeviceTool.getDevicesID(mApp), data.password));

        // The list is pulled again and passed through compareLocal; the assertions expect w2 to
        // come back with the stored account and its plain password.
        ArrayList<AppSWAInfo> synced = new MainViewModel(mApp, mProfile)
                .compareLocal(Net.pullSwaInfo("u1001").blockingFirst());
        AppSWAInfo again = swaSite(synced, "w2");
        assertTrue(again.isPasswordExsit);
        assertEquals("alice.mail", again.appSWAAccount.userName);
        assertEquals("mail-pass", again.appSWAAccount.password);
        // A type 1 site signs in with the login password.
        assertEquals("alice-pass-1", swaSite(synced, "w1").appSWAAccount.password);
    }

    @Test
    public void thePasswordChangesOnlyWithTheOldOneAndTheStoredLoginFollows() {
        ModifyPasswordViewModel viewModel = new ModifyPasswordViewModel(mApp, mProfile);
        try {
            // A wrong old password must fail with E3005; the next call, which passes alice-pass-1
            // as the old password, shows that the failed call left the password unchanged.
            viewModel.modifyPassword("wrong", "alice-pass-2").blockingAwait();
            fail("the password changed without the old one");
        } catch (ApiException e) {
            assertEquals("E3005", e.mErrorCode);
        }

        viewModel.modifyPassword("alice-pass-1", "alice-pass-2").blockingAwait();

        assertEquals("alice-pass-2", EncTool.decrypt(DeviceTool.getDevicesID(mApp),
                mStore.boxFor(LoginInfo.class).query().build().findFirst().password));
        // blockingFirst rethrows a refused login, so this line fails the test unless the server
        // took the new password.
        Net.login("alice", "alice-pass-2", new DeviceInfo().allInfo(mApp)).blockingFirst();
    }

    @Test
    public void devicesAreListedAndAnotherOneDeletedOnce() {
        DeviceManageViewModel viewModel = new DeviceManageViewModel(mApp, mProfile);
        // Two devices at first: this one and old-phone-1, as the single remaining entry after the
        // delete shows.
        assertEquals(2, viewModel.loadData().blockingFirst().size());

        viewModel.deleteDevice("old-phone-1").blockingFirst();

        List<DeviceManage> left = viewModel.loadData().blockingFirst();
        assertEquals(1, left.size());
        assertEquals(DeviceTool.getDevicesID(mApp), left.get(0).device.id);
        try {
            // Deleting the same id again must fail with E4004 rather than succeed silently.
            viewModel.deleteDevice("old-phone-1").blockingFirst();
            fail("a removed device was deleted again");
        } catch (ApiException e) {
            assertEquals("E4004", e.mErrorCode);
        }
    }

    @Test
    public void theSmsCodeOfTheMobileUntiesTheOtherDevices() {
        AuthenticationViewModel viewModel = new AuthenticationViewModel(mApp);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped only around getAuthCode and restored in finally, so later output
        // and assertion failures reach the real console.
        System.setOut(new PrintStream(printed, true));
        try {
            viewModel.getAuthCode("13800000001").blockingFirst();
        } finally {
            System.setOut(out);
        }
        // The stand-in prints the code it would have sent.
        Matcher code = Pattern.compile("verification code (\\d{6})").matcher(printed.toString());
        assertTrue(code.find());
        try {
            // The wrong code is any six digits other than the printed one: 000000, or 000001 when
            // the printed code happens to be 000000.
            viewModel.authCode("13800000001", "000000".equals(code.group(1)) ? "000001" : "000000").blockingFirst();
            fail("a wrong code was taken");
        } catch (ApiException e) {
            assertEquals("E2001", e.mErrorCode);
        }

        viewModel.authCode("13800000001", code.group(1)).blockingFirst();

        // After the right code only this device is listed, so old-phone-1 is gone.
        List<DeviceManage> devices = new DeviceManageViewModel(mApp, mProfile).loadData().blockingFirst();
        assertEquals(1, devices.size());
        assertEquals(DeviceTool.getDevicesID(mApp), devices.get(0).device.id);
    }

    @Test
    public void anUploadedAvatarIsStoredWithTheUserWhileLoadingShows() throws Exception {
        File photo = File.createTempFile("avatar", ".png");
        // The file holds just the first four bytes of the PNG signature; only the returned URL and
        // where it is stored are checked.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        UserAvatarViewModel viewModel = new UserAvatarViewModel(mApp, mProfile);
        // Subscribed before the upload so that both loading states are recorded in order: true
        // when it starts and false when it ends.
        TestSubscriber<Boolean> loading = viewModel.getLoadingProcessor().test();

        UserAvatar avatar = viewModel.changeUserAvatar(photo.getPath()).blockingFirst();

        assertTrue(avatar.avatarUrl.contains("/client/v4/user/avatar/u1001"));
        loading.assertValues(true, false);
        assertEquals(avatar.avatarUrl, viewModel.getUserProfile().user.userAvatar);
        // The new URL must be both in the view model's profile and in the stored User row.
        assertEquals(avatar.avatarUrl, mStore.boxFor(User.class).query().build().findFirst().userAvatar);
    }

    /**
     * Looks a site up by id and fails with a named AssertionError when it is absent, rather than
     * with a NullPointerException later.
     */
    private static AppSWAInfo swaSite(List<AppSWAInfo> sites, String id) {
        for (AppSWAInfo site : sites) {
            if (id.equals(site.id)) return site;
        }
        throw new AssertionError("no SWA site " + id);
    }
}
