package com.valtaren.enterplorer.data.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncryptionTest {
    private static final String TEXT = "{\"errCode\":\"0\",\"data\":\"账号\"}";

    @Test
    public void aesEncryptionRoundTripsAndAnotherKeyDoesNotReadIt() {
        String sealed = AesEncryption.encrypt(TEXT, "device-1234", "iv-5678");
        assertNotEquals(TEXT, sealed);
        assertEquals(TEXT, AesEncryption.decrypt(sealed, "device-1234", "iv-5678"));
        assertNotEquals(TEXT, AesEncryption.decrypt(sealed, "device-9999", "iv-5678"));
    }

    @Test
    public void coreAesCbcRoundTripsAndAnotherKeyFails() throws Exception {
        byte[] plain = TEXT.getBytes(StandardCharsets.UTF_8);
        byte[] sealed = CoreAes.encrypt_aes_128_cbc(plain, "server-key", "0123456789abcdef");
        assertArrayEquals(plain, CoreAes.decrypt_aes_128_cbc(sealed, "server-key", "0123456789abcdef"));
        assertThrows(Exception.class, () -> {
            byte[] other = CoreAes.decrypt_aes_128_cbc(sealed, "other-key", "0123456789abcdef");
            assertArrayEquals(plain, other);
        });
    }

    @Test
    public void coreAesWithGeneratedKeyRoundTrips() throws Exception {
        String key = CoreAes.initKey();
        byte[] plain = TEXT.getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(plain, CoreAes.decrypt(CoreAes.encrypt(plain, key), key));
        assertEquals(32, CoreAes.generateKey("short").length());
    }
}
