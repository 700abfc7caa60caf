/*
 * Checks that GlideApp.with returns the generated GlideRequests type and that its asBitmap builds
 * a GlideRequest.
 */
package com.valtaren.enterplorer.common;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlideAppTest {

    @Test
    public void glideTakesTheAppModuleAndBuildsGlideRequests() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the generated module Glide builds plain RequestManagers and this cast fails.
        GlideRequests requests = GlideApp.with(app);
        // asBitmap's return must be the generated request type.
        assertTrue(requests.asBitmap() instanceof GlideRequest);
    }
}
