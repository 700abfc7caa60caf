package com.valtaren.enterplorer.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowserToolTest {

    @Test
    public void typedTextBecomesAnAddressAndOnlyWebSchemesStayInTheBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        // CoreTab hands pictures to the page with loadAppUrl("javascript:..."): it must stay a
        // page load, not go to another app.
        String js = "javascript:setImageData('AAAA')";
        assertEquals(js, BrowserTool.queryWrapper(app, js));
        assertTrue(BrowserTool.isWebProtocol(js));
        assertEquals("http://oa.demo.internal/a", BrowserTool.queryWrapper(app, "oa.demo.internal/a"));
        assertEquals("http://localhost:8080", BrowserTool.queryWrapper(app, "localhost:8080"));
        // tel: is kept as written, but the next line shows it is not treated as a web scheme.
        assertEquals("tel:10086", BrowserTool.queryWrapper(app, "tel:10086"));
        assertFalse(BrowserTool.isWebProtocol("tel:10086"));
        // Only the ending is checked: the space is form-encoded as a plus sign in the query.
        assertTrue(BrowserTool.queryWrapper(app, "two words").endsWith("two+words"));
    }
}
