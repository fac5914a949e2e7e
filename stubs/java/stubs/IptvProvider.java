/*
 * Replacement for the IPTV provider (an Xtream-style content server, not reachable here): a small
 * HTTP server on 127.0.0.1, on a free port, serving a data folder.
 *   GET /live/<user>/<password>/<file>  the stream file <data>/live/<file>, for an account listed
 *                                      in <data>/accounts.json as {"<user>": {"password": ...}};
 *                                      401 for other credentials
 *   GET /logos/<file>                  the image <data>/logos/<file>
 * Anything else, or a missing file, is 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class IptvProvider implements AutoCloseable {
    private final File data;
    private final HttpServer server;

    public IptvProvider(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "IptvProvider");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** For example http://127.0.0.1:40123, with no trailing slash. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            File file = null;
            if (parts.length == 5 && parts[1].equals("live")) {
                if (!account(parts[2], parts[3])) {
                    answer(exchange, 401, "text/plain", "unknown account".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                file = new File(data, "live/" + parts[4]);
            } else if (parts.length == 3 && parts[1].equals("logos")) {
                file = new File(data, "logos/" + parts[2]);
            }
            if (file == null || !file.isFile() || !exchange.getRequestMethod().equals("GET")) {
                answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer(exchange, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
        }
    }

    private boolean account(String user, String password) throws IOException {
        File accounts = new File(data, "accounts.json");
        if (!accounts.isFile()) return false;
        try {
            JSONObject account = new JSONObject(new String(Files.readAllBytes(accounts.toPath()),
                    StandardCharsets.UTF_8)).optJSONObject(user);
            return account != null && password.equals(account.optString("password", null));
        } catch (JSONException e) {
            throw new IOException("accounts.json: " + e.getMessage(), e);
        }
    }

    private static String type(String name) {
        if (name.endsWith(".ts")) return "video/mp2t";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
