package com.valtaren.enterplorer.tools;

import com.valtaren.enterplorer.data.encrypt.AesEncryption;
import com.valtaren.enterplorer.data.encrypt.CoreAes;

import java.nio.charset.StandardCharsets;

/**
 * Encryption used by the app.
 *
 * <p>Values kept on the device (SWA passwords) are sealed with {@link #encrypt(String, String)}
 * and opened with {@link #decrypt(String, String)}, the device ID being the key.
 *
 * <p>The server's replies are AES-128-CBC with {@link #key} and {@link #iv}, then Base64.
 * CoreResponseBodyConverter looks up decrypt_aes_128_cbc, key and iv by reflection, so those
 * names must not change.
 */
public class EncTool {

    private static final String key = "ValtarenRedcore!";
    private static final String iv = "Enterplorer-IV16";

    /**
     * @param key     the key, e.g. the device ID; also the IV (AesEncryption uses its first 16
     *                characters, padded with '0' when shorter)
     * @param content plain text
     * @return Base64 of the cipher text
     */
    public static String encrypt(String key, String content) {
        return AesEncryption.encrypt(content, key, key);
    }

    /**
     * Opens what {@link #encrypt(String, String)} sealed with the same key.
     *
     * @return the plain text, or null when the content cannot be opened with this key
     */
    public static String decrypt(String key, String content) {
        return AesEncryption.decrypt(content, key, key);
    }

    /**
     * Opens a Base64 server reply sealed with AES-128-CBC.
     *
     * @return the plain text, or null when the content is not such a reply (the caller then uses
     * it as it came)
     */
    private static String decrypt_aes_128_cbc(String key, String content, String iv) {
        try {
            byte[] plain = CoreAes.decrypt_aes_128_cbc(CoreAes.decodeBase64(content), key, iv);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
