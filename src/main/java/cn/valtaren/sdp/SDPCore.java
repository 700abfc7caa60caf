package cn.valtaren.sdp;

import android.text.TextUtils;
import android.util.Base64;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDP core behind Fwknop: it builds the single packet authorization (SPA) packets of a knock,
 * a registration and an activation and sends them over UDP to the SDP gateway/controller, makes the
 * client RSA key pair, and gives the SM3 digest that HMAC asks for.
 * <p>
 * Plain text of a packet, nine fields joined by ':':
 * random : user : timestamp : version : message type : access : device : extra : digest.
 * user, access, device and extra are Base64; the timestamp is in seconds, the local clock plus the
 * time delta; the digest is the Base64 SHA-256 of the eight fields before it. extra is, for a knock,
 * the signature of the first seven fields with the client private key (empty without one); for an
 * activation, the client public key and the SMS code sealed with the server public key; for a
 * registration, the licence number.
 * <p>
 * A knock or an activation is sent as "BODY:MAC": BODY is the Base64 of salt(8) | iv(16) | AES/CBC
 * cipher text under SHA-256(salt | KEY), MAC the Base64 HmacSHA256 of BODY under HMAC_KEY.
 * A registration carries no shared key; it is sealed with the server public key as
 * "WRAPPED:IV:CIPHER" (the RSA-wrapped AES key, the IV and the AES/CBC cipher text).
 */
public class SDPCore {

    static final String SPA_VERSION = "1";
    static final int MSG_ACCESS = 1;
    static final int MSG_REGIST = 2;
    static final int MSG_ACTIVE = 3;
    static final int MSG_INIT = 4;
    /**
     * UDP port of the gateway/controller: the setting "sdp.spa.port", fwknop's usual port if unset.
     */
    static final String SPA_PORT_SETTING = "sdp.spa.port";
    static final int DEFAULT_SPA_PORT = 62201;
    /**
     * The client keys are stored and read back in 1024 characters at most (RSAKeyManagerUtils),
     * which a 1024-bit pair fits.
     */
    private static final int CLIENT_KEY_BITS = 1024;

    private final SecureRandom random = new SecureRandom();

    /**
     * Sends the knock of a user and device that asks the gateway at ip for access ("tcp/N").
     *
     * @param timeDelta seconds added to the local clock
     * @return 0 when the packet is sent, -1 otherwise
     */
    public int fwknopDynamic(String privateKey, String user, String deviceId, String ip, String key, String hmacKey, int timeDelta, String access) {
        try {
            String head = head(user, timeDelta, MSG_ACCESS, access, deviceId);
            String signature = "";
            if (!TextUtils.isEmpty(privateKey)) {
                Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign(privateKey(privateKey));
                signer.update(utf8(head));
                signature = base64(signer.sign());
            }
            send(ip, spaPacket(withDigest(head, signature), key, hmacKey));
            return 0;
        } catch (Exception e) {
            SDPLog.s("spa knock failed->" + ip + "->" + e);
            return -1;
        }
    }

    /**
     * Sends the registration of a device to the controller at ip, which then sends the SMS code to
     * the mobile.
     *
     * @return 0 when the packet is sent, -1 otherwise
     */
    public int regist(String serverPublicKey, String mobile, String deviceId, String licenseNo, String ip) {
        try {
            String plain = withDigest(head(mobile, 0, MSG_REGIST, "", deviceId), base64(licenseNo));
            send(ip, seal(serverPublicKey, plain));
            return 0;
        } catch (Exception e) {
            SDPLog.s("spa regist failed->" + ip + "->" + e);
            return -1;
        }
    }

    /**
     * Sends the activation of a device to the controller at ip: the client public key and the SMS
     * code, with the access the device asks for.
     *
     * @return 0 when the packet is sent, -1 otherwise
     */
    public int active(String serverPublicKey, String clientPublicKey, String account, String deviceId, String ip, String key, String hmacKey, int timeDelta, String access, String msm) {
        try {
            send(ip, activation(serverPublicKey, clientPublicKey, account, deviceId, key, hmacKey, timeDelta, MSG_ACTIVE, access, msm));
            return 0;
        } catch (Exception e) {
            SDPLog.s("spa active failed->" + ip + "->" + e);
            return -1;
        }
    }

    /**
     * The activation packet that the HTTP path posts to the management server; it asks for no
     * access.
     *
     * @return the packet, "" when it cannot be made
     */
    public String getInitSpaData(String serverPublicKey, String clientPublicKey, String account, String deviceId, String key, String hmacKey, String msm) {
        try {
            return activation(serverPublicKey, clientPublicKey, account, deviceId, key, hmacKey, 0, MSG_INIT, "", msm);
        } catch (Exception e) {
            SDPLog.s("spa init data failed->" + e);
            return "";
        }
    }

    /**
     * A new client RSA key pair.
     *
     * @return {private key (PKCS#8), public key (X.509)}, each in Base64
     */
    public String[] generaKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(CLIENT_KEY_BITS, random);
            KeyPair keyPair = generator.generateKeyPair();
            return new String[]{base64(keyPair.getPrivate().getEncoded()), base64(keyPair.getPublic().getEncoded())};
        } catch (GeneralSecurityException e) {
            SDPLog.s("client key pair failed->" + e);
            return new String[]{"", ""};
        }
    }

    /**
     * HMAC-SM3 of data under key, made with Bouncy Castle's SM3.
     */
    public byte[] encrypt(String data, String key) {
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(utf8(key)));
        byte[] bytes = utf8(data);
        hmac.update(bytes, 0, bytes.length);
        byte[] out = new byte[hmac.getMacSize()];
        hmac.doFinal(out, 0);
        return out;
    }

    private String activation(String serverPublicKey, String clientPublicKey, String account, String deviceId, String key, String hmacKey, int timeDelta, int type, String access, String msm) throws GeneralSecurityException {
        String sealed = seal(serverPublicKey, base64(clientPublicKey) + ":" + base64(msm));
        return spaPacket(withDigest(head(account, timeDelta, type, access, deviceId), base64(sealed)), key, hmacKey);
    }

    /**
     * The first seven fields.
     */
    private String head(String user, int timeDelta, int type, String access, String deviceId) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            digits.append(random.nextInt(10));
        }
        long timestamp = System.currentTimeMillis() / 1000 + timeDelta;
        return digits + ":" + base64(user) + ":" + timestamp + ":" + SPA_VERSION + ":" + type + ":"
                + base64(access) + ":" + base64(deviceId);
    }

    private static String withDigest(String head, String extra) throws GeneralSecurityException {
        String text = head + ":" + extra;
        return text + ":" + base64(MessageDigest.getInstance("SHA-256").digest(utf8(text)));
    }

    private String spaPacket(String plain, String key, String hmacKey) throws GeneralSecurityException {
        byte[] salt = randomBytes(8);
        byte[] iv = randomBytes(16);
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(salt);
        byte[] aesKey = sha256.digest(utf8(key));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(utf8(plain));
        byte[] blob = new byte[salt.length + iv.length + cipherText.length];
        System.arraycopy(salt, 0, blob, 0, salt.length);
        System.arraycopy(iv, 0, blob, salt.length, iv.length);
        System.arraycopy(cipherText, 0, blob, salt.length + iv.length, cipherText.length);
        String body = base64(blob);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(utf8(hmacKey), "HmacSHA256"));
        return body + ":" + base64(mac.doFinal(utf8(body)));
    }

    private String seal(String serverPublicKey, String plain) throws GeneralSecurityException {
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(serverPublicKey, Base64.DEFAULT)));
        byte[] aesKey = randomBytes(16);
        byte[] iv = randomBytes(16);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        return base64(rsa.doFinal(aesKey)) + ":" + base64(iv) + ":" + base64(aes.doFinal(utf8(plain)));
    }

    private static PrivateKey privateKey(String privateKey) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
    }

    private static void send(String ip, String packet) throws Exception {
        if (TextUtils.isEmpty(ip)) {
            throw new IllegalArgumentException("no knock address");
        }
        byte[] data = utf8(packet);
        int port = Integer.getInteger(SPA_PORT_SETTING, DEFAULT_SPA_PORT);
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
        } finally {
            socket.close();
        }
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String base64(String text) {
        return base64(utf8(text));
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] utf8(String text) {
        return (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
    }
}
