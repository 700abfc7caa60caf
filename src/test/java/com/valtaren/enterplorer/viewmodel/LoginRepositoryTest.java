/*
 * Checks that a login through LoginRepository, against a ManagementServer seeded from seed.json,
 * persists the whole profile in the RStorage box store, so that a fresh repository reads the same
 * user, company, strategy and token back. It also checks that the stored login name and password
 * read back in plain form, that the raw LoginInfo row does not hold the plain password, and that
 * the stored profile survives a Parcel round trip.
 */
package com.valtaren.enterplorer.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Parcel;

import com.valtaren.enterplorer.data.KnownDevice;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.LoginInfo;
import com.valtaren.enterplorer.entity.UserProfile;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginRepositoryTest {

    private ManagementServer mServer;

    @After
    public void stopServer() {
        // mServer stays null when the test fails before starting the server, hence the check.
        if (mServer != null) mServer.stop();
    }

    @Test
    public void aLoginIsStoredAndReadBackAsTheProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RStorage.getInstance().init(app);
        // RStorage is a process-wide singleton, so every box is emptied first; otherwise the null
        // check below could see a profile stored by an earlier test.
        RStorage.getInstance().getBoxStore().removeAllObjects();
        mServer = ManagementServer.start(0, Paths.get("stubs/server/seed.json"));
        KnownDevice.verify(app, mServer);
        LoginRepository repository = new LoginRepository(app);
        // Nothing is stored before the login, which proves that the later read comes from this
        // login.
        assertNull(repository.queryUserProfile());

        UserProfile login = repository.userLogin("alice", "alice-pass-1", false, "").blockingFirst();

        // A new LoginRepository is used so the values must come from the store rather than from
        // anything the instance that logged in still holds.
        UserProfile stored = new LoginRepository(app).queryUserProfile();
        assertEquals(login.user.userID, stored.user.userID);
        assertEquals(login.company.companyId, stored.company.companyId);
        assertEquals(login.strategy.activeId, stored.strategy.activeId);
        assertEquals(login.token.accessToken, stored.token.accessToken);
        assertEquals(login.token.expiryDate, stored.token.expiryDate);
        LoginInfo loginInfo = repository.queryLoginInfo();
        assertEquals("alice", loginInfo.userName);
        assertEquals("alice-pass-1", loginInfo.password);
        // The store keeps the password encrypted with the device id.
        assertNotEquals("alice-pass-1", RStorage.getInstance().getBoxStore().boxFor(LoginInfo.class)
                .query().build().findFirst().password);

        // The profile travels between screens as the "user.profile" parcel.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(stored, 0);
        // Writing leaves the parcel position after the written data, so it must be rewound to 0
        // before reading or readParcelable reads past the end.
        parcel.setDataPosition(0);
        UserProfile parcelled = parcel.readParcelable(UserProfile.class.getClassLoader());
        assertEquals(login.user.userName, parcelled.user.userName);
        assertEquals(login.company.managerServer, parcelled.company.managerServer);
        assertEquals(login.token.refreshToken, parcelled.token.refreshToken);
        assertEquals(login.dataAware.enabled, parcelled.dataAware.enabled);
    }
}
