/*
 * Keeps the client's RSA key pair and the server public key in static fields shared across the
 * process. The client pair is stored on disk as two PEM files under files/keys, named
 * "<host>_<user>_keyprivate.pem" and "<host>_<user>_keypublic.pem", where the host comes from the
 * register server URL. Keys come from SDPCore generation or from given strings; saveClientKey
 * writes them, and loadClientKey returns the in-memory pair or else reads the files into memory.
 * The server key is read lazily from an asset and cached until clearKey. Only saveClientKey is
 * synchronized.
 */
package cn.valtaren.sdp;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 描述：SPA中RSA KEY的管理类
 */
public class RSAKeyManagerUtils {
    private static final String KEYPRIVATE = "keyprivate";
    private static final String KEYPUBLIC = "keypublic";
    private static final String KEYDIR = "keys";
    /**
     * An empty string means the key is not held in memory; the checks here test for emptiness, not
     * null.
     */
    private static String clientPrivateKey = "";
    private static String clientPublicKey = "";
    private static String serverPublicKey = "";


    /**
     * 生成客户端使用的公私钥
     */
    public static void generaRSAKey() {
        // Index 0 of the result is taken as the private key and index 1 as the public key; both
        // replace the current values.
        String[] key = SDPCoreHelper.getSdpCore().generaKey();
        clientPrivateKey = key[0];
        clientPublicKey = key[1];
    }

    /**
     * A null or empty argument keeps the current key, so one key can be replaced on its own.
     */
    public static void generaRSAKey(String privateKey, String publicKey) {
        if (!TextUtils.isEmpty(privateKey)) {
            clientPrivateKey = privateKey;
        }
        if (!TextUtils.isEmpty(publicKey)) {
            clientPublicKey = publicKey;
        }
    }

    /**
     * 客户端保存本端（客户端）使用的公私钥
     *
     * @param context 上下文
     */
    public static synchronized boolean saveClientKey(Context context, String registerServer, String userName) {
        FileWriter privateKeyWriter = null;
        FileWriter publicKeyWriter = null;

        boolean result = false;
        Uri uri = Uri.parse(registerServer);
        String serverName = uri.getHost();
        try {
            File filesDir = context.getFilesDir();
            File keysDir = new File(filesDir, KEYDIR);
            // The directory is created before the empty-key check, so it may exist even when this
            // returns false.
            if (!keysDir.exists()) {
                keysDir.mkdirs();
            }
            // Nothing is written unless both keys are held in memory.
            if (TextUtils.isEmpty(clientPublicKey) || TextUtils.isEmpty(clientPrivateKey)) {
                return false;
            }
            String privateKeyFileName = serverName + "_" + userName + "_" + KEYPRIVATE + ".pem";
            File privateKeyFile = new File(keysDir, privateKeyFileName);
            // Old files are deleted and recreated, so a save replaces earlier keys for this host
            // and user.
            if (privateKeyFile.exists()) {
                privateKeyFile.delete();
            }
            //生成新的key文件
            privateKeyFile.createNewFile();
            privateKeyWriter = new FileWriter(privateKeyFile, false);
            privateKeyWriter.write(clientPrivateKey);

            String publicKeyFileName = serverName + "_" + userName + "_" + KEYPUBLIC + ".pem";
            File publicKeyFile = new File(keysDir, publicKeyFileName);
            if (publicKeyFile.exists()) {
                publicKeyFile.delete();
            }
            publicKeyFile.createNewFile();
            publicKeyWriter = new FileWriter(publicKeyFile);
            publicKeyWriter.write(clientPublicKey);
            // True once both writes are issued; a failure while flushing or closing makes it false.
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Each writer is flushed and closed in its own try, so a failure on the first still
            // lets the second close.
            try {
                if (privateKeyWriter != null) {
                    privateKeyWriter.flush();
                    privateKeyWriter.close();
                }
            } catch (IOException e) {
                result = false;
                e.printStackTrace();
            }
            try {
                if (publicKeyWriter != null) {
                    publicKeyWriter.flush();
                    publicKeyWriter.close();
                }
            } catch (IOException e) {
                result = false;
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 清除客户端密钥
     */
    public static void clearClientKey(Context context, String registerServer, String userName) {
        // Only the files are deleted; the keys in memory stay until clearKey.
        if (TextUtils.isEmpty(registerServer) || TextUtils.isEmpty(userName)) {
            return;
        }

        File filesDir = context.getFilesDir();
        File keysDir = new File(filesDir, KEYDIR);
        Uri uri = Uri.parse(registerServer);
        String serverName = uri.getHost();
        if (keysDir.exists()) {
            String privateKeyFileName = serverName + "_" + userName + "_" + KEYPRIVATE + ".pem";
            File privateKeyFile = new File(keysDir, privateKeyFileName);
            String publicKeyFileName = serverName + "_" + userName + "_" + KEYPUBLIC + ".pem";
            File publicKeyFile = new File(keysDir, publicKeyFileName);
            if (privateKeyFile.exists()) {
                privateKeyFile.delete();
            }
            if (publicKeyFile.exists()) {
                publicKeyFile.delete();
            }
        }
    }

    /**
     * 加载本端密钥（客户端）
     */
    public static String[] loadClientKey(Context context, String registerServer, String userName) {
        FileReader privateKeyReader = null;
        FileReader publicKeyReader = null;
        try {
            Uri uri = Uri.parse(registerServer);
            String serverName = uri.getHost();
            // A pair already in memory is returned without reading the files, whatever server and
            // user are passed.
            if (!TextUtils.isEmpty(clientPublicKey) && !TextUtils.isEmpty(clientPrivateKey)) {
                return new String[]{clientPrivateKey, clientPublicKey};
            }
            File filesDir = context.getFilesDir();
            File keysDir = new File(filesDir, KEYDIR);
            String privateKeyFileName = serverName + "_" + userName + "_" + KEYPRIVATE + ".pem";
            File privateKeyFile = new File(keysDir, privateKeyFileName);
            String publicKeyFileName = serverName + "_" + userName + "_" + KEYPUBLIC + ".pem";
            File publicKeyFile = new File(keysDir, publicKeyFileName);
            // Each file contributes at most 1024 chars, taken from a single read call.
            char[] privateKeyBuf = new char[1024];
            char[] publicKeyBuf = new char[1024];
            privateKeyReader = new FileReader(privateKeyFile);

            publicKeyReader = new FileReader(publicKeyFile);

            // An empty file makes read return -1; the String constructor then throws and the
            // method returns null.
            int privateKeyLength = privateKeyReader.read(privateKeyBuf);
            int publicKeyLength = publicKeyReader.read(publicKeyBuf);
            String privateKey = new String(privateKeyBuf, 0, privateKeyLength);
            clientPublicKey = new String(publicKeyBuf, 0, publicKeyLength);
            clientPrivateKey = privateKey;

        } catch (Exception ex) {
            // Any failure, including a missing file, returns null and leaves the in-memory keys as
            // they were.
            return null;
        } finally {
            try {
                if (privateKeyReader != null) {
                    privateKeyReader.close();
                }
                if (publicKeyReader != null) {
                    publicKeyReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new String[]{clientPrivateKey, clientPublicKey};
    }


    /**
     * 判断是否存在密钥
     */
    public static boolean isUserKeysExists(Context context, String registerServer, String userName) {
        FileReader privateKeyReader = null;
        FileReader publicKeyReader = null;
        boolean result = false;
        // The files are read, not just checked for existence, so empty files report false.
        try {
            Uri uri = Uri.parse(registerServer);
            String serverName = uri.getHost();
            File filesDir = context.getFilesDir();
            File keysDir = new File(filesDir, KEYDIR);
            if (keysDir.exists()) {
                String privateKeyFileName = serverName + "_" + userName + "_" + KEYPRIVATE + ".pem";
                File privateKeyFile = new File(keysDir, privateKeyFileName);
                String publicKeyFileName = serverName + "_" + userName + "_" + KEYPUBLIC + ".pem";
                File publicKeyFile = new File(keysDir, publicKeyFileName);
                char[] privateKeyBuf = new char[1024];
                char[] publicKeyBuf = new char[1024];
                // Both files must exist; one alone gives false.
                if (privateKeyFile.exists() && publicKeyFile.exists()) {
                    privateKeyReader = new FileReader(privateKeyFile);
                    publicKeyReader = new FileReader(publicKeyFile);
                    privateKeyReader.read(privateKeyBuf);
                    publicKeyReader.read(publicKeyBuf);
                    // The '\0' padding after the content is trimmed, so an empty file counts as no key.
                    String privateKeyStr = new String(privateKeyBuf).trim();
                    String publicKeyStr = new String(publicKeyBuf).trim();
                    if (!TextUtils.isEmpty(privateKeyStr) && !TextUtils.isEmpty(publicKeyStr)) {
                        result = true;
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (privateKeyReader != null) {
                    privateKeyReader.close();
                }
                if (publicKeyReader != null) {
                    publicKeyReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 判断是否存在客户端密钥
     */
    public static boolean isUserKeysExists() {
        // Checks memory only and never reads the disk.
        return (!TextUtils.isEmpty(clientPublicKey) && !TextUtils.isEmpty(clientPrivateKey));
    }

    public static String getClientPublicKey() {
        return clientPublicKey;
    }

    public static String getClientPrivateKey() {
        return clientPrivateKey;
    }

    /**
     * 获取服务器端的公钥
     */
    public static String getServerPublicKey(Context context) {
        try {
            // After the first successful load, the cached value is returned without opening the
            // asset again.
            if (TextUtils.isEmpty(serverPublicKey)) {
                InputStream input = context.getResources().getAssets().open("dynamic_public_key.der");
                BufferedReader bf = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                StringBuilder serverKey = new StringBuilder();
                String readLine;
                // Lines are joined with no separator, so line breaks in the asset are dropped.
                while ((readLine = bf.readLine()) != null) {
                    serverKey.append(readLine);
                }
                bf.close();
                serverPublicKey = serverKey.toString();
            }
        } catch (Exception ex) {
            // A failed load returns "" and leaves the cache empty, so the next call tries again.
            return "";
        }

        return serverPublicKey;
    }

    /**
     * 清空密钥信息，用于放置断开连接时使用
     */
    public static void clearKey() {
        clientPublicKey = "";
        clientPrivateKey = "";
        serverPublicKey = "";
    }
}
