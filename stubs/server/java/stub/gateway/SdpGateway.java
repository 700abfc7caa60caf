// Stand-in for the SDP gateway and controller, run beside the app (see README); not part of the app.
package stub.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Stand-in for the SDP gateway and controller that the app's SPA client talks to
 * (cn.valtaren.sdp.SDPCore, called through Fwknop): it reads exactly the packets SDPCore builds.
 *
 * - Knock ("BODY:MAC", message type 1): the HMAC under the shared HMAC key is checked, the body is
 *   decrypted with the shared key, the digest, the time stamp (at most 120 s off) and replays are
 *   checked; a device whose client key is known must have signed it. The access ("tcp/N") is then
 *   granted and recorded. A guarded port N listens, and forwards to its backend, only once a
 *   knock for it has been granted; until then a connection is refused (as by a firewall).
 * - Registration ("WRAPPED:IV:CIPHER", type 2, sealed with the server public key): issues the SMS
 *   code of the device (printed, and kept for getSmsCode).
 * - Activation (type 3 over UDP; type 4 is the data the HTTP path posts, see acceptActivation):
 *   the client public key and the SMS code sealed with the server public key; with the right code
 *   the client key is kept for the user and device, and a type 3 grants its access. The backend
 *   of a guarded port (the management server) is told of a type 3 activation and its code first,
 *   as the controller and the server are one backend: the user's next login carries that code.
 *
 * Standalone: java stub.gateway.SdpGateway [--udp-port N] [--address A] [--key K] [--hmac-key H]
 *             [--guard PORT=HOST:BACKENDPORT]...
 */
public class SdpGateway {

    /** The shared keys as the app's Fwknop gives them. */
    public static final String DEFAULT_KEY = "SPA_KEY_PLACEHOLDER";
    public static final String DEFAULT_HMAC_KEY = "SPA_HMAC_KEY_PLACEHOLDER";
    /** The port SDPCore sends to unless its setting sdp.spa.port says otherwise. */
    public static final int DEFAULT_UDP_PORT = 62201;
    static final long MAX_AGE_SECONDS = 120;

    private static final int ACCESS = 1;
    private static final int REGIST = 2;
    private static final int ACTIVE = 3;
    private static final int INIT = 4;

    /** An access granted to a user's device. */
    public static final class Grant {
        public final String user;
        public final String device;
        public final String access;
        public final String source;
        public final long time;

        Grant(String user, String device, String access, String source) {
            this.user = user;
            this.device = device;
            this.access = access;
            this.source = source;
            this.time = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return access + " for " + user + " (device " + device + ") from " + source;
        }
    }

    private static final class Refused extends Exception {
        Refused(String reason) {
            super(reason);
        }
    }

    private final InetAddress address;
    private final int requestedPort;
    private final String key;
    private final String hmacKey;
    private final PrivateKey serverKey;
    private final SecureRandom random = new SecureRandom();
    private final List<Grant> grants = new CopyOnWriteArrayList<>();
    private final List<String> refusals = new CopyOnWriteArrayList<>();
    /** device -> SMS code issued on its registration */
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** user + "/" + device -> client public key from its activation */
    private final Map<String, PublicKey> clientKeys = new ConcurrentHashMap<>();
    private final Set<String> seenDigests = ConcurrentHashMap.newKeySet();
    /** guarded ports for which a knock has been granted */
    private final Set<Integer> openPorts = ConcurrentHashMap.newKeySet();
    private final Map<Integer, ServerSocket> listeners = new ConcurrentHashMap<>();
    /** guarded port -> its backend */
    private final Map<Integer, InetSocketAddress> backends = new ConcurrentHashMap<>();
    private volatile DatagramSocket socket;

    /**
     * @param udpPort 0 for any free port
     */
    public SdpGateway(InetAddress address, int udpPort, String key, String hmacKey) throws GeneralSecurityException {
        this.address = address;
        this.requestedPort = udpPort;
        this.key = key;
        this.hmacKey = hmacKey;
        this.serverKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(ServerKey.PRIVATE_KEY)));
    }

    public synchronized void start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(address, requestedPort));
        Thread thread = new Thread(this::receive, "sdp-gateway-udp");
        thread.setDaemon(true);
        thread.start();
    }

    public int getUdpPort() {
        return socket.getLocalPort();
    }

    /**
     * Guards TCP port: it listens, and forwards its connections to the backend, once an access
     * "tcp/port" has been granted.
     */
    public void guard(int port, String backendHost, int backendPort) throws IOException {
        backends.put(port, new InetSocketAddress(backendHost, backendPort));
        if (openPorts.contains(port)) {
            listen(port);
        }
    }

    private synchronized void listen(int port) throws IOException {
        InetSocketAddress backend = backends.get(port);
        if (backend == null || listeners.containsKey(port)) {
            return;
        }
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port));
        listeners.put(port, serverSocket);
        daemon("sdp-gateway-tcp-" + port, () -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    daemon("sdp-gateway-forward-" + port, () -> forward(port, client, backend));
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) {
                        log("accept on " + port + " failed: " + e);
                    }
                }
            }
        });
    }

    public List<Grant> getGrants() {
        return new ArrayList<>(grants);
    }

    public List<String> getRefusals() {
        return new ArrayList<>(refusals);
    }

    /**
     * The SMS code issued to a device on its registration, null if none.
     */
    public String getSmsCode(String deviceId) {
        return smsCodes.get(deviceId);
    }

    /**
     * Takes the activation data that the app posts over HTTP (SDPCore.getInitSpaData), for the
     * SMS code the caller issued.
     *
     * @return the device id of the activation, null if refused
     */
    public String acceptActivation(String spaData, String smsCode) {
        try {
            String[] fields = spaFields(spaData == null ? new String[0] : spaData.split(":"));
            if (type(fields) != INIT) {
                throw new Refused("not an activation");
            }
            activate(fields, smsCode);
            log("activated " + text(fields[1]) + " (device " + text(fields[6]) + ") over HTTP");
            return text(fields[6]);
        } catch (Refused e) {
            refuse(e.getMessage());
            return null;
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
        }
        for (ServerSocket serverSocket : listeners.values()) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
        listeners.clear();
    }

    private void receive() {
        byte[] buffer = new byte[65535];
        DatagramSocket current = socket;
        while (!current.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                current.receive(packet);
            } catch (IOException e) {
                return;
            }
            String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
            handle(text.trim(), packet.getAddress().getHostAddress());
        }
    }

    private void handle(String text, String source) {
        try {
            String[] parts = text.split(":");
            if (parts.length == 3) {
                register(fields(unseal(parts)));
                return;
            }
            String[] fields = spaFields(parts);
            int type = type(fields);
            if (type == ACCESS) {
                PublicKey clientKey = clientKeys.get(text(fields[1]) + "/" + text(fields[6]));
                if (clientKey != null && !signed(fields, clientKey)) {
                    throw new Refused("bad signature");
                }
                grant(fields, source);
            } else if (type == ACTIVE) {
                String code = smsCodes.get(text(fields[6]));
                activate(fields, code);
                report(fields, code);
                grant(fields, source);
            } else {
                throw new Refused("unexpected message type " + type);
            }
        } catch (Refused e) {
            refuse(e.getMessage() + " from " + source);
        } catch (RuntimeException e) {
            refuse("unreadable packet from " + source + ": " + e);
        }
    }

    /**
     * The fields of a "BODY:MAC" packet whose HMAC holds.
     */
    private String[] spaFields(String[] parts) throws Refused {
        if (parts.length != 2) {
            throw new Refused("malformed packet");
        }
        byte[] blob;
        byte[] expected;
        byte[] given;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hmacKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            expected = mac.doFinal(parts[0].getBytes(StandardCharsets.UTF_8));
            given = Base64.getDecoder().decode(parts[1]);
            blob = Base64.getDecoder().decode(parts[0]);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Refused("malformed packet");
        }
        if (!MessageDigest.isEqual(expected, given)) {
            throw new Refused("bad HMAC");
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(blob, 0, 8);
            byte[] aesKey = sha256.digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(blob, 8, 16));
            return fields(new String(cipher.doFinal(blob, 24, blob.length - 24), StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Refused("cannot decrypt");
        }
    }

    /**
     * The nine fields of a plain text whose digest holds, fresh and not seen before.
     */
    private String[] fields(String plain) throws Refused {
        String[] fields = plain.split(":", -1);
        if (fields.length != 9) {
            throw new Refused("malformed plain text");
        }
        String text = String.join(":", Arrays.copyOf(fields, 8));
        if (!fields[8].equals(Base64.getEncoder().encodeToString(sha256(text)))) {
            throw new Refused("bad digest");
        }
        if (!"1".equals(fields[3])) {
            throw new Refused("unknown version " + fields[3]);
        }
        long age;
        try {
            age = System.currentTimeMillis() / 1000 - Long.parseLong(fields[2]);
        } catch (NumberFormatException e) {
            throw new Refused("malformed time stamp");
        }
        if (Math.abs(age) > MAX_AGE_SECONDS) {
            throw new Refused("stale packet (" + age + " s)");
        }
        if (!seenDigests.add(fields[8])) {
            throw new Refused("replayed packet");
        }
        return fields;
    }

    private static int type(String[] fields) throws Refused {
        try {
            return Integer.parseInt(fields[4]);
        } catch (NumberFormatException e) {
            throw new Refused("malformed message type");
        }
    }

    private boolean signed(String[] fields, PublicKey clientKey) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(clientKey);
            verifier.update(String.join(":", Arrays.copyOf(fields, 7)).getBytes(StandardCharsets.UTF_8));
            return !fields[7].isEmpty() && verifier.verify(Base64.getDecoder().decode(fields[7]));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private void register(String[] fields) throws Refused {
        if (type(fields) != REGIST) {
            throw new Refused("sealed packet is not a registration");
        }
        String device = text(fields[6]);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(random.nextInt(10));
        }
        smsCodes.put(device, code.toString());
        log("registered device " + device + " of mobile " + text(fields[1]) + ", licence " + text(fields[7])
                + ": SMS code " + code);
    }

    private void activate(String[] fields, String smsCode) throws Refused {
        String[] sealed = text(fields[7]).split(":");
        if (sealed.length != 3) {
            throw new Refused("malformed activation");
        }
        String[] inner = unseal(sealed).split(":", -1);
        if (inner.length != 2) {
            throw new Refused("malformed activation");
        }
        if (smsCode == null || !smsCode.equals(text(inner[1]))) {
            throw new Refused("wrong SMS code");
        }
        try {
            PublicKey clientKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(text(inner[0]))));
            clientKeys.put(text(fields[1]) + "/" + text(fields[6]), clientKey);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Refused("bad client key");
        }
    }

    private String unseal(String[] parts) throws Refused {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, serverKey);
            byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(parts[0]));
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(Base64.getDecoder().decode(parts[1])));
            return new String(aes.doFinal(Base64.getDecoder().decode(parts[2])), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Refused("cannot open sealed data");
        }
    }

    private void grant(String[] fields, String source) {
        Grant grant = new Grant(text(fields[1]), text(fields[6]), text(fields[5]), source);
        grants.add(grant);
        log("granted " + grant);
        if (grant.access.startsWith("tcp/")) {
            try {
                int port = Integer.parseInt(grant.access.substring(4));
                openPorts.add(port);
                listen(port);
            } catch (NumberFormatException e) {
                log("malformed access " + grant.access);
            } catch (IOException e) {
                log("cannot listen for " + grant.access + ": " + e);
            }
        }
    }

    private void forward(int port, Socket client, InetSocketAddress backend) {
        try {
            Socket server = new Socket(backend.getAddress(), backend.getPort());
            daemon("sdp-gateway-up", () -> pump(client, server));
            daemon("sdp-gateway-down", () -> pump(server, client));
        } catch (IOException e) {
            log("forward on " + port + " failed: " + e);
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Tells the backend of the activation's guarded port that the user's device was activated
     * with the SMS code.
     */
    private void report(String[] fields, String code) {
        InetSocketAddress backend;
        try {
            backend = backends.get(Integer.parseInt(text(fields[5]).substring(4)));
        } catch (RuntimeException e) {
            return;
        }
        if (backend == null) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + backend.getHostString() + ":"
                    + backend.getPort() + "/sdp/activation").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("loginName=" + URLEncoder.encode(text(fields[1]), "UTF-8") + "&deviceId="
                        + URLEncoder.encode(text(fields[6]), "UTF-8") + "&code=" + code).getBytes(StandardCharsets.UTF_8));
            }
            log("reported the activation of " + text(fields[1]) + " to " + backend + ": " + connection.getResponseCode());
        } catch (IOException e) {
            log("cannot report the activation to " + backend + ": " + e);
        }
    }

    private static void pump(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void daemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void refuse(String reason) {
        refusals.add(reason);
        log("refused: " + reason);
    }

    private static void log(String message) {
        System.out.println("[sdp-gateway] " + message);
    }

    private static String text(String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int udpPort = DEFAULT_UDP_PORT;
        String address = "127.0.0.1";
        String key = DEFAULT_KEY;
        String hmacKey = DEFAULT_HMAC_KEY;
        List<String> guards = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--udp-port":
                    udpPort = Integer.parseInt(args[i + 1]);
                    break;
                case "--address":
                    address = args[i + 1];
                    break;
                case "--key":
                    key = args[i + 1];
                    break;
                case "--hmac-key":
                    hmacKey = args[i + 1];
                    break;
                case "--guard":
                    guards.add(args[i + 1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        SdpGateway gateway = new SdpGateway(InetAddress.getByName(address), udpPort, key, hmacKey);
        for (String guard : guards) {
            // PORT=HOST:BACKENDPORT
            String[] portAndBackend = guard.split("=", 2);
            int colon = portAndBackend[1].lastIndexOf(':');
            gateway.guard(Integer.parseInt(portAndBackend[0]), portAndBackend[1].substring(0, colon),
                    Integer.parseInt(portAndBackend[1].substring(colon + 1)));
        }
        gateway.start();
        log("SPA on udp " + address + ":" + gateway.getUdpPort() + ", guarded tcp ports " + guards);
        Thread.currentThread().join();
    }
}
