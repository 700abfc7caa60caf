/*
 * Builds and verifies time-stamped HMAC tokens tied to a request's path, method and time.
 * encryptHMAC canonicalises the request through genSrc. It signs the result with HmacSHA1 or
 * HmacSHA256 from the JCA, or with the native core for type 3. It then prefixes the type, a fixed
 * eight-character version tag and the hex seconds, and strips blanks with replaceBlank. The
 * five-argument check pulls such a token out of a User-Agent, rejects stale ones, recomputes the
 * token from its embedded time and reports a Status.
 */
package cn.valtaren.sdp;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class HMAC {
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
        return encryptHMAC(1,hmacKey,url,method,systemTime);
    }
    /**
     * hamc sha256加密
     * @param hmacKey 加密串
     * @param url 请求地址 ，带端口号
     * @param method 请求方法
     * @param systemTime 系统时间 单位ms，注意服务中的时间和当前设备时间的时间差不要过大，要不服务，鉴定为非法请求
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public static String hmacSHA256(String hmacKey,String url,String method,long systemTime)throws  InvalidKeyException, NoSuchAlgorithmException {
        return encryptHMAC(2,hmacKey,url,method,systemTime);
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
        return encryptHMAC(3,hmacKey,url,method,systemTime);
    }

    /**
     * Arguments are validated first, so an unknown type, an empty key, URL or method, or a
     * non-positive time throws IllegalArgumentException before any hashing.
     */
    private static String encryptHMAC(int hmacType,String hmacKey,String url,String method,long systemTime) throws  InvalidKeyException, NoSuchAlgorithmException {

        if(hmacType!=1 && hmacType!=2 && hmacType!=3){
            throw new IllegalArgumentException("sha加密算法类型错误，正确类型为1或者2");
        }

        if(TextUtils.isEmpty(hmacKey) || TextUtils.isEmpty(url) || TextUtils.isEmpty(method) || systemTime<=0){
            throw new IllegalArgumentException("请传入合法的参数");
        }

        String amosVersion ="14feac81";
        // Milliseconds are truncated to whole seconds, e.g. 305419896000 ms gives "12345678".
        String hexTime = Long.toHexString(systemTime / 1000);
        byte[] keyBytes = hmacKey.getBytes();
        String srcData = "";
        String secretString = "";

        srcData  = "1#"+hmacType+ genSrc(amosVersion,url, method, hexTime);
        byte[] hmacBytes;
        if (hmacType == 1 || hmacType == 2) {
            hmacBytes = encodeHmacSHA(hmacType ==1?"HmacSHA1":"HmacSHA256",srcData.getBytes(), keyBytes);
        } else {
            // Type 3 goes to the native core, which takes the key as a String rather than bytes.
            hmacBytes = SDPCoreHelper.getSdpCore().encrypt(srcData, hmacKey);
        }
        secretString = Base64.encodeToString(hmacBytes, Base64.DEFAULT);
        // check relies on this layout: index 0 "1", index 1 the type, 2 to 9 the version, 10 to 17
        // the hex seconds, then the Base64 MAC.
        secretString = "1"+hmacType+amosVersion+hexTime+secretString;
        return replaceBlank(secretString);
    }


    private static byte[] encodeHmacSHA(String sha, byte[] srcData, byte[] key) throws  NoSuchAlgorithmException, InvalidKeyException{
        SecretKey secretKey = new SecretKeySpec(key, sha);
        Mac mac = Mac.getInstance(secretKey.getAlgorithm());
        mac.init(secretKey);
        return mac.doFinal(srcData);
    }

    private static String genSrc(String amosVersion,String url, String method,
                                 String hexTime) {
        //如 http://host:port/path
        final Uri uri = Uri.parse(url);
        if (uri != null) {
            String host = uri.getHost();
            int hostStart = url.indexOf(host);
            if (hostStart != -1) {
                int port = uri.getPort();
                String hostWithPort = port != -1 ? ":" + port : "";
                final int uriPathStart = hostStart + host.length()+hostWithPort.length();
                String uriPath = url.substring(uriPathStart);
                if (TextUtils.isEmpty(uriPath)) {
                    uriPath = "/";
                }
                return "#" + amosVersion + "#" + hexTime + "#HTTP" +
                        method.toUpperCase() + "#" + uriPath;
            }
        }
        return "";
    }

    private static String replaceBlank(String data) {
        String dest = "";
        if (data != null) {
            // Removes the line breaks Base64.DEFAULT inserts and any '*'; Base64 '+', '/' and '='
            // are kept.
            Pattern p = Pattern.compile("[\\s*\t\n\r]");
            Matcher m = p.matcher(data);
            dest = m.replaceAll("");
        }
        return dest;
    }
    /**
     * 生成密钥串
     * @param url 请求地址 带端口
     * @param method 请求方法
     * @return 生成成功返回密钥串，否则返回""
     */
    public static String check(String url,String method){
        String token = "";
        try {
            // Always HmacSHA1 and the device's current clock, so the verifier's 30-minute window
            // starts now.
            token = encryptHMAC(1,"CHECK_HMAC_KEY_PLACEHOLDER",url,method,System.currentTimeMillis());
        }catch (InvalidKeyException | NoSuchAlgorithmException e){
            token = "";
            e.printStackTrace();
        }
        return token;
    }

    /**
     * 密钥串校验
     * @param url 请求地址 带端口
     * @param method 请求方法
     * @param hmacTime 当请求到达proxy服务器或网关服务器的系统时间 单位 ms
     * @param userAgent 非空并且是以Enterplorer标识的UA
     * @return 若校验成功 返回code=200,否则code !=200;此时错误信息见　status.messager字段
     */
    public static  Status check(String hmacKey,String url,String method,long hmacTime,String userAgent){
        Status status;
        //密钥串有效期30分钟
        long durTime = 30*60*1000;
        // The token is expected as "Enterplorer/<ver> (<token>)" in the User-Agent, as HMACEncrypt
        // builds it.
        if(TextUtils.isEmpty(userAgent) || !userAgent.contains("Enterplorer/")){
            status = new Status(-1,"UA中不包含钥匙串");
        }else{
            String secretStr = userAgent.substring(userAgent.indexOf("Enterplorer/"));
            int start = secretStr.indexOf("(");
            int end = secretStr.indexOf(")");
            // Only the first '(' and first ')' after the marker count, and at least one character
            // must lie between them.
            if(start == -1 || end == -1 || start + 1 >= end){
                status = new Status(-2,"钥匙串格式不正确");
                return status;
            }
            secretStr = secretStr.substring(start+1,end);
            // More than 18 characters ensures type, version and time fields plus at least one MAC
            // character.
            if(TextUtils.isEmpty(secretStr) || secretStr.length()<=18 ){
                status = new Status(-2,"钥匙串格式不正确");
            }else {
                // Only types 1 and 2 pass, so type 3 tokens get -2.
                String extra = secretStr.substring(1,2);
                if(!extra.equals("1") && !extra.equals("2")){
                    status = new Status(-2,"钥匙串格式不正确");
                }else {
                    try {
                        int sha = Integer.parseInt(extra);
                        // E.g. "12345678" parses to 305419896 seconds, compared in ms after
                        // multiplying by 1000.
                        extra = secretStr.substring(10,18);
                        long enTime = Long.valueOf(extra,16);
                        // E.g. an arrival time of 305419896000 + 1800001 ms exceeds the window and
                        // gives -3.
                        if( (hmacTime-enTime*1000)> durTime){
                            status = new Status(-3,"钥匙串时间已过期");
                        }else{
                            // Rebuilding from the embedded whole seconds makes the sub-second part
                            // dropped during signing irrelevant.
                            String deToken = encryptHMAC(sha == 1 ?1:2,hmacKey,url,method,enTime*1000);
                            if(TextUtils.isEmpty(deToken) || !deToken.equals(secretStr)){
                                status = new Status(-4,"钥匙串校验失败，非法用户");
                            }else {
                                status = new Status(200,"success");
                            }
                        }
                    }catch(Exception e){
                        status = new Status(-2,"钥匙串格式不正确");
                        e.printStackTrace();
                    }

                }
            }
        }
        return status;
    }


    /**
     * errCode is 200 on success and -1 to -4 on the failures check distinguishes.
     */
    public final static class Status {
        public int errCode;
        public String message;

        public Status(int errCode, String message) {
            this.errCode = errCode;
            this.message = message;
        }
    }



}
