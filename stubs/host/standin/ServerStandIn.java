package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's server (www.vendor.example), which can't be had here: accounts, their
 * devices and nicknames, tokens and synced data, all kept in memory. It listens on 443 of this
 * machine; the JVM's hosts file points the vendor's name here and its trust store holds the
 * certificate in the keystore that the system property standin.keystore names.
 */
public final class ServerStandIn implements AutoCloseable {

    private final HttpsServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Long, String> owners = new HashMap<>();
    private final Map<Long, String> nicknames = new HashMap<>();
    /** Per endpoint and device uid, each dataset that a sync call brought. */
    private final Map<String, Map<Long, List<JSONObject>>> synced = new HashMap<>();
    /** Per path, a faulty body that a test has this server answer with status 200. */
    private final Map<String, String> faultyReplies = new HashMap<>();

    /** Starts with the given accounts, as account and password pairs. */
    public ServerStandIn(String... accountsAndPasswords) throws Exception {
        for (int i = 0; i + 1 < accountsAndPasswords.length; i += 2) {
            passwords.put(accountsAndPasswords[i], accountsAndPasswords[i + 1]);
        }
        char[] secret = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, secret);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, secret);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Binds only the loopback address, so only clients on this machine reach it, unlike the
        // vendor's server, which phones reach over the network.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Gives a device to an account under a nickname, as the account's web page would. */
    public synchronized void own(String account, long uid, String nickname) {
        owners.put(uid, account);
        nicknames.put(uid, nickname);
    }

    /** From now on answers the path with status 200 and this body, for a test of a faulty server. */
    public synchronized void replyWith(String path, String body) {
        faultyReplies.put(path, body);
    }

    public synchronized String ownerOf(long uid) {
        return owners.get(uid);
    }

    public synchronized List<JSONObject> synced(String endpoint, long uid) {
        return synced.getOrDefault(endpoint, new HashMap<>()).getOrDefault(uid, new ArrayList<>());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = new JSONObject(text.isEmpty() ? "{}" : text);
            String path = exchange.getRequestURI().getPath();
            String account = tokens.get(exchange.getRequestHeaders().getFirst("X-AUTH-TOKEN"));
            switch (path) {
                case "/api/consumer/login.php":
                    account = signIn(body);
                    if (account == null) {
                        status = 403;
                        break;
                    }
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, account);
                    exchange.getResponseHeaders().set("X-AUTH-TOKEN", token);
                    reply.put("deviceDatasets", datasets(new ArrayList<>(owners.keySet()), account));
                    break;
                case "/api/consumer/activate.php":
                    if (account == null) {
                        status = 403;
                    } else if (!body.has("id")) {
                        reply.put("status", 3);
                    } else {
                        long uid = body.getLong("id");
                        String owner = owners.get(uid);
                        if (owner == null) {
                            own(account, uid, body.optString("name"));
                        }
                        reply.put("status", owner == null ? 0 : owner.equals(account) ? 1 : 2);
                    }
                    break;
                case "/api/consumer/disposable_token.php":
                    if (signIn(body) == null) {
                        status = 403;
                    } else {
                        reply.put("token", UUID.randomUUID().toString());
                    }
                    break;
                case "/api/consumer/get_nickname.php":
                    List<Long> ids = new ArrayList<>();
                    JSONArray asked = body.optJSONArray("ids");
                    for (int i = 0; asked != null && i < asked.length(); i++) {
                        ids.add(asked.getLong(i));
                    }
                    reply.put("deviceDatasets", datasets(ids, null));
                    break;
                case "/api/external/sync_v2.php":
                case "/api/external/sync_v3.php":
                    String endpoint = path.substring(path.lastIndexOf('/') + 1, path.indexOf(".php"));
                    JSONArray sets = body.optJSONArray("deviceDatasets");
                    for (int i = 0; sets != null && i < sets.length(); i++) {
                        JSONObject set = sets.getJSONObject(i);
                        synced.computeIfAbsent(endpoint, e -> new HashMap<>())
                                .computeIfAbsent(set.getLong("deviceUid"), d -> new ArrayList<>()).add(set);
                    }
                    break;
                default:
                    status = 404;
            }
        } catch (JSONException e) {
            status = 400;
        }
        String faulty = faultyReplies.get(exchange.getRequestURI().getPath());
        if (faulty != null) {
            status = 200;
        }
        String body = faulty != null ? faulty : reply.toString();
        byte[] bytes = status == 200 ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The account whose username and password the body gives, or null. */
    private String signIn(JSONObject body) {
        String account = body.optString("username", null);
        String password = body.optString("password", null);
        return account != null && password != null && password.equals(passwords.get(account)) ? account : null;
    }

    /** The known devices among ids, of the given account only when one is named. */
    private JSONArray datasets(List<Long> ids, String account) throws JSONException {
        JSONArray sets = new JSONArray();
        for (Long uid : ids) {
            if (nicknames.containsKey(uid) && (account == null || account.equals(owners.get(uid)))) {
                sets.put(new JSONObject().put("deviceUid", uid).put("deviceNickname", nicknames.get(uid)));
            }
        }
        return sets;
    }
}
