/*
 * Stand-in for the activation panel (the licence and sign-in server, not reachable here): an HTTPS
 * server on 127.0.0.1, on a free port, with the self-signed loopback key of stubs/activation-panel.p12.
 * It refuses every activation. Only what lets the app reach that refusal is answered:
 *   POST /a/activation/identity  {"ok":true, deviceId, token, identityKey}, one identity per MAC
 *   POST /a/activation/register  {"ok":true} for an identity it issued, else "unauthorized"
 *   POST /a/activation/password  "invalid_credentials"; "rate_limited" from a device's fourth try
 *                                within a minute
 *   anything else (assigned, session checks, refresh, command polls, owner-relink.php)
 *                                "unauthorized"
 * A refusal is {"ok":false,"error":<code>} with HTTP 403 (429 for rate_limited). The app reaches it
 * through the "panel" setting (system property debug.kaser.panel = origin()).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ActivationPanel implements AutoCloseable {
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    /** Issued identities by MAC, and each device's recent password tries (ms). */
    private final Map<String, JSONObject> identities = new HashMap<>();
    private final Map<String, Deque<Long>> tries = new HashMap<>();

    public ActivationPanel(File keystore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) { store.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "ActivationPanel");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** For example https://127.0.0.1:40123, with no trailing slash. */
    public String origin() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            JSONObject body, answer;
            try {
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException malformed) {
                body = new JSONObject();
            }
            answer = answer(exchange.getRequestURI().getPath(), body);
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            int status = answer.optBoolean("ok") ? 200 : "rate_limited".equals(answer.optString("error")) ? 429 : 403;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
        } catch (JSONException impossible) {
            throw new IOException(impossible);
        }
    }

    /** The answer to one request (a test may answer a path differently in a subclass). */
    protected JSONObject answer(String path, JSONObject body) throws JSONException {
        switch (path) {
            case "/a/activation/identity": return identity(body.optString("mac"));
            case "/a/activation/register": return issued(body) ? new JSONObject().put("ok", true) : refusal("unauthorized");
            case "/a/activation/password": return refusal(limited(body.optString("deviceId")) ? "rate_limited" : "invalid_credentials");
            default: return refusal("unauthorized");
        }
    }

    private synchronized JSONObject identity(String mac) throws JSONException {
        if (!mac.matches("[0-9A-F]{2}(:[0-9A-F]{2}){5}")) return refusal("unauthorized");
        JSONObject identity = identities.get(mac);
        if (identity == null) {
            identity = new JSONObject().put("deviceId", hex()).put("token", hex()).put("identityKey", hex());
            identities.put(mac, identity);
        }
        return new JSONObject(identity.toString()).put("ok", true);
    }

    private synchronized boolean issued(JSONObject body) {
        JSONObject identity = identities.get(body.optString("mac"));
        return identity != null && identity.optString("deviceId").equals(body.optString("deviceId"))
                && identity.optString("token").equals(body.optString("token"));
    }

    private synchronized boolean limited(String device) {
        long now = System.currentTimeMillis();
        Deque<Long> recent = tries.computeIfAbsent(device, ignored -> new ArrayDeque<>());
        while (!recent.isEmpty() && now - recent.peekFirst() > 60_000L) recent.removeFirst();
        recent.addLast(now);
        return recent.size() > 3;
    }

    private String hex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte value : bytes) hex.append(String.format("%02x", value & 0xff));
        return hex.toString();
    }

    private static JSONObject refusal(String code) throws JSONException {
        return new JSONObject().put("ok", false).put("error", code);
    }
}
