/*
 * Checks QR login handling in QrCodeAuthorizedViewModel against a ManagementServer built from
 * seed.json. setUp routes the io and main-thread schedulers to the calling thread, so every
 * request completes before the next line runs. The test logs alice in straight through Net and
 * feeds two scanned strings to recognizeResult, checking the result type of each. It then approves
 * one request and cancels another, and looks for the server's printed record of each decision in
 * the captured System.out.
 */
package com.valtaren.enterplorer.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valtaren.enterplorer.data.DeviceInfo;
import com.valtaren.enterplorer.data.KnownDevice;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.QrRequestAuth;
import com.valtaren.enterplorer.entity.QrResult;
import com.valtaren.enterplorer.entity.UserProfile;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.TestSubscriber;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.server.ManagementServer;

/**
 * QR login against the management-server stand-in, which prints each decided request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QrCodeAuthorizedViewModelTest {

    private ManagementServer mServer;

    @Before
    public void setUp() throws Exception {
        // Requests run and deliver on the calling thread.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        mServer = ManagementServer.start(0, Paths.get("stubs/server/seed.json"));
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Both plugin hooks are reset so that other test classes get the real schedulers.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void aScannedLoginCodeIsApprovedOrCancelledOnTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RStorage.getInstance().init(app);
        // The shared store is emptied so that data from other tests' logins does not leak in.
        RStorage.getInstance().getBoxStore().removeAllObjects();
        KnownDevice.verify(app, mServer);
        UserProfile profile = Net.login("alice", "alice-pass-1", new DeviceInfo().allInfo(app)).blockingFirst();
        // The login here bypasses LoginRepository, so the token and user id are handed to
        // Net.resetToken directly before any view model request.
        Net.resetToken(profile.token, profile.user.userID);
        QrCodeAuthorizedViewModel viewModel = new QrCodeAuthorizedViewModel(app, profile);

        // Subscribed before the scans so both emitted results are recorded in order.
        TestSubscriber<QrResult> results = viewModel.getStartAppProcessor().test();
        // A JSON text with a randomId is expected to give REDCORE_AUTH, and a plain URL
        // NORMAL_APP.
        viewModel.recognizeResult("{\"randomId\":\"r-1\"}");
        viewModel.recognizeResult("https://apps.example.com/");
        assertEquals(QrResult.Type.REDCORE_AUTH, results.values().get(0).type);
        assertEquals(QrResult.Type.NORMAL_APP, results.values().get(1).type);

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // UTF-8 on both the writer and toString keeps the comparison with the expected fragments
        // independent of the platform charset.
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            QrRequestAuth request = viewModel.verifyEnableAuth("{\"randomId\":\"r-1\"}").blockingFirst();
            viewModel.authLogin(request).blockingFirst();
            request = viewModel.verifyEnableAuth("{\"randomId\":\"r-2\"}").blockingFirst();
            // The cancelled record must be printed before System.out is restored below, which
            // relies on the trampoline schedulers running its work on this thread.
            viewModel.cancelQrCodeAuth(request.deviceID);
        } finally {
            System.setOut(out);
        }
        String printed = log.toString("UTF-8");
        // Each fragment ties a randomId to company c100, user u1001 and the decision; the full
        // output serves as the failure message.
        assertTrue(printed, printed.contains("\"randomId\":\"r-1\",\"companyId\":\"c100\",\"userID\":\"u1001\",\"status\":\"approved\""));
        assertTrue(printed, printed.contains("\"randomId\":\"r-2\",\"companyId\":\"c100\",\"userID\":\"u1001\",\"status\":\"cancelled\""));
    }
}
