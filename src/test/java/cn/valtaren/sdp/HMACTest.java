/*
 * Round-trips a signed user agent through HMAC.check: a string signed with one key, URL, method
 * and time checks as 200, while another key or another method gives -4 and a check 31 minutes
 * later gives -3.
 */
package cn.valtaren.sdp;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HMACTest {
    private static final String URL = "https://app.example.test:8443/a/b?c=1";

    @Test
    public void signedUserAgentChecksAndAnotherKeyMethodOrOldTokenIsRefused() {
        long now = System.currentTimeMillis();
        String ua = HMACEncrypt.getHMACSHA1UserAgentString("Mozilla/5.0", "key-1", URL, "GET", now);
        assertEquals(200, HMAC.check("key-1", URL, "GET", now, ua).errCode);
        assertEquals(-4, HMAC.check("key-2", URL, "GET", now, ua).errCode);
        assertEquals(-4, HMAC.check("key-1", URL, "POST", now, ua).errCode);
        // 31 * 60 * 1000 = 1,860,000 ms after the signing time.
        assertEquals(-3, HMAC.check("key-1", URL, "GET", now + 31 * 60 * 1000, ua).errCode);
    }
}
