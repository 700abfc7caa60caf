/*
 * Checks that SWAData rows written to the app's ObjectBox store can be found again by page URL.
 * One lookup uses a case-insensitive prefix built from a parsed address, and the other uses an
 * exact case-insensitive match. openStore runs before each test: it initialises the RStorage
 * singleton with the Robolectric application, keeps the BoxStore it hands out, and empties every
 * box.
 */
package com.valtaren.enterplorer.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;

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

    private BoxStore mStore;

    @Before
    public void openStore() {
        RStorage.getInstance().init((Application) RuntimeEnvironment.getApplication());
        mStore = RStorage.getInstance().getBoxStore();
        // Emptying the store first keeps rows from an earlier test out of the queries. A second
        // match would make findUnique throw instead of returning one row.
        mStore.removeAllObjects();
    }

    @Test
    public void swaDataSavedForASiteIsFoundByThePageUrl() {
        Box<SWAData> box = mStore.boxFor(SWAData.class);
        box.put(new SWAData("https://oa.example/Login.jsp", 1, 1, "//input[@id='u']", "//input[@id='p']",
                "//button", "alice", "encrypted"));
        box.put(new SWAData("https://mail.example/", 1, 2, "", "", "", "", ""));

        // CoreObject and AdapterViewFragment look the page up by scheme, authority and path.
        Uri uri = Uri.parse("https://oa.example/login.jsp?from=home#top");
        // For the address above this keeps the scheme, the host and the path /login.jsp. The query
        // and the fragment are dropped, so the result can be used as a prefix of the stored URL.
        String pageUrl = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
        // The stored URL has Login.jsp with a capital L, so only CASE_INSENSITIVE lets it start
        // with this lower-case prefix. findUnique gives the single matching row, or null if there
        // is none.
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
        // The third constructor argument, 2, is read back here as loginType.
        assertEquals(2, mail.loginType);
        // No stored URL starts with this prefix, so findUnique returns null rather than a row.
        assertNull(box.query().startsWith(SWAData_.url, "https://crm.example/", StringOrder.CASE_INSENSITIVE).build().findUnique());
    }
}
