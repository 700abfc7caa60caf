package cn.valtaren.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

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
        assertEquals(-3, HMAC.check("key-1", URL, "GET", now + 31 * 60 * 1000, ua).errCode);
        String ua256 = HMACEncrypt.getHMACSHA256UserAgentString("Mozilla/5.0", "key-1", URL, "GET", now);
        assertEquals(200, HMAC.check("key-1", URL, "GET", now, ua256).errCode);
    }

    @Test
    public void sm3TokenComesFromTheCoreDigestUnderTheKey() throws Exception {
        long now = System.currentTimeMillis();
        String token = HMACEncrypt.hmacSM3("key-1", URL, "GET", now);
        assertEquals(token, HMACEncrypt.hmacSM3("key-1", URL, "GET", now));
        assertNotEquals(token, HMACEncrypt.hmacSM3("key-2", URL, "GET", now));
        // Type 3 tokens are not verified by check.
        assertEquals(-2, HMAC.check("key-1", URL, "GET", now, "Mozilla/5.0 Enterplorer/1.2.15 (" + token + ")").errCode);
    }
}
