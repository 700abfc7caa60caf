/*
 * Covers three encryption paths. EncTool seals stored passwords with the device id as key.
 * CoreResponseBodyConverter opens server replies sealed with AES-128-CBC under the key and iv held
 * in EncTool's private static fields. CoreAes encrypts and decrypts with a key it generates
 * itself. field reads those private statics by reflection, so the test seals a reply with exactly
 * the key and iv the converter uses.
 */
package com.valtaren.enterplorer.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.dravevo.redcore.lib.net.converter.CoreResponseBodyConverter;
import com.valtaren.enterplorer.data.encrypt.CoreAes;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncToolTest {

    @Test
    public void swaPasswordOpensOnlyWithThisDevicesId() {
        Application app = RuntimeEnvironment.getApplication();
        // The device id serves as the key for the password sealing below.
        String deviceId = DeviceTool.getDevicesID(app);
        // The key must stay the same, or stored passwords could not be opened again.
        assertEquals(deviceId, DeviceTool.getDevicesID(app));
        // The plaintext mixes ASCII, a space and Chinese characters, so the round trip must keep
        // UTF-8 intact.
        String sealed = EncTool.encrypt(deviceId, "p@ss 密码");
        assertNotEquals("p@ss 密码", sealed);
        assertEquals("p@ss 密码", EncTool.decrypt(deviceId, sealed));
        // A different id used as key must not yield the original text. Only inequality is
        // asserted.
        assertNotEquals("p@ss 密码", EncTool.decrypt("another-device-1", sealed));
    }

    @Test
    public void serverReplyIsOpenedThroughTheConverterAndPlainTextIsLeftToIt() throws Exception {
        String json = "{\"errCode\":\"0\",\"data\":{\"name\":\"张三\"}}";
        // The reply is sealed with the converter's own key and iv, then Base64-encoded, which is
        // the form getDecryptResponse takes.
        String sealed = CoreAes.encodeBase64(CoreAes.encrypt_aes_128_cbc(
                json.getBytes(StandardCharsets.UTF_8), field("key"), field("iv")));
        assertEquals(json, CoreResponseBodyConverter.getDecryptResponse(sealed));
        // Null tells the converter to use the reply as it came.
        assertNull(CoreResponseBodyConverter.getDecryptResponse(json));
    }

    @Test
    public void equalBlocksAreNotSealedAlikeAndStillOpen() throws Exception {
        String key = CoreAes.initKey();
        // 32 zero bytes make two identical 16-byte AES blocks. The assertion below fails if the
        // cipher seals each block on its own without chaining.
        byte[] plain = new byte[32];
        byte[] sealed = CoreAes.encrypt(plain, key);
        assertNotEquals(Arrays.toString(Arrays.copyOfRange(sealed, 0, 16)), Arrays.toString(Arrays.copyOfRange(sealed, 16, 32)));
        assertArrayEquals(plain, CoreAes.decrypt(sealed, key));
    }

    /**
     * Returns the value of the named private static String field of EncTool; the receiver is null
     * because the field is static. getDeclaredField throws NoSuchFieldException if no field has
     * that name.
     */
    private static String field(String name) throws Exception {
        Field f = EncTool.class.getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(null);
    }
}
