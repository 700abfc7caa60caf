/*
 * Holds shared static values: the loopback address, a key string and port 8888.
 */
package cn.valtaren.sdp;

public class Constants {
    public final static String LOCAL_HOST = "127.0.0.1";
    public final static String UA_HMAC_KEY = "UA_HMAC_KEY_PLACEHOLDER";
    public final static int DEFAULT_PORT = 8888;
}
