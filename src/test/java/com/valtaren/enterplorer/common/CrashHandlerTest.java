/*
 * Checks that CrashHandler writes an uncaught exception to a file under the crash folder on
 * external storage, then passes it on to the handler that was the default before init. The test
 * installs a recording handler, calls init twice and invokes the resulting default handler
 * directly.
 */
package com.valtaren.enterplorer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.valtaren.enterplorer.common.constant.Dir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerTest {

    /**
     * Captured when the test object is built, before the test replaces it, so tearDown can put it
     * back.
     */
    private final Thread.UncaughtExceptionHandler mOriginal = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(mOriginal);
    }

    @Test
    public void crashIsWrittenUnderTheCrashFolderThenHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        // A second init must not make the handler hand crashes to itself.
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());

        RuntimeException crash = new RuntimeException("boom-4711");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        // The same instance must reach the earlier handler, which shows the crash was passed on
        // and not swallowed.
        assertSame(crash, handedOn[0]);
        File[] files = new File(Environment.getExternalStorageDirectory(), Dir.REDCORE_CRASH_LOGO_PATH).listFiles();
        // Exactly one crash file, written for the one exception.
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("boom-4711"));
        // The file holds the stack trace, which names this test class as the thrower.
        assertTrue(text.contains(CrashHandlerTest.class.getName()));
    }
}
