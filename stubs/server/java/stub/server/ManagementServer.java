// Stand-in for the management server, run beside the app (see README); not part of the app.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the management server (the server behind com.valtaren.enterplorer.data.Api, the
 * token refresh of com.dravevo.redcore.lib.net.Client and the /nginx_status probe of
 * LoginViewModel). It listens on loopback only; the app reaches it through its server-address
 * setting SP_SERVER_URL. State lives in memory, loaded from a seed file (stubs/server/seed.json).
 * <p>
 * Every answer is the envelope {"errCode": "0", "message": ..., "data": ...} that
 * CoreResponseBodyConverter and Client read, or {"errCode": code, "message": text} on an error,
 * AES-128-CBC encrypted and Base64 encoded with the key and iv of EncTool, as the app decrypts it.
 * Error codes: E1001 no token, E1002 access token expired (or unknown), E1003 refresh token
 * expired, E1004 another user's data; E2001 wrong or expired SMS code, E2002 no user with that
 * mobile; E3001 user disabled, E3002 wrong password, E3003 no such user, E3004 account expired,
 * E3005 wrong old password, E3006 empty new password; E4000 no device id, E4001 device disabled,
 * E4002 device removed, E4003 device limit reached, E4004 no such device; E5000 no such company,
 * E5001 no such strategy, E5002 no such market app, E5003 bad event list; E6001 bad QR request,
 * E6002 no pending QR request; E7001 wrong SDK sum, E7002 unknown SDK device token.
 * <p>
 * It also serves the web container SDK (com.dravevo.core.net.ServiceApi, sdk/...): the SDK signs
 * in a device of a company and is then held to heartbeats; both requests carry the sum that
 * org.chromiun.net.GURLUtils computes, and the heartbeat answer carries one over its own values.
 * Manifests carry the app's "manifest" fields of the seed (adapter rules, runtime version); as the
 * hub (the SDK's hubServer, com.dravevo.core.net.HubServiceApi) it answers the runtime download
 * with the seed's runtime of the version asked for, zipped (E5004 no such runtime).
 * <p>
 * It also converts documents for online preview (com.dravevo.core.download.preview.FilePreview;
 * the company's docOnlinePreview url, given in the seed as a path on this server): an uploaded
 * document is kept and the address of a page that shows it is answered (E5005 no such document).
 * <p>
 * Standalone: {@code ManagementServer <port> [seed file]}; in tests: {@link #start(int, Path)}.
 */
public final class ManagementServer {

    private static final String ENC_TOOL = "com.valtaren.enterplorer.tools.EncTool";
    private static final Pattern PARAM = Pattern.compile("\\{(\\w+)}");

    private final HttpServer http;
    private final JsonObject seed;
    /** The seed file's folder, which also holds the files served under /apk/. */
    private final Path seedDir;
    private final String key;
    private final String iv;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger requests = new AtomicInteger();
    private final AtomicInteger active = new AtomicInteger();
    private final List<Route> routes = new ArrayList<>();
    private volatile long clockOffset;

    private final Map<String, JsonObject> companies = new HashMap<>();
    private final Map<String, JsonObject> strategies = new HashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final List<JsonObject> devices = new ArrayList<>();
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();
    private final Map<String, Set<String>> collected = new HashMap<>();
    private final Map<String, Integer> appVersions = new HashMap<>();
    private final Map<String, Integer> userVersions = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Map<String, JsonObject> qrRequests = new HashMap<>();
    private final Map<String, String> lastLocations = new HashMap<>();
    private final List<JsonObject> eventLog = new ArrayList<>();
    /** SDK device tokens: token to {companyId, deviceId}. */
    private final Map<String, String[]> sdkTokens = new HashMap<>();
    private final Map<String, String> sdkLogs = new LinkedHashMap<>();
    /** Documents converted for preview, by id. */
    private final Map<String, Raw> documents = new HashMap<>();
    /** Pages an SDK may load between two heartbeats. */
    private static final int SDK_VALID_COUNT = 10;

    /** One issued pair of tokens, for one user on one device. */
    private static final class Session {
        String userID, deviceId, access, refresh;
        long accessExpiry, refreshExpiry;
    }

    /** An answer in the envelope's error form. */
    private static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A reply sent as it is, outside the envelope. */
    private static final class Raw {
        final String type;
        final byte[] body;

        Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        String method;
        Pattern pattern;
        List<String> names = new ArrayList<>();
        boolean auth;
        Handler handler;
    }

    /** One request: path, query and body parameters, the caller's session when it needs one. */
    private static final class Req {
        HttpExchange exchange;
        Map<String, String> path = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        JsonObject json = new JsonObject();
        Session session;

        String p(String name) {
            String value = path.containsKey(name) ? path.get(name) : params.get(name);
            return value == null ? "" : value;
        }
    }

    private ManagementServer(int port, Path seedFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        seedDir = seedFile.toAbsolutePath().getParent();
        for (JsonElement e : seed.getAsJsonArray("companies")) {
            companies.put(str(e.getAsJsonObject(), "companyId"), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("strategies")) {
            strategies.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            String id = str(user.getAsJsonObject("profile"), "userID");
            users.put(id, user);
            Set<String> apps = new HashSet<>();
            user.getAsJsonArray("collectedApps").forEach(a -> apps.add(a.getAsString()));
            collected.put(id, apps);
        }
        seed.getAsJsonArray("devices").forEach(d -> devices.add(d.getAsJsonObject()));
        String[] keyIv = encToolKey();
        key = keyIv[0];
        iv = keyIv[1];
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
    }

    public static ManagementServer start(int port, Path seedFile) throws IOException {
        ManagementServer server = new ManagementServer(port, seedFile);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ManagementServer server = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json"));
        System.out.println("[management-server] listening on " + server.url()
                + (server.key == null ? " (replies not encrypted: EncTool not found)" : ""));
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    /** The SMS code last issued to a user (what the printed SMS says), null if none. */
    public synchronized String smsCode(String loginName) {
        String[] issued = smsCodes.get(userId(userByLogin(loginName)));
        return issued == null ? null : issued[0];
    }

    /** Moves the server's clock forward, so that tokens and SMS codes age without waiting. */
    public void advanceClock(long seconds) {
        clockOffset += seconds * 1000;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    // ------------------------------------------------------------------ the handler table

    private void routes() {
        route("GET", "/nginx_status", false, r -> new Raw("text/plain", ("Active connections: " + active.get()
                + "\nserver accepts handled requests\n " + requests.get() + " " + requests.get() + " "
                + requests.get() + "\n").getBytes(StandardCharsets.UTF_8)));
        route("POST", "/client/v4/auth/token/", false, this::refreshToken);
        route("POST", "/client/v4/login", false, r -> login(r, false));
        route("POST", "/client/v5/login", false, r -> login(r, true));
        route("POST", "/client/v5/getAuthCode", false, r -> issueCode(userByLogin(r.p("loginName"))));
        route("GET", "/sms/authCode", false, r -> issueCode(userByMobile(r.p("mobile"))));
        route("POST", "/sms/authCode", false, this::checkAuthCode);
        route("POST", "/client/v5/activation", false, this::activate);
        route("POST", "/sdp/activation", false, this::gatewayActivation);
        route("GET", "/client/v4/getClientIP", false, r -> r.exchange.getRemoteAddress().getAddress().getHostAddress());
        route("POST", "/client/v4/log/getLocation", false, r -> locate(r.p("ip")));
        route("GET", "/client/v4/user/avatar/{userID}", false, this::avatar);
        route("GET", "/client/v4/configuration/mobile/{companyID}", true, this::mobileConfig);
        route("GET", "/client/v4/gateway/application/domain/{companyID}", true, this::gateways);
        route("GET", "/client/v4/strategy/configuration/{userID}", true, r -> copy(strategyOf(r).get("config")));
        route("GET", "/client/v4/strategy/application/{userId}", true, r -> appGroups(own(r, r.p("userId"))));
        route("PUT", "/client/v4/strategy/application/market/{userID}/{applicationID}", true, this::manageApp);
        route("GET", "/client/v4/swa/{userID}", true, this::swa);
        route("GET", "/client/v4/version/{companyID}/2/{userID}/{version}", true, this::versions);
        route("GET", "/client/v4/user/{companyID}/{userID}", true, this::userInfo);
        route("PUT", "/client/v4/device/password", true, this::password);
        route("POST", "/client/v4/user/avatar", true, this::storeAvatar);
        route("GET", "/client/v4/sdp/device/{userID}", true, this::deviceList);
        route("PUT", "/client/v4/sdp/device/{userID}/{deviceID}", true, this::removeDevice);
        route("POST", "/plugin/im/v1/getUserInfo", true, this::imUser);
        route("POST", "/client/v4/log/batchEventLog", true, this::eventLog);
        route("POST", "/client/v4/push/qrlogin", true, this::qrRequest);
        route("POST", "/client/v4/push/qrlogin/allow", true, r -> qrDecide(r, "approved"));
        route("PUT", "/client/v4/push/qrlogin/cancel", true, r -> qrDecide(r, "cancelled"));
        route("POST", "/sdk/v2/companyInfo", false, this::sdkCompany);
        route("POST", "/sdk/v2/newLogin", false, this::sdkLogin);
        route("POST", "/sdk/v2/manifest", false, this::sdkManifest);
        route("POST", "/sdk/v2/heartbeat", false, this::sdkHeartbeat);
        route("POST", "/sdk/debug/upload", false, this::sdkUpload);
        // The app update's APK (the company config's downloadURL), a file beside the seed.
        route("GET", "/apk/{fileName}", false, r -> new Raw("application/octet-stream",
                Files.readAllBytes(seedDir.resolve(r.p("fileName")))));
        route("POST", "/api/runtime/download", false, this::hubRuntime);
        route("POST", "/dcs.web/upload", false, this::convert);
        route("GET", "/dcs.web/view/{id}", false, this::convertedPage);
        route("GET", "/dcs.web/file/{id}", false, r -> documents.get(document(r.p("id"))));
    }

    private void route(String method, String path, boolean auth, Handler handler) {
        Route route = new Route();
        route.method = method;
        Matcher m = PARAM.matcher(path);
        while (m.find()) {
            route.names.add(m.group(1));
        }
        route.pattern = Pattern.compile(m.replaceAll("([^/]+)"));
        route.auth = auth;
        route.handler = handler;
        routes.add(route);
    }

    // ------------------------------------------------------------------ tokens and login

    private Object refreshToken(Req r) {
        Session old = byRefresh.get(r.p("refresh_token"));
        if (old == null || now() > old.refreshExpiry
                || (!r.p("access_token").isEmpty() && !r.p("access_token").equals(old.access))
                || (!r.p("userid").isEmpty() && !r.p("userid").equals(old.userID))) {
            throw new Fail("E1003", "refresh token已过期，请重新登录");
        }
        byRefresh.remove(old.refresh);
        byAccess.remove(old.access);
        return tokenJson(issue(old.userID, old.deviceId));
    }

    private Session issue(String userID, String deviceId) {
        Session s = new Session();
        s.userID = userID;
        s.deviceId = deviceId;
        s.access = UUID.randomUUID().toString().replace("-", "");
        s.refresh = UUID.randomUUID().toString().replace("-", "");
        s.accessExpiry = now() + seed.get("accessTokenSeconds").getAsLong() * 1000;
        s.refreshExpiry = now() + seed.get("refreshTokenSeconds").getAsLong() * 1000;
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
        return s;
    }

    /** The names Client reads from the refresh reply; the login reply's "token" is the same. */
    private static JsonObject tokenJson(Session s) {
        JsonObject token = new JsonObject();
        token.addProperty("access_token", s.access);
        token.addProperty("refresh_token", s.refresh);
        token.addProperty("expiryDate", s.refreshExpiry);
        return token;
    }

    private Session authenticate(Req r) {
        String access = header(r, "access-token");
        if (access.isEmpty()) {
            throw new Fail("E1001", "缺少access token，请先登录");
        }
        // A token the server does not know (issued before a restart, or replaced by a refresh)
        // counts as expired, so the client refreshes or logs in again.
        Session s = byAccess.get(access);
        if (s == null || now() > s.accessExpiry) {
            throw new Fail("E1002", "access token已过期");
        }
        checkUser(users.get(s.userID));
        checkDevice(device(s.userID, s.deviceId));
        return s;
    }

    private Object login(Req r, boolean v5) {
        JsonObject user = userByLogin(r.p("loginName"));
        boolean sms = v5 && "true".equalsIgnoreCase(r.p("sms"));
        // A login by SMS code sends the code in place of the password.
        if (!str(user, "password").equals(r.p("password")) && !(sms && r.p("smsCode").equals(r.p("password")))) {
            throw new Fail("E3002", "用户名或密码错误");
        }
        checkUser(user);
        if (sms) {
            takeCode(user, r.p("smsCode"));
        }
        JsonObject info = parseObject(r.p("deviceInfo"));
        String deviceId = str(info, "deviceId");
        if (deviceId.isEmpty()) {
            throw new Fail("E4000", "缺少设备信息");
        }
        String userID = userId(user);
        JsonObject device = device(userID, deviceId);
        boolean isNew = device == null;
        if (isNew) {
            device = bind(user, deviceId);
            // A new device is known once an SMS code verified it: this login's, or /sms/authCode's.
            if (!sms) devices.remove(device);
        }
        checkDevice(device);
        for (String k : new String[]{"name", "model", "systemVersion", "appVersion"}) {
            if (info.has(k)) device.addProperty(k, str(info, k));
        }
        String time = time(now());
        device.addProperty("lastLoginTime", time);
        user.getAsJsonObject("profile").addProperty("lastLoginTime", time);
        Session s = issue(userID, deviceId);
        JsonObject strategy = strategies.get(str(user, "strategyId"));
        JsonObject profile = new JsonObject();
        profile.addProperty("isNewDevice", isNew && !sms);
        profile.add("user", userJson(user));
        profile.add("company", companyJson(companies.get(str(user, "companyId")), r));
        profile.add("sso", copy(strategy.get("sso")));
        JsonObject active = new JsonObject();
        active.addProperty("activeId", str(strategy, "id"));
        active.addProperty("version", strategy.get("version").getAsInt());
        profile.add("strategy", active);
        profile.add("token", tokenJson(s));
        JsonObject server = new JsonObject();
        server.addProperty("time", now());
        profile.add("server", server);
        profile.addProperty("mobile", str(user.getAsJsonObject("profile"), "userPhoneNum"));
        JsonObject dataAware = new JsonObject();
        dataAware.addProperty("enabled", strategy.get("dataAware").getAsBoolean());
        profile.add("dataAware", dataAware);
        return profile;
    }

    private void checkUser(JsonObject user) {
        if (!user.get("enabled").getAsBoolean()) {
            throw new Fail("E3001", "用户已被禁用");
        }
        if (LocalDate.parse(str(user, "validUntil")).isBefore(
                java.time.Instant.ofEpochMilli(now()).atZone(java.time.ZoneId.systemDefault()).toLocalDate())) {
            throw new Fail("E3004", "账号已过期");
        }
    }

    private static void checkDevice(JsonObject device) {
        String status = device == null ? "removed" : str(device, "status");
        if ("removed".equals(status)) {
            throw new Fail("E4002", "设备已被移除，请重新激活");
        } else if ("disabled".equals(status)) {
            throw new Fail("E4001", "设备已被禁用");
        }
    }

    /** Binds a new device to the user, within the company's device limit. */
    private JsonObject bind(JsonObject user, String deviceId) {
        String userID = userId(user);
        long bound = devices.stream().filter(d -> userID.equals(str(d, "userID"))
                && "active".equals(str(d, "status"))).count();
        if (bound >= companies.get(str(user, "companyId")).get("maxDevices").getAsInt()) {
            throw new Fail("E4003", "绑定设备已达上限，请验证手机号解绑旧设备");
        }
        JsonObject device = new JsonObject();
        device.addProperty("deviceId", deviceId);
        device.addProperty("userID", userID);
        device.addProperty("status", "active");
        devices.add(device);
        return device;
    }

    // ------------------------------------------------------------------ SMS codes and activation

    private Object issueCode(JsonObject user) {
        String code = String.format("%06d", random.nextInt(1000000));
        String mobile = str(user.getAsJsonObject("profile"), "userPhoneNum");
        smsCodes.put(userId(user), new String[]{code,
                String.valueOf(now() + seed.get("smsCodeSeconds").getAsLong() * 1000)});
        // No SMS can be sent from here, so the code is printed instead.
        System.out.println("[management-server] SMS to " + mobile + " (" + str(user.getAsJsonObject("profile"),
                "userLoginName") + "): verification code " + code);
        return new JsonObject();
    }

    private void takeCode(JsonObject user, String code) {
        String[] issued = smsCodes.get(userId(user));
        if (issued == null || now() > Long.parseLong(issued[1]) || !issued[0].equals(code)) {
            throw new Fail("E2001", "验证码错误或已过期");
        }
        smsCodes.remove(userId(user));
    }

    /** Checks the code sent to a mobile; for "untieDevice" it also frees the user's other devices and binds this one. */
    private Object checkAuthCode(Req r) {
        JsonObject user = userByMobile(r.p("mobile"));
        takeCode(user, r.p("authCode"));
        if ("untieDevice".equals(r.p("source"))) {
            JsonObject info = parseObject(r.p("deviceInfo"));
            String keep = info.has("deviceId") ? str(info, "deviceId") : r.p("deviceInfo");
            devices.removeIf(d -> userId(user).equals(str(d, "userID")) && !keep.equals(str(d, "deviceId")));
            if (device(userId(user), keep) == null) bind(user, keep);
        }
        return new JsonObject();
    }

    /** Activates a device with the SMS code: binds it (again) and keeps its SPA data; the next login takes the code. */
    private Object activate(Req r) {
        JsonObject user = userByLogin(r.p("loginName"));
        checkUser(user);
        takeCode(user, r.p("code"));
        if (r.p("deviceId").isEmpty()) {
            throw new Fail("E4000", "缺少设备信息");
        }
        JsonObject device = device(userId(user), r.p("deviceId"));
        if (device == null) {
            device = bind(user, r.p("deviceId"));
        }
        device.addProperty("status", "active");
        device.addProperty("spaData", r.p("data"));
        device.addProperty("activatedAt", time(now()));
        return keepForLogin(user, r.p("code"));
    }

    /**
     * The SDP gateway in front of this server reports a device it activated with its SMS code: the
     * user's next login takes that code.
     */
    private Object gatewayActivation(Req r) {
        return keepForLogin(userByLogin(r.p("loginName")), r.p("code"));
    }

    private Object keepForLogin(JsonObject user, String code) {
        smsCodes.put(userId(user), new String[]{code,
                String.valueOf(now() + seed.get("smsCodeSeconds").getAsLong() * 1000)});
        return new JsonObject();
    }

    // ------------------------------------------------------------------ company, strategy, apps

    /**
     * The company's mobile settings; a document-preview url or an update's downloadURL given as a
     * path is on this server.
     */
    private Object mobileConfig(Req r) {
        JsonObject config = copy(ownCompany(r).get("config")).getAsJsonObject();
        onThisServer(r, config.getAsJsonObject("docOnlinePreview").getAsJsonObject("docSetting"), "url");
        onThisServer(r, config.getAsJsonObject("appUpdate").getAsJsonObject("updateSetting").getAsJsonObject("android"),
                "downloadURL");
        return config;
    }

    private static void onThisServer(Req r, JsonObject setting, String name) {
        if (str(setting, name).startsWith("/")) {
            setting.addProperty(name, "http://" + header(r, "Host") + str(setting, name));
        }
    }

    private Object gateways(Req r) {
        JsonArray list = new JsonArray();
        for (JsonElement e : ownCompany(r).getAsJsonArray("gateways")) {
            JsonObject g = e.getAsJsonObject();
            boolean served = r.p("platform").isEmpty();
            for (JsonElement platform : g.getAsJsonArray("platforms")) {
                served |= platform.getAsString().equals(r.p("platform"));
            }
            if (served) {
                JsonObject item = new JsonObject();
                item.add("domain", g.get("domain"));
                item.add("gatewayHost", g.get("gatewayHost"));
                list.add(item);
            }
        }
        return list;
    }

    /** The segment names a strategy, or a user whose strategy is meant. */
    private JsonObject strategyOf(Req r) {
        String id = r.p("userID");
        if (users.containsKey(id)) {
            id = str(own(r, id), "strategyId");
        } else if (!id.equals(str(users.get(r.session.userID), "strategyId"))) {
            throw new Fail("E5001", "策略不存在");
        }
        return strategies.get(id);
    }

    private JsonArray appGroups(JsonObject user) {
        JsonArray groups = copy(strategies.get(str(user, "strategyId")).get("appGroups")).getAsJsonArray();
        Set<String> mine = collected.get(userId(user));
        for (JsonElement g : groups) {
            for (JsonElement a : g.getAsJsonObject().getAsJsonArray("appInfos")) {
                JsonObject app = a.getAsJsonObject();
                app.addProperty("isVisible", !app.get("isMarketApplication").getAsBoolean()
                        || mine.contains(str(app, "appId")));
            }
        }
        return groups;
    }

    /** Adds a market app to the user's collection (status 1) or takes it out (otherwise). */
    private Object manageApp(Req r) {
        JsonObject user = own(r, r.p("userID"));
        boolean found = false;
        for (JsonElement g : appGroups(user)) {
            for (JsonElement a : g.getAsJsonObject().getAsJsonArray("appInfos")) {
                found |= str(a.getAsJsonObject(), "appId").equals(r.p("applicationID"))
                        && a.getAsJsonObject().get("isMarketApplication").getAsBoolean();
            }
        }
        if (!found) {
            throw new Fail("E5002", "应用市场中没有该应用");
        }
        Set<String> mine = collected.get(userId(user));
        boolean changed = "1".equals(r.p("status")) ? mine.add(r.p("applicationID")) : mine.remove(r.p("applicationID"));
        if (changed) appVersions.merge(userId(user), 1, Integer::sum);
        return new JsonObject();
    }

    /** SWA sites of the user's strategy; loginType 1 sites log in with the user's own name. */
    private Object swa(Req r) {
        JsonObject user = own(r, r.p("userID"));
        JsonArray list = copy(strategies.get(str(user, "strategyId")).get("swa")).getAsJsonArray();
        for (JsonElement e : list) {
            JsonObject site = e.getAsJsonObject();
            site.addProperty("alias", site.get("loginType").getAsInt() == 1
                    ? str(user.getAsJsonObject("profile"), "userLoginName") : "");
        }
        return list;
    }

    /** Type 1: the strategy's version; 2: the app list's; 3: the user information's. */
    private Object versions(Req r) {
        ownCompany(r);
        JsonObject user = own(r, r.p("userID"));
        JsonObject strategy = strategies.get(str(user, "strategyId"));
        int[] values = {strategy.get("version").getAsInt(),
                strategy.get("version").getAsInt() + appVersions.getOrDefault(userId(user), 0),
                1 + userVersions.getOrDefault(userId(user), 0)};
        JsonObject result = new JsonObject();
        result.addProperty("time", String.valueOf(now()));
        result.addProperty("activeStrategyId", str(strategy, "id"));
        JsonArray list = new JsonArray();
        for (int i = 0; i < values.length; i++) {
            JsonObject v = new JsonObject();
            v.addProperty("type", i + 1);
            v.addProperty("version", values[i]);
            list.add(v);
        }
        result.add("versionList", list);
        return result;
    }

    // ------------------------------------------------------------------ user, devices, avatar

    private Object userInfo(Req r) {
        JsonObject company = ownCompany(r);
        JsonObject user = own(r, r.p("userID"));
        JsonObject result = new JsonObject();
        result.add("company", companyJson(company, r));
        result.add("user", userJson(user));
        return result;
    }

    private Object password(Req r) {
        // The app sends its login device id as "id".
        if (!r.p("id").equals(r.session.deviceId)) {
            throw new Fail("E4004", "设备不存在");
        }
        JsonObject user = own(r, r.session.userID);
        if (!str(user, "password").equals(r.p("oldPassword"))) {
            throw new Fail("E3005", "原密码错误");
        }
        if (r.p("newPassword").isEmpty()) {
            throw new Fail("E3006", "新密码不能为空");
        }
        user.addProperty("password", r.p("newPassword"));
        userVersions.merge(userId(user), 1, Integer::sum);
        return new JsonObject();
    }

    private Object storeAvatar(Req r) {
        JsonObject user = own(r, r.p("id"));
        byte[] photo = r.files.get("photo");
        if (photo == null || photo.length == 0) {
            throw new Fail("E3007", "没有收到头像文件");
        }
        avatars.put(userId(user), photo);
        int version = userVersions.merge(userId(user), 1, Integer::sum);
        String url = "http://" + header(r, "Host") + "/client/v4/user/avatar/" + userId(user) + "?v=" + version;
        user.getAsJsonObject("profile").addProperty("userAvatar", url);
        JsonObject result = new JsonObject();
        result.addProperty("id", userId(user));
        result.addProperty("avatarUrl", url);
        return result;
    }

    private Object avatar(Req r) {
        byte[] photo = avatars.get(r.p("userID"));
        if (photo == null) {
            throw new Fail("E3008", "该用户没有头像");
        }
        // Client passes only application/octet-stream binaries through unread.
        return new Raw("application/octet-stream", photo);
    }

    private Object deviceList(Req r) {
        String userID = userId(own(r, r.p("userID")));
        JsonArray list = new JsonArray();
        for (JsonObject d : devices) {
            if (userID.equals(str(d, "userID")) && "active".equals(str(d, "status"))) {
                JsonObject item = new JsonObject();
                item.addProperty("id", str(d, "deviceId"));
                for (String k : new String[]{"name", "model", "systemVersion", "lastLoginTime"}) {
                    item.addProperty(k, str(d, k));
                }
                item.addProperty("isCurrent", str(d, "deviceId").equals(r.session.deviceId));
                list.add(item);
            }
        }
        return list;
    }

    private Object removeDevice(Req r) {
        JsonObject device = device(userId(own(r, r.p("userID"))), r.p("deviceID"));
        if (device == null || !"active".equals(str(device, "status"))) {
            throw new Fail("E4004", "设备不存在");
        }
        device.addProperty("status", "removed");
        return new JsonObject();
    }

    private Object imUser(Req r) {
        JsonObject company = ownCompany(r);
        JsonObject user = own(r, r.p("uuid"));
        JsonObject result = new JsonObject();
        result.add("topId", company.get("imTopId"));
        result.add("department", user.get("department"));
        return result;
    }

    // ------------------------------------------------------------------ event logs, locations

    private Object eventLog(Req r) {
        JsonObject user = own(r, r.p("userId"));
        JsonElement events = parse(r.p("events"));
        if (events == null || !events.isJsonArray()) {
            throw new Fail("E5003", "事件格式错误");
        }
        String deviceId = str(parseObject(r.p("deviceInfo")), "deviceId");
        for (JsonElement e : events.getAsJsonArray()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("companyId", r.p("companyId"));
            entry.addProperty("userId", userId(user));
            entry.addProperty("deviceId", deviceId);
            entry.add("clientLocation", parse(r.p("clientLocation")));
            entry.add("event", e);
            entry.addProperty("time", time(now()));
            eventLog.add(entry);
            System.out.println("[management-server] event " + entry);
        }
        lastLocations.put(userId(user), r.p("clientLocation"));
        return new JsonObject();
    }

    /** The events received through batchEventLog, oldest first. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(eventLog);
    }

    /** The location of an IPv4 address from the seed's ranges, "未知" outside them. */
    private Object locate(String ip) {
        JsonObject result = new JsonObject();
        result.addProperty("ip", ip);
        result.addProperty("city", "未知");
        result.addProperty("location", "未知");
        long address = ipv4(ip);
        for (JsonElement e : seed.getAsJsonArray("locations")) {
            JsonObject range = e.getAsJsonObject();
            String[] cidr = str(range, "cidr").split("/");
            long mask = (0xffffffffL << (32 - Integer.parseInt(cidr[1]))) & 0xffffffffL;
            if (address >= 0 && (address & mask) == (ipv4(cidr[0]) & mask)) {
                for (String k : new String[]{"city", "location", "latitude", "longitude"}) {
                    result.add(k, range.get(k));
                }
                break;
            }
        }
        return result;
    }

    private static long ipv4(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return -1;
        long value = 0;
        for (String part : parts) {
            try {
                int n = Integer.parseInt(part);
                if (n < 0 || n > 255) return -1;
                value = value * 256 + n;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return value;
    }

    // ------------------------------------------------------------------ QR login

    /** A device that scanned a login QR code asks to log its user in elsewhere. */
    private Object qrRequest(Req r) {
        String deviceId = str(r.json, "deviceId");
        if (deviceId.isEmpty() || str(r.json, "randomId").isEmpty()) {
            throw new Fail("E6001", "二维码无效");
        }
        JsonObject request = r.json.deepCopy();
        request.addProperty("userID", r.session.userID);
        request.addProperty("status", "pending");
        request.addProperty("time", time(now()));
        qrRequests.put(deviceId, request);
        JsonObject result = new JsonObject();
        result.addProperty("deviceId", deviceId);
        return result;
    }

    private Object qrDecide(Req r, String status) {
        JsonObject request = qrRequests.get(r.p("deviceId"));
        if (request == null || !"pending".equals(str(request, "status"))
                || !r.session.userID.equals(str(request, "userID"))) {
            throw new Fail("E6002", "没有待确认的扫码登录请求");
        }
        request.addProperty("status", status);
        if (r.json.has("identity")) request.add("identity", r.json.get("identity"));
        System.out.println("[management-server] QR login " + request);
        return new JsonObject();
    }

    // ------------------------------------------------------------------ container SDK

    /** The company of a domain name (or id). */
    private Object sdkCompany(Req r) {
        for (JsonObject company : companies.values()) {
            if (str(company, "domainName").equals(r.p("cid")) || str(company, "companyId").equals(r.p("cid"))) {
                JsonObject result = new JsonObject();
                result.add("companyId", company.get("companyId"));
                return result;
            }
        }
        throw new Fail("E5000", "企业不存在");
    }

    /** Signs in the SDK of an active device of the company: a device token and the packaged apps. */
    private Object sdkLogin(Req r) {
        JsonObject company = companies.get(r.p("companyId"));
        if (company == null) {
            throw new Fail("E5000", "企业不存在");
        }
        sdkCheckSum(r, "sdk", r.p("companyId"), "timestamp", r.p("timestamp"), "deviceInfo", r.p("deviceInfo"));
        String deviceId = str(parseObject(r.p("deviceInfo")), "deviceId");
        if (deviceId.isEmpty()) {
            throw new Fail("E4000", "缺少设备信息");
        }
        checkDevice(companyDevice(r.p("companyId"), deviceId));
        String token = UUID.randomUUID().toString().replace("-", "");
        sdkTokens.put(token, new String[]{r.p("companyId"), deviceId});
        JsonObject ids = new JsonObject();
        ids.addProperty("companyID", r.p("companyId"));
        JsonObject companyJson = ids.deepCopy();
        companyJson.add("decryption", ids);
        JsonArray logInfos = new JsonArray();
        logInfos.add("error");
        companyJson.add("logInfos", company.has("logInfos") ? company.get("logInfos") : logInfos);
        JsonArray applications = new JsonArray();
        for (JsonObject app : sdkApps(r.p("companyId"))) {
            JsonObject item = new JsonObject();
            item.add("appId", app.get("appId"));
            item.add("scope", app.get("appId"));
            applications.add(item);
        }
        JsonObject versions = new JsonObject();
        versions.add("applications", applications);
        JsonObject jsApps = new JsonObject();
        jsApps.add("incrementalVersions", versions);
        JsonObject profile = new JsonObject();
        profile.addProperty("deviceToken", token);
        profile.addProperty("uuid", deviceId);
        profile.addProperty("hubServer", "http://" + header(r, "Host"));
        profile.add("company", companyJson);
        profile.add("dataJSApps", jsApps);
        return profile;
    }

    /**
     * Manifests of the adapted (type 2) apps among the comma-separated ids; scope is the app id, and
     * the app's "manifest" in the seed gives the other fields.
     */
    private Object sdkManifest(Req r) {
        List<String> ids = Arrays.asList(r.p("applicationId").split(","));
        JsonArray list = new JsonArray();
        Set<String> done = new HashSet<>();
        for (JsonObject company : companies.values()) {
            for (JsonObject app : sdkApps(str(company, "companyId"))) {
                if (ids.contains(str(app, "appId")) && done.add(str(app, "appId"))) {
                    JsonObject manifest = new JsonObject();
                    manifest.add("scope", app.get("appId"));
                    manifest.add("startURL", app.get("url"));
                    if (app.has("manifest")) {
                        app.getAsJsonObject("manifest").entrySet().forEach(e -> manifest.add(e.getKey(), e.getValue()));
                    }
                    JsonObject item = new JsonObject();
                    item.add("xCloudManifest", manifest);
                    list.add(item);
                }
            }
        }
        return list;
    }

    /** Keeps a signed-in SDK going while its device stays active. */
    private Object sdkHeartbeat(Req r) {
        String[] owner = sdkTokens.get(r.p("deviceToken"));
        if (owner == null || !owner[0].equals(r.p("companyId")) || !owner[1].equals(r.p("uuid"))) {
            throw new Fail("E7002", "SDK令牌无效，请重新打开应用");
        }
        sdkCheckSum(r, "sdk", owner[0], "timestamp", r.p("timestamp"), "token", r.p("deviceToken"), "deviceId", owner[1]);
        checkDevice(companyDevice(owner[0], owner[1]));
        long time = now();
        JsonObject result = new JsonObject();
        result.addProperty("validCount", SDK_VALID_COUNT);
        result.addProperty("timestamp", time);
        result.addProperty("sdk_sum", sdkSum("token", r.p("deviceToken"), "count", String.valueOf(SDK_VALID_COUNT),
                "timestamp", String.valueOf(time), "deviceId", owner[1]));
        return result;
    }

    private Object sdkUpload(Req r) {
        if (!companies.containsKey(r.p("companyId"))) {
            throw new Fail("E5000", "企业不存在");
        }
        sdkLogs.put(r.p("filename"), r.p("file"));
        System.out.println("[management-server] SDK log " + r.p("filename") + " from " + r.p("userName")
                + " on " + r.p("deviceUDID") + ": " + r.p("file").split("\n").length + " lines");
        return new JsonObject();
    }

    /** The seed's runtime of the specific version, or else the first of the primary version, zipped. */
    private Object hubRuntime(Req r) throws IOException {
        if (!companies.containsKey(r.p("companyId"))) {
            throw new Fail("E5000", "企业不存在");
        }
        for (JsonElement e : seed.getAsJsonArray("runtimes")) {
            String version = str(e.getAsJsonObject(), "version");
            if (r.p("specificVersion").isEmpty() ? version.split("\\.")[0].equals(r.p("primaryVersion"))
                    : version.equals(r.p("specificVersion"))) {
                java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
                try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
                    for (Map.Entry<String, JsonElement> file : e.getAsJsonObject().getAsJsonObject("files").entrySet()) {
                        out.putNextEntry(new java.util.zip.ZipEntry(file.getKey()));
                        out.write(file.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                return new Raw("application/zip", zip.toByteArray());
            }
        }
        throw new Fail("E5004", "没有该版本的运行时");
    }

    /** The SDK logs received, by file name. */
    public synchronized Map<String, String> sdkLogs() {
        return new LinkedHashMap<>(sdkLogs);
    }

    /** The type 2 apps of the strategies of the company's users. */
    private List<JsonObject> sdkApps(String companyId) {
        List<JsonObject> apps = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JsonObject user : users.values()) {
            if (!companyId.equals(str(user, "companyId")) || !seen.add(str(user, "strategyId"))) continue;
            for (JsonElement g : strategies.get(str(user, "strategyId")).getAsJsonArray("appGroups")) {
                for (JsonElement a : g.getAsJsonObject().getAsJsonArray("appInfos")) {
                    if (a.getAsJsonObject().get("type").getAsInt() == 2) apps.add(a.getAsJsonObject());
                }
            }
        }
        return apps;
    }

    /** The device record of a user of the company, null when there is none. */
    private JsonObject companyDevice(String companyId, String deviceId) {
        for (JsonObject d : devices) {
            JsonObject user = users.get(str(d, "userID"));
            if (deviceId.equals(str(d, "deviceId")) && user != null && companyId.equals(str(user, "companyId"))) return d;
        }
        return null;
    }

    private void sdkCheckSum(Req r, String... pairs) {
        if (!sdkSum(pairs).equalsIgnoreCase(r.p("sdk_sum"))) {
            throw new Fail("E7001", "SDK校验失败");
        }
    }

    /** Hex SHA-256 of "key=value" pairs sorted by key and joined by "&", as GURLUtils sums. */
    private static String sdkSum(String... pairs) {
        java.util.TreeMap<String, String> sorted = new java.util.TreeMap<>();
        for (int i = 0; i < pairs.length; i += 2) sorted.put(pairs[i], pairs[i + 1]);
        StringBuilder text = new StringBuilder();
        sorted.forEach((k, v) -> text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(v));
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ document preview

    /** Keeps the uploaded document and answers, as FilePreview reads it, the page that shows it. */
    private Object convert(Req r) {
        String id = UUID.randomUUID().toString().replace("-", "");
        String type = java.net.URLConnection.guessContentTypeFromName(r.p("file"));
        documents.put(id, new Raw(type == null ? "application/octet-stream" : type, r.files.get("file")));
        JsonObject result = new JsonObject();
        result.addProperty("result", 0);
        result.addProperty("data", "http://" + header(r, "Host") + "/dcs.web/view/" + id);
        return new Raw("application/json; charset=UTF-8", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The page of a converted document, which shows it. */
    private Object convertedPage(Req r) {
        return new Raw("text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head>"
                + "<body style=\"margin:0\"><iframe src=\"/dcs.web/file/" + document(r.p("id"))
                + "\" style=\"border:0;width:100%;height:100vh\"></iframe></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The id of a converted document. */
    private String document(String id) {
        if (!documents.containsKey(id)) {
            throw new Fail("E5005", "文档不存在");
        }
        return id;
    }

    // ------------------------------------------------------------------ lookups

    private JsonObject userByLogin(String loginName) {
        for (JsonObject user : users.values()) {
            if (str(user.getAsJsonObject("profile"), "userLoginName").equals(loginName)) return user;
        }
        throw new Fail("E3003", "用户不存在");
    }

    private JsonObject userByMobile(String mobile) {
        for (JsonObject user : users.values()) {
            if (!mobile.isEmpty() && str(user.getAsJsonObject("profile"), "userPhoneNum").equals(mobile)) return user;
        }
        throw new Fail("E2002", "该手机号没有绑定用户");
    }

    /** The user of the path, who must be the caller. */
    private JsonObject own(Req r, String userID) {
        if (!users.containsKey(userID)) {
            throw new Fail("E3003", "用户不存在");
        }
        if (!userID.equals(r.session.userID)) {
            throw new Fail("E1004", "无权访问其他用户的数据");
        }
        return users.get(userID);
    }

    private JsonObject ownCompany(Req r) {
        JsonObject company = companies.get(r.p("companyID").isEmpty() ? r.p("companyId") : r.p("companyID"));
        if (company == null) {
            throw new Fail("E5000", "企业不存在");
        }
        if (!str(company, "companyId").equals(str(users.get(r.session.userID), "companyId"))) {
            throw new Fail("E1004", "无权访问其他企业的数据");
        }
        return company;
    }

    private JsonObject device(String userID, String deviceId) {
        for (JsonObject d : devices) {
            if (userID.equals(str(d, "userID")) && deviceId.equals(str(d, "deviceId"))) return d;
        }
        return null;
    }

    private static String userId(JsonObject user) {
        return str(user.getAsJsonObject("profile"), "userID");
    }

    private static JsonObject userJson(JsonObject user) {
        return user.getAsJsonObject("profile").deepCopy();
    }

    private JsonObject companyJson(JsonObject company, Req r) {
        JsonObject result = new JsonObject();
        for (String k : new String[]{"companyId", "companyName", "isPrivateDevelopment", "edition", "domainName"}) {
            result.add(k, company.get(k));
        }
        result.addProperty("managerServer", "http://" + header(r, "Host"));
        return result;
    }

    // ------------------------------------------------------------------ HTTP

    private void dispatch(HttpExchange exchange) throws IOException {
        active.incrementAndGet();
        requests.incrementAndGet();
        try {
            // As nginx does, repeated slashes count as one ("http://host:port/" + "/client/...").
            String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            Route route = null;
            Matcher m = null;
            for (Route candidate : routes) {
                m = candidate.pattern.matcher(path);
                if (candidate.method.equals(exchange.getRequestMethod()) && m.matches()) {
                    route = candidate;
                    break;
                }
            }
            if (route == null) {
                send(exchange, 404, "text/plain", ("no route for " + exchange.getRequestMethod() + " " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req r = read(exchange);
            for (int i = 0; i < route.names.size(); i++) {
                r.path.put(route.names.get(i), URLDecoder.decode(m.group(i + 1), "UTF-8"));
            }
            JsonObject envelope = new JsonObject();
            Object data;
            synchronized (this) {
                try {
                    if (route.auth) r.session = authenticate(r);
                    data = route.handler.handle(r);
                    envelope.addProperty("errCode", "0");
                    envelope.addProperty("message", "success");
                    if (data instanceof String) envelope.addProperty("data", (String) data);
                    else if (data instanceof JsonElement) envelope.add("data", (JsonElement) data);
                } catch (Fail f) {
                    data = null;
                    envelope.addProperty("errCode", f.code);
                    envelope.addProperty("message", f.getMessage());
                }
            }
            if (data instanceof Raw) {
                send(exchange, 200, ((Raw) data).type, ((Raw) data).body);
            } else {
                send(exchange, 200, "application/json; charset=UTF-8", encrypt(envelope.toString()).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            active.decrementAndGet();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query parameters, then the body: form fields, a JSON object, or multipart parts. */
    private static Req read(HttpExchange exchange) throws IOException {
        Req r = new Req();
        r.exchange = exchange;
        form(exchange.getRequestURI().getRawQuery(), r.params);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), r.params);
        } else if (type.startsWith("application/json")) {
            JsonElement json = parse(new String(body, StandardCharsets.UTF_8));
            if (json != null && json.isJsonObject()) r.json = json.getAsJsonObject();
        } else if (type.startsWith("multipart/")) {
            // Byte-preserving text, so that file parts come back unchanged.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : text.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split < 0 || !name.find() || name.start() > split) continue;
                String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, split).contains("filename=")) {
                    r.files.put(name.group(1), bytes);
                    // A file part's parameter is the file's name.
                    r.params.put(name.group(1), part.substring(0, split).replaceAll("(?s).*filename=\"?([^\";\r\n]*).*", "$1"));
                } else {
                    r.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
        return r;
    }

    private static void form(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String header(Req r, String name) {
        String value = r.exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    // ------------------------------------------------------------------ encryption

    /** The key and iv of the app's EncTool, which decrypts these replies; null when absent. */
    private static String[] encToolKey() {
        try {
            Class<?> clazz = Class.forName(ENC_TOOL);
            String[] values = new String[2];
            String[] names = {"key", "iv"};
            for (int i = 0; i < 2; i++) {
                java.lang.reflect.Field field = clazz.getDeclaredField(names[i]);
                field.setAccessible(true);
                values[i] = (String) field.get(null);
            }
            return values;
        } catch (ReflectiveOperationException | LinkageError e) {
            return new String[2];
        }
    }

    /** AES-128-CBC, PKCS5 padding, the key zero-padded to whole blocks, then Base64. */
    private String encrypt(String text) throws Exception {
        if (key == null || iv == null) return text;
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        keyBytes = Arrays.copyOf(keyBytes, (keyBytes.length + 15) / 16 * 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    // ------------------------------------------------------------------ JSON helpers

    private static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonElement parse(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject parseObject(String text) {
        JsonElement e = parse(text);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonElement copy(JsonElement e) {
        return e.deepCopy();
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
