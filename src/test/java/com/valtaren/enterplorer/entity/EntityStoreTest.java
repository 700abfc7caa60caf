package com.valtaren.enterplorer.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.Gson;
import com.valtaren.enterplorer.data.RStorage;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder.StringOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Opens the ObjectBox store the way RedcoreApp does (RStorage.init).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntityStoreTest {

    private static final String LOGIN_PROFILE = "{\"isNewDevice\":false,\"mobile\":\"13800000000\","
            + "\"user\":{\"userID\":\"u-1\",\"userDepartmentId\":\"d-1\",\"userName\":\"Alice\",\"source\":2,"
            + "\"userAvatar\":\"http://127.0.0.1/a.png\",\"lastUpdate\":\"2024-01-02\"},"
            + "\"company\":{\"companyId\":\"c-1\",\"companyName\":\"Acme\",\"edition\":3,\"managerServer\":\"http://127.0.0.1:8080\"},"
            + "\"sso\":{\"type\":1,\"frequencyType\":2,\"interval\":600},"
            + "\"strategy\":{\"activeId\":\"s-1\",\"version\":7},"
            + "\"token\":{\"access_token\":\"acc\",\"refresh_token\":\"ref\",\"expiryDate\":1893456000000},"
            + "\"server\":{},\"dataAware\":{\"enabled\":true}}";

    private BoxStore mStore;

    @Before
    public void openStore() {
        RStorage.getInstance().init((Application) RuntimeEnvironment.getApplication());
        mStore = RStorage.getInstance().getBoxStore();
        mStore.removeAllObjects();
    }

    @Test
    public void loginDataPutInTheStoreIsReadBackIntoTheProfile() {
        UserProfile login = new Gson().fromJson(LOGIN_PROFILE, UserProfile.class);
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.userName = "alice";
        loginInfo.password = "secret";
        mStore.runInTx(() -> {
            mStore.boxFor(User.class).put(login.user);
            mStore.boxFor(Company.class).put(login.company);
            mStore.boxFor(SSO.class).put(login.sso);
            mStore.boxFor(Strategy.class).put(login.strategy);
            mStore.boxFor(Token.class).put(login.token);
            mStore.boxFor(DataAware.class).put(login.dataAware);
            mStore.boxFor(LoginInfo.class).put(loginInfo);
        });

        // Read back as Net.init (first token and user) and MainRepository (the unique LoginInfo) do.
        UserProfile stored = new UserProfile(
                mStore.boxFor(User.class).query().build().findFirst(),
                mStore.boxFor(Company.class).query().build().findFirst(),
                mStore.boxFor(SSO.class).query().build().findFirst(),
                mStore.boxFor(Strategy.class).query().build().findFirst(),
                mStore.boxFor(Token.class).query().build().findFirst(),
                mStore.boxFor(DataAware.class).query().build().findFirst());
        assertEquals("secret", mStore.boxFor(LoginInfo.class).query().build().findUnique().password);

        // The profile travels between screens as the "user.profile" parcel.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(stored, 0);
        parcel.setDataPosition(0);
        UserProfile profile = parcel.readParcelable(UserProfile.class.getClassLoader());
        parcel.recycle();

        assertEquals("u-1", profile.user.userID);
        assertEquals("d-1", profile.user.userDepartmentId);
        assertEquals("Alice", profile.user.userName);
        assertEquals(2, profile.user.source);
        assertEquals("2024-01-02", profile.user.lastUpdate);
        assertNull(profile.user.password);
        assertEquals("c-1", profile.company.companyId);
        assertEquals(3, profile.company.edition);
        assertEquals("http://127.0.0.1:8080", profile.company.managerServer);
        assertEquals(600, profile.sso.interval);
        assertEquals("s-1", profile.strategy.activeId);
        assertEquals(7, profile.strategy.version);
        assertEquals("acc", profile.token.accessToken);
        assertEquals("ref", profile.token.refreshToken);
        assertEquals(1893456000000L, profile.token.expiryDate);
        assertTrue(profile.dataAware.enabled);
    }

    @Test
    public void swaDataSavedForASiteIsFoundByThePageUrl() {
        Box<SWAData> box = mStore.boxFor(SWAData.class);
        box.put(new SWAData("https://oa.example/Login.jsp", 1, 1, "//input[@id='u']", "//input[@id='p']",
                "//button", "alice", "encrypted"));
        box.put(new SWAData("https://mail.example/", 1, 2, "", "", "", "", ""));

        // CoreObject and AdapterViewFragment look the page up by scheme, authority and path.
        Uri uri = Uri.parse("https://oa.example/login.jsp?from=home#top");
        String pageUrl = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
        SWAData found = box.query().startsWith(SWAData_.url, pageUrl, StringOrder.CASE_INSENSITIVE).build().findUnique();
        assertNotNull(found);
        assertEquals(1, found.type);
        assertEquals("//input[@id='u']", found.userNameXPath);
        assertEquals("//input[@id='p']", found.passwordXPath);
        assertEquals("//button", found.loginButtonXPath);
        assertEquals("alice", found.userName);
        assertEquals("encrypted", found.password);

        // MainRepository matches the server's URL exactly when it syncs the list.
        SWAData mail = box.query().equal(SWAData_.url, "https://mail.example/", StringOrder.CASE_INSENSITIVE).build().findUnique();
        assertEquals(2, mail.loginType);
        assertNull(box.query().startsWith(SWAData_.url, "https://crm.example/", StringOrder.CASE_INSENSITIVE).build().findUnique());
    }
}
