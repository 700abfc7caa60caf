/*
 * Gathers AES/CBC helpers with PKCS5 padding, plus Base64 wrappers. encrypt(byte[], String)
 * decodes a Base64 key, lets the cipher pick a random IV and returns that IV followed by the
 * ciphertext; decrypt(byte[], String) splits that layout apart again. The _aes_128_cbc pair
 * instead takes raw key and IV strings and runs through the BC provider. initKey returns
 * Base64-encoded keys in the form the first pair reads, while generateKey pads or cuts strings to
 * 32 characters. Every method except generateKey declares throws Exception and leaves failures to
 * the caller.
 */
package com.valtaren.enterplorer.data.encrypt;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Base64;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES安全编码组件 密钥 KEY: 加密/解密, 算法(AES):
 * Mode：这里设置为CBC模式。Mode：为工作模式，
 * 主要针对分组密码，属性值有密码本模式（Electronic Codebook，ECB）、密文分组链接模式（Cipher Block Chaining，CBC）、
 * 计算器模式（Counter，CTR）、密文反馈模式（Cipher FeedBack，CFB）、输出反馈模式（Output FeedBack，OFB）。
 *
 * Padding：这里我们设置为PKCS5Padding。Padding：为填充模式，
 * 属性值有PKCS5Padding（默认）,PKCS7Padding,ISO10126Padding,ISO7816d4Padding,,Iso10126d2Padding,X923Padding,ZeroPadding。
 * 在此模式中对于Electronic Codebook Book (ECB)和Cipher-Block Chaining (CBC)采用的方法不同。
 * ECB模式是以原文块作为单位填充，对于最后一个原文块未达到块长的采用各种不同方式填充；CBC模式是以填充的方式填完块长
 */
@SuppressLint({"GetInstance"})
public class CoreAes {
  private static final String ALGORITHM = "AES";
  private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

  /**
   * BASE64解码
   */
  public static byte[] decodeBase64(String data) throws Exception {
    return Base64.decode(data, Base64.DEFAULT);
  }

  /**
   * BASE64编码
   */
  public static String encodeBase64(byte[] data) throws Exception {
    return Base64.encodeToString(data, Base64.DEFAULT);
  }

  /**
   * 转换密钥
   *
   * @param key
   *            二进制密钥
   * @return Key 密钥
   */
  private static Key toKey(byte[] key) throws Exception {
    // 实例化AES密钥材料
    return new SecretKeySpec(key, ALGORITHM);
  }

  /**
   * 解密
   *
   * @param data
   *            待解密数据
   * @param key
   *            Base64编码的密钥
   * @return byte[] 解密数据
   */
  public static byte[] decrypt(byte[] data, String key) throws Exception {
    // The first 16 bytes are the IV and the rest is ciphertext. A 48-byte input uses bytes 0-15 as
    // the IV and decrypts the 32 bytes from offset 16; input under 16 bytes makes IvParameterSpec
    // throw IllegalArgumentException.
    Key k = toKey(decodeBase64(key));
    // 实例化
    Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
    // 使用密钥初始化，设置为解密模式，IV为数据的前16字节
    cipher.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(data, 0, 16));
    // 执行操作
    return cipher.doFinal(data, 16, data.length - 16);
  }

  /**
   * 加密
   *
   * @param data
   *            待加密数据
   * @param key
   *            Base64编码的密钥
   * @return byte[] 加密数据
   */
  public static byte[] encrypt(byte[] data, String key) throws Exception {
    // With no IV passed, the provider picks a random one for CBC, which is read back below with
    // getIV.
    Key k = toKey(decodeBase64(key));
    // 实例化
    Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
    // 使用密钥初始化，设置为加密模式，IV随机生成
    cipher.init(Cipher.ENCRYPT_MODE, k);
    // 执行操作，结果为16字节IV后接密文
    byte[] encrypted = cipher.doFinal(data);
    // copyOf places the 16 IV bytes first and zero-fills up to the final length, and arraycopy
    // then overwrites from offset 16. For example, 5 data bytes pad to one block, giving 16 + 16 =
    // 32 bytes.
    byte[] result = Arrays.copyOf(cipher.getIV(), 16 + encrypted.length);
    System.arraycopy(encrypted, 0, result, 16, encrypted.length);
    return result;
  }

  /**
   * AES 128位加密
   *
   * @param content
   * @param key
   *            密钥
   * @param ivStr
   *            初始向量IV
   */
  public static byte[] encrypt_aes_128_cbc(byte[] content, String key, String ivStr)
      throws Exception {
    // getBytes uses the default charset, which is UTF-8 on Android.
    byte[] keyBt = key.getBytes();
    if ((keyBt.length % 16) != 0) {
      byte[] temp = keyBt;
      // Rounds the key up to the next multiple of 16 with zero bytes. 10 bytes become 16, and 20
      // or 24 bytes become 32; a key already a multiple of 16 is used as is.
      keyBt = new byte[((keyBt.length / 16) + ((keyBt.length % 16) != 0 ? 1 : 0)) * 16];
      Arrays.fill(keyBt, (byte) 0);
      System.arraycopy(temp, 0, keyBt, 0, temp.length);
    }
    // Asks for the BC provider by name; getInstance throws NoSuchProviderException if it is not
    // registered.
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
    Key secretKey = new SecretKeySpec(keyBt, ALGORITHM);
    // ivStr must give exactly 16 bytes, or cipher.init throws InvalidAlgorithmParameterException.
    IvParameterSpec iv = new IvParameterSpec(ivStr.getBytes());
    cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
    return cipher.doFinal(content);
  }

  /**
   * AES 128位解密
   *
   * @param content
   * @param key
   *            密钥
   * @param ivStr
   *            初始向量IV
   */
  public static byte[] decrypt_aes_128_cbc(byte[] content, String key, String ivStr)
      throws Exception {
    // Pads the key the same way as encrypt_aes_128_cbc, so equal strings yield equal key bytes on
    // both sides.
    byte[] keyBt = key.getBytes();
    if ((keyBt.length % 16) != 0) {
      byte[] temp = keyBt;
      keyBt = new byte[((keyBt.length / 16) + ((keyBt.length % 16) != 0 ? 1 : 0)) * 16];
      Arrays.fill(keyBt, (byte) 0);
      System.arraycopy(temp, 0, keyBt, 0, temp.length);
    }
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
    Key secretKey = new SecretKeySpec(keyBt, ALGORITHM);
    IvParameterSpec iv = new IvParameterSpec(ivStr.getBytes());
    cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
    return cipher.doFinal(content);
  }

  /**
   * 初始化密钥
   *
   * @return Base64编码的密钥
   */
  public static String initKey() throws Exception {
    // Passes no seed, so the key comes from a fresh SecureRandom.
    return initKey(null);
  }

  /**
   * 初始化密钥
   *
   * @return Base64编码的密钥
   */
  private static String initKey(String seed) throws Exception {

    SecureRandom secureRandom = null;
    if (seed != null) {
      secureRandom = new SecureRandom(decodeBase64(seed));
    } else {
      secureRandom = new SecureRandom();
    }
    KeyGenerator kg = KeyGenerator.getInstance(ALGORITHM);
    // No key size is given, so the KeyGenerator's default AES size applies.
    kg.init(secureRandom);
    SecretKey secretKey = kg.generateKey();
    return encodeBase64(secretKey.getEncoded());
  }


  // Pads with '0' characters or cuts to exactly 32 characters. abc becomes abc plus 29 zeros, a
  // 40-character key keeps its first 32, and null or empty input gives an empty string; the
  // 31-zero string covers every length from 1 to 31.
  public static String generateKey(String key){
    if(TextUtils.isEmpty(key)){
      return "";
    }
    int len = key.length();
    if(len < 32){
      String zeros = "0000000000000000000000000000000";
      return key + zeros.substring(0,32 - len);
    }else if(len > 32){
      return key.substring(0,32);
    }

    return key;
  }

      /** 生成初始向量IV，AES 为16bytes. DES 为8bytes */
      public static AlgorithmParameters generateIV(byte[] iv) throws Exception {
        AlgorithmParameters algorithmParameters =
            AlgorithmParameters.getInstance(ALGORITHM);
        algorithmParameters.init(new IvParameterSpec(iv));
        return algorithmParameters;
      }

}
