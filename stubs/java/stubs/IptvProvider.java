/*
 * Replacement for the IPTV provider (an Xtream-style content server, not reachable here): a small
 * HTTP server on 127.0.0.1, on a free port, serving a data folder.
 *   GET /live/<user>/<password>/<file>  the stream file <data>/live/<file>, for an account listed
 *                                      in <data>/accounts.json as {"<user>": {"password": ...}};
 *                                      401 for other credentials
 *   GET /logos/<file>                  the image <data>/logos/<file>
 *   GET /player_api.php?username=&password=&action=...  for such an account (else 401):
 *       get_live_streams[&category_id=]  the streams of <data>/streams.json (Xtream stream
 *                                      objects: stream_id, name, stream_icon, category_id,
 *                                      epg_channel_id), only the category's when one is given
 *                                      (404 for a category no stream is in)
 *       get_short_epg&stream_id=[&limit=]  {"epg_listings": [...]}: the programmes of
 *                                      <data>/epg.json ({"<stream id>": [{"title", "start",
 *                                      "stop"}]}, epoch seconds) not yet ended, by start, at most
 *                                      limit (default 4), titles in base64, times as text
 *   GET /xmltv.php?username=&password=  the same guide as XMLTV: a channel for each stream with an
 *                                      epg_channel_id, and its programmes
 * Anything else, or a missing file, is 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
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
            } else if (parts.length == 2 && (parts[1].equals("player_api.php") || parts[1].equals("xmltv.php"))) {
                api(exchange, parts[1]);
                return;
            }
            if (file == null || !file.isFile() || !exchange.getRequestMethod().equals("GET")) {
                answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer(exchange, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
        }
    }

    private void api(HttpExchange exchange, String script) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        if (!account(query.get("username"), query.get("password"))) {
            answer(exchange, 401, "text/plain", "unknown account".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            String body;
            if (script.equals("xmltv.php")) {
                answer(exchange, 200, "application/xml", xmltv().getBytes(StandardCharsets.UTF_8));
                return;
            } else if ("get_live_streams".equals(query.get("action"))) {
                JSONArray streams = new JSONArray();
                String category = query.get("category_id");
                for (JSONObject stream : streams()) {
                    if (category == null || category.equals(stream.optString("category_id"))) streams.put(stream);
                }
                if (category != null && streams.length() == 0) {
                    answer(exchange, 404, "text/plain", "unknown category".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                body = streams.toString();
            } else if ("get_short_epg".equals(query.get("action"))) {
                JSONArray listings = new JSONArray();
                String limit = query.get("limit");
                for (JSONObject programme : guide(query.get("stream_id"))) {
                    if (listings.length() == (limit == null ? 4 : Integer.parseInt(limit))) break;
                    // Each listing here has only the base64 title and the two timestamps as text,
                    // whereas the imitated server's short guide entries also carry more fields,
                    // such as a base64 description and formatted start and end times.
                    listings.put(new JSONObject()
                            .put("title", Base64.getEncoder().encodeToString(programme.getString("title").getBytes(StandardCharsets.UTF_8)))
                            .put("start_timestamp", String.valueOf(programme.getLong("start")))
                            .put("stop_timestamp", String.valueOf(programme.getLong("stop"))));
                }
                body = new JSONObject().put("epg_listings", listings).toString();
            } else {
                // A request with no action, or with an action this stub does not serve, gets 404
                // here, whereas the imitated server answers a plain player_api.php call for a
                // valid account with the account's and server's details as JSON.
                answer(exchange, 404, "text/plain", "unknown action".getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | NumberFormatException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private List<JSONObject> streams() throws IOException, JSONException {
        File file = new File(data, "streams.json");
        JSONArray array = new JSONArray(file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "[]");
        List<JSONObject> streams = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) streams.add(array.getJSONObject(i));
        return streams;
    }

    /** A stream's programmes that have not ended by now, by start time. */
    private List<JSONObject> guide(String streamId) throws IOException, JSONException {
        File file = new File(data, "epg.json");
        JSONArray array = file.isFile() && streamId != null ? new JSONObject(new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8)).optJSONArray(streamId) : null;
        List<JSONObject> programmes = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.getJSONObject(i).getLong("stop") > now) programmes.add(array.getJSONObject(i));
        }
        programmes.sort((a, b) -> Long.compare(a.optLong("start"), b.optLong("start")));
        return programmes;
    }

    private String xmltv() throws IOException, JSONException {
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss Z");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder channels = new StringBuilder(), programmes = new StringBuilder();
        for (JSONObject stream : streams()) {
            String channel = xml(stream.optString("epg_channel_id"));
            if (channel.isEmpty()) continue;
            channels.append("<channel id=\"").append(channel).append("\"><display-name>")
                    .append(xml(stream.optString("name"))).append("</display-name></channel>\n");
            for (JSONObject programme : guide(stream.optString("stream_id"))) {
                programmes.append("<programme start=\"").append(time.format(new Date(programme.getLong("start") * 1000)))
                        .append("\" stop=\"").append(time.format(new Date(programme.getLong("stop") * 1000)))
                        .append("\" channel=\"").append(channel).append("\"><title>")
                        .append(xml(programme.getString("title"))).append("</title></programme>\n");
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n" + channels + programmes + "</tv>\n";
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private boolean account(String user, String password) throws IOException {
        File accounts = new File(data, "accounts.json");
        if (!accounts.isFile() || user == null || password == null) return false;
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
