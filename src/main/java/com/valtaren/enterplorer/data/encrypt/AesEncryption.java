/*
 * Runs AES/CBC/PKCS5Padding over byte arrays or strings, deriving both key and IV from caller
 * strings by padding with '0' or cutting to 16 characters. The String encrypt converts text to
 * UTF-8, calls the byte encrypt and Base64-encodes through CoreAes. The String decrypt
 * Base64-decodes, calls the byte decrypt and rebuilds UTF-8 text. Exceptions are printed rather
 * than thrown: the String encrypt then returns an empty string, and the other methods return null.
 */
package com.valtaren.enterplorer.data.encrypt;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密
 * 支持String、 byte[]
 */
public class AesEncryption {
  private static final String CIPHER_MODE = "AES/CBC/PKCS5Padding";

  /**
   * Length is counted in characters before conversion to UTF-8. abc becomes abc0000000000000, and
   * a 20-character password keeps its first 16. Five 3-byte characters plus 11 zeros give 26
   * bytes, which cipher.init rejects, so encrypt and decrypt return null.
   */
  private static SecretKeySpec createKey(String password) {
    String key = password == null ? "" : password;
    StringBuilder sb = new StringBuilder(16);
    sb.append(key);
    while (sb.length() < 16) {
      sb.append("0");
    }
    if (sb.length() > 16) {
      sb.setLength(16);
    }
    byte[] data = null;
    try {
      data = sb.toString().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return new SecretKeySpec(data, "AES");
  }

  /**
   * Applies the same pad-or-cut rule as createKey to the iv argument, giving the 16-byte IV that
   * CBC needs when the input is ASCII.
   */
  private static IvParameterSpec createIV(String password) {
    String key = password == null ? "" : password;
    StringBuilder sb = new StringBuilder(16);
    sb.append(key);
    while (sb.length() < 16) {
      sb.append("0");
    }
    if (sb.length() > 16) {
      sb.setLength(16);
    }
    byte[] data = null;
    try {
      data = sb.toString().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return new IvParameterSpec(data);
  }

  /**
   * AES加密
   *
   * @param content  待加密的内容
   * @param password 加密密码
   * @return 加密
   */
  public static byte[] encrypt(byte[] content, String password, String iv) {
    try {
      SecretKeySpec key = createKey(password);
      Cipher cipher = Cipher.getInstance(CIPHER_MODE);
      cipher.init(Cipher.ENCRYPT_MODE, key, createIV(iv));
      return cipher.doFinal(content);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * AES加密String
   *
   * @param content  待加密的内容
   * @param password 加密密码
   * @return 加密后的结果
   */
  public static String encrypt(String content, String password, String iv) {
    byte[] data = null;
    try {
      data = content.getBytes("UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    }
    // If UTF-8 conversion failed, data is null and the byte encrypt returns null; encodeBase64
    // then throws, and this method returns an empty string.
    data = encrypt(data, password, iv);
    String result = "";
    try {
      // Base64.DEFAULT wraps lines at 76 characters and ends the output with a newline.
      result = CoreAes.encodeBase64(data);
    } catch (Exception e) {
      e.printStackTrace();
      result = "";
    }
    return result;
  }


  /**
   * AES 解密
   *
   * @param content        需要解密的内容
   * @param password       密码
   * @return 解密后的byte[]
   */
  public static byte[] decrypt(byte[] content, String password, String iv) {
    try {
      SecretKeySpec key = createKey(password);
      Cipher cipher = Cipher.getInstance(CIPHER_MODE);
      cipher.init(Cipher.DECRYPT_MODE, key, createIV(iv));
      return cipher.doFinal(content);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * AES 解密Base64编码的String
   *
   * @param content  需要解密的内容
   * @param password 密码
   * @return 解密后的String
   */
  public static String decrypt(String content, String password, String iv) {
    byte[] data = null;
    try {
      data = CoreAes.decodeBase64(content);
    } catch (Exception e) {
      e.printStackTrace();
    }

    data = decrypt(data, password, iv);
    // Null here means Base64 decoding or decryption failed; the exception was already printed.
    if (data == null)
      return null;
    String result = null;
    try {
      result = new String(data, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return result;
  }

}
