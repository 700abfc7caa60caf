package cn.valtaren.sdp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Public wrappers over HMAC, plus helpers that attach the token to a User-Agent.
 */
public class HMACEncrypt {

    /**
     * hamc sha1 加密
     * @param hmacKey 加密串
     * @param url 请求地址 ，带端口号
     * @param method 请求方法
     * @param systemTime 系统时间 单位ms，注意服务中的时间和当前设备时间的时间差不要过大，要不服务，鉴定为非法请求
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public static String hmacSHA1(String hmacKey,String url,String method,long systemTime)throws  InvalidKeyException, NoSuchAlgorithmException {
        return HMAC.hmacSHA1(hmacKey,url,method,systemTime);
    }

    /**
     * hamc sha256 加密
     * @param hmacKey 加密串
     * @param url 请求地址 ，带端口号
     * @param method 请求方法
     * @param systemTime 系统时间 单位ms，注意服务中的时间和当前设备时间的时间差不要过大，要不服务，鉴定为非法请求
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public static String hmacSHA256(String hmacKey,String url,String method,long systemTime)throws  InvalidKeyException, NoSuchAlgorithmException {
        return HMAC.hmacSHA256(hmacKey,url,method,systemTime);
    }
    /**
     * hamc sm3加密
     * @param hmacKey 加密串
     * @param url 请求地址 ，带端口号
     * @param method 请求方法
     * @param systemTime 系统时间 单位ms，注意服务中的时间和当前设备时间的时间差不要过大，要不服务，鉴定为非法请求
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public static String hmacSM3(String hmacKey,String url,String method,long systemTime)throws  InvalidKeyException, NoSuchAlgorithmException {
        return HMAC.hmacSM3(hmacKey,url,method,systemTime);
    }

   /**
    * Appends " Enterplorer/1.2.15 (token)", the form HMAC.check parses. On a key or algorithm
    * failure it returns currentUA unchanged, while invalid arguments still throw
    * IllegalArgumentException.
    */
   public static String getHMACSHA1UserAgentString(String currentUA,String hmacKey,String url,String method,long systemTime){
       String hmacUA = currentUA;
       try {
           String hash =hmacSHA1(hmacKey,url,method,systemTime);
           hmacUA = currentUA +" Enterplorer/1.2.15 ("+hash+")";
       } catch (InvalidKeyException | NoSuchAlgorithmException e) {
           e.printStackTrace();
       }
       return hmacUA;
   }


    /**
     * Same as the SHA1 variant, but the token carries type 2.
     */
    public static String getHMACSHA256UserAgentString(String currentUA,String hmacKey,String url,String method,long systemTime){
        String hmacUA = currentUA;
        try {
            String hash =hmacSHA256(hmacKey,url,method,systemTime);
            hmacUA = currentUA +" Enterplorer/1.2.15 ("+hash+")";
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hmacUA;
    }


    /**
     * SM3 tokens carry type 3, which HMAC.check rejects as malformed with -2.
     */
    public static String getHMACSM3UserAgentString(String currentUA,String hmacKey,String url,String method,long systemTime){
        String hmacUA = currentUA;
        try {
            String hash =hmacSM3(hmacKey,url,method,systemTime);
            hmacUA = currentUA +" Enterplorer/1.2.15 ("+hash+")";
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hmacUA;
    }



}
