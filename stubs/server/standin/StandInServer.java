// Stand-in for the servers this SDK talks to and that can't be had here: Parrot (devices, user
// tokens, migrations, products, purchase records), Mine (usage logs) and AdCross (ads). A small HTTP
// server on this machine, on the port of the SDK's endpoint.properties; its answers are computed
// from what it is sent, and it keeps what it was sent for a test to read.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class StandInServer {
    private static final Gson GSON = new Gson();
    private static StandInServer sRunning;

    private final HttpServer mServer;
    private final String mRoot;

    // Parrot: device id to its token, user token to its user, each user's current token.
    private final Map<String, String> mDevices = new HashMap<>();
    private final Map<String, String> mTokenUsers = new HashMap<>();
    private final Map<String, String> mUserTokens = new HashMap<>();
    private final Set<String> mReplacedTokens = new HashSet<>();
    private final Map<String, String> mMigrationKeys = new HashMap<>();
    private final Map<String, String> mUserMigrations = new HashMap<>();
    private final Map<String, String> mLinks = new HashMap<>();
    private final List<Map<String, Object>> mDeviceUpdates = new ArrayList<>();
    private final List<Map<String, Object>> mPurchases = new ArrayList<>();
    // Mine: logs received, by mine id and table.
    private final Map<String, List<Map<String, Object>>> mLogs = new HashMap<>();

    private StandInServer(String root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(URI.create(root).getPort()), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 500, error("server.error"));
            }
        });
        mServer.start();
    }

    /**
     * The running server, started at the root URL of endpoint.properties if none runs.
     */
    public static synchronized StandInServer start() throws IOException {
        if (sRunning == null) {
            Properties settings = new Properties();
            try (InputStream in = StandInServer.class.getResourceAsStream("/jp/co/cyberagent/base/api/endpoint.properties")) {
                settings.load(in);
            }
            sRunning = new StandInServer(settings.getProperty("root"));
        }
        return sRunning;
    }

    /**
     * Stops the server; what it kept is gone.
     */
    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.mServer.stop(0);
            sRunning = null;
        }
    }

    public synchronized List<Map<String, Object>> logs(String mineId, String table) {
        List<Map<String, Object>> logs = mLogs.get(mineId + "/" + table);
        return logs == null ? Collections.<Map<String, Object>>emptyList() : new ArrayList<>(logs);
    }

    public synchronized List<Map<String, Object>> deviceUpdates() {
        return new ArrayList<>(mDeviceUpdates);
    }

    public synchronized List<Map<String, Object>> purchases() {
        return new ArrayList<>(mPurchases);
    }

    private static Map<String, Object> error(String code) {
        return Collections.<String, Object>singletonMap("code", code);
    }

    private static final class Reply extends RuntimeException {
        final int status;
        final String code;

        Reply(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        List<String> path = Arrays.asList(exchange.getRequestURI().getPath().substring(1).split("/", -1));
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Object answer;
        try {
            synchronized (this) {
                switch (path.get(0)) {
                    case "parrot":
                        answer = parrot(exchange, String.join("/", path.subList(2, path.size())), body);
                        break;
                    case "mine":
                        answer = mine(path, body);
                        break;
                    case "adcross":
                        answer = adCross(path.get(1), query);
                        break;
                    default:
                        throw new Reply(404, "api.not.found");
                }
            }
        } catch (Reply e) {
            reply(exchange, e.status, error(e.code));
            return;
        }
        reply(exchange, 200, answer);
    }

    // Parrot

    @SuppressWarnings("unchecked")
    private Object parrot(HttpExchange exchange, String call, String body) {
        Map<String, Object> request = body.isEmpty() ? new HashMap<>() : GSON.fromJson(body, Map.class);
        if (call.equals("devices")) {
            String id = UUID.randomUUID().toString();
            String token = UUID.randomUUID().toString();
            mDevices.put(id, token);
            return map("id", id, "token", token);
        }
        String deviceId = exchange.getRequestHeaders().getFirst("X-Parrot-Device-Id");
        String deviceToken = deviceId == null ? null : mDevices.get(deviceId);
        if (deviceToken == null || !deviceToken.equals(exchange.getRequestHeaders().getFirst("X-Parrot-Device-Token"))) {
            throw new Reply(401, "api.device.invalid");
        }
        String headerToken = exchange.getRequestHeaders().getFirst("X-Parrot-User-Token");
        switch (call) {
            case "devices/update":
                userOf(string(request, "user", "token"));
                request.put("device_id", deviceId);
                mDeviceUpdates.add(request);
                return map();
            case "users":
                return user(issueToken(UUID.randomUUID().toString()));
            case "users/check":
                return user(string(request, "user", "token"));
            case "users/reset":
                return user(issueToken(userOf(string(request, "user", "token"))));
            case "migrations": {
                String key = UUID.randomUUID().toString().substring(0, 8);
                mMigrationKeys.put(key, userOf(headerToken));
                return map("key", key);
            }
            case "migrations/apply":
                userOf(headerToken);
                return user(issueToken(taken(mMigrationKeys.remove(string(request, "key")))));
            case "user_migrations": {
                String token = UUID.randomUUID().toString();
                String uid = userOf(headerToken);
                mUserMigrations.put(token, uid);
                return map("uid", uid, "token", token);
            }
            case "user_migrations/apply": {
                String uid = mUserMigrations.get(string(request, "migration", "token"));
                if (uid == null || !uid.equals(string(request, "user", "uid"))) {
                    throw new Reply(404, "api.migration.not.found");
                }
                mUserMigrations.remove(string(request, "migration", "token"));
                return user(issueToken(uid));
            }
            case "links/ameba/apply":
                return user(issueToken(taken(mLinks.get("ameba/" + string(request, "migration", "ameba")))));
            case "links/google/apply":
                return user(issueToken(taken(mLinks.get("google/" + string(request, "migration", "google")))));
            case "links/google_play/apply":
                return user(issueToken(taken(mLinks.get("google_play/" + string(request, "migration", "googlePlay", "authCode")))));
            case "links/google_play/check":
                linkable("google_play/" + string(request, "id"), userOf(headerToken));
                return map();
            case "links/google_play/remove": {
                String link = "google_play/" + string(request, "id");
                if (!userOf(headerToken).equals(mLinks.get(link))) {
                    throw new Reply(404, "api.migration.not.found");
                }
                if (!Boolean.TRUE.equals(request.get("only_check"))) {
                    mLinks.remove(link);
                }
                return map();
            }
            case "products":
                return Arrays.asList(map("product_id", "coin_100", "name", "100 coins", "price", "120"),
                        map("product_id", "coin_500", "name", "500 coins", "price", "480"));
            case "purchases":
                userOf(headerToken);
                mPurchases.add(request);
                return map();
            default:
                if (call.startsWith("links/")) {
                    String link = call.substring("links/".length()) + "/" + string(request, "id");
                    String uid = userOf(headerToken);
                    linkable(link, uid);
                    if (!Boolean.TRUE.equals(request.get("only_check"))) {
                        mLinks.put(link, uid);
                    }
                    return map();
                }
                throw new Reply(404, "api.not.found");
        }
    }

    /**
     * A new current token for uid; its former token is replaced.
     */
    private String issueToken(String uid) {
        String token = UUID.randomUUID().toString();
        String former = mUserTokens.put(uid, token);
        if (former != null) {
            mTokenUsers.remove(former);
            mReplacedTokens.add(former);
        }
        mTokenUsers.put(token, uid);
        return token;
    }

    /**
     * The user of a current token; a replaced token answers 408 api.expired.
     */
    private String userOf(String token) {
        if (mReplacedTokens.contains(token)) {
            throw new Reply(408, "api.expired");
        }
        String uid = mTokenUsers.get(token);
        if (uid == null) {
            throw new Reply(401, "api.token.invalid");
        }
        return uid;
    }

    private Map<String, Object> user(String token) {
        return map("user", map("token", token, "uid", userOf(token)));
    }

    private static String taken(String uid) {
        if (uid == null) {
            throw new Reply(404, "api.migration.not.found");
        }
        return uid;
    }

    private void linkable(String link, String uid) {
        String linked = mLinks.get(link);
        if (linked != null && !linked.equals(uid)) {
            throw new Reply(409, "api.migration.conflict");
        }
    }

    // Mine

    @SuppressWarnings("unchecked")
    private Object mine(List<String> path, String body) {
        if (path.size() != 3 || path.get(1).isEmpty()) {
            throw new Reply(400, "mine.id.invalid");
        }
        List<Map<String, Object>> logs = GSON.fromJson(body, List.class);
        mLogs.computeIfAbsent(path.get(1) + "/" + path.get(2), k -> new ArrayList<>()).addAll(logs);
        return map();
    }

    // AdCross

    private Object adCross(String call, Map<String, String> query) {
        if (call.equals("ad")) {
            return ad(query.get("pid"));
        }
        List<Object> ads = new ArrayList<>();
        for (String pid : query.getOrDefault("pids", "").split(",", -1)) {
            ads.add(ad(pid));
        }
        return map("results", ads);
    }

    private Map<String, Object> ad(String pid) {
        if (pid == null || !pid.matches("\\d+")) {
            throw new Reply(400, "adcross.pid.invalid");
        }
        Map<String, Object> creative = map("cid", Integer.parseInt(pid) * 10 + 1, "title", "Ad " + pid,
                "click_url", mRoot + "adcross/click/" + pid, "img_url", mRoot + "adcross/img/" + pid + ".png",
                "option", map("target_view", Integer.parseInt(pid) % 2 == 0 ? "webview" : "browser"));
        return map("status", 1, "type", "banner", "pid", Integer.parseInt(pid), "width", 320, "height", 50,
                "target", "_blank", "overlay", false, "interval", 30, "creatives", Collections.singletonList(creative));
    }

    // JSON and HTTP

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * The string at a path of nested JSON objects; a request without it is a bad request.
     */
    @SuppressWarnings("unchecked")
    private static String string(Map<String, Object> request, String... keys) {
        Object value = request;
        for (String key : keys) {
            value = value instanceof Map ? ((Map<String, Object>) value).get(key) : null;
        }
        if (!(value instanceof String)) {
            throw new Reply(400, "api.bad.request");
        }
        return (String) value;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] data = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
