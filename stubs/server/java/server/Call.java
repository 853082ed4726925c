// Stands in for the HTTP side of the app's backend and fixed hosts: one request as the replacement
// server sees it (method, path, query, headers, JSON body) and the replies it sends.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class Call {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Where the reply goes: the JDK HTTP server's exchange or ReplacementServer's TLS listener. */
    interface Reply {
        void send(int status, List<String[]> headers, byte[] body) throws IOException;
    }

    private final Map<String, List<String>> headers; // names compared without case
    private final Reply reply;
    private final List<String[]> replyHeaders = new ArrayList<>();
    final String method;
    final String host;
    /** Path segments after the version segment and virtual folder are stripped; inner empty segments stay. */
    final List<String> path;
    /** Query parameters; a bare token without '=' and the "ts" stamp are left out. */
    final Map<String, String> query = new HashMap<>();
    /** The JSON body, or null for an empty, form or "n=v" body. */
    final JsonElement body;
    /** The backend session (SID) the call was made in, once the caller is known. */
    String session;

    Call(String method, String rawPath, String rawQuery, Map<String, List<String>> headers, byte[] body, String virtualFolder,
         Reply reply) {
        this.method = method;
        this.headers = headers;
        this.reply = reply;
        String h = header("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();

        String raw = rawPath;
        while (raw.startsWith("/")) raw = raw.substring(1);
        while (raw.endsWith("/")) raw = raw.substring(0, raw.length() - 1);
        List<String> segments = new ArrayList<>(Arrays.asList(raw.split("/", -1)));
        for (int i = 0; i < segments.size(); i++) {
            segments.set(i, URLDecoder.decode(segments.get(i), StandardCharsets.UTF_8));
        }
        if (segments.size() > 1 && segments.get(0).matches("\\d+")) segments.remove(0);
        if (virtualFolder != null && !virtualFolder.isEmpty() && segments.size() > 1 && segments.get(0).equals(virtualFolder)) {
            segments.remove(0);
            if (segments.size() > 1 && segments.get(0).matches("\\d+")) segments.remove(0);
        }
        path = segments;

        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                if (!key.equals("ts")) query.put(key, URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String text = new String(body, StandardCharsets.UTF_8).trim();
        JsonElement parsed = null;
        if (text.startsWith("{") || text.startsWith("[")) {
            try {
                parsed = JsonParser.parseString(text);
            } catch (RuntimeException e) {
                parsed = null;
            }
        }
        this.body = parsed;
    }

    boolean is(String... segments) {
        return path.equals(Arrays.asList(segments));
    }

    String header(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    JsonObject bodyObject() {
        return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    /** Value of the cookie named, or null. */
    String cookie(String name) {
        List<String> cookies = headers.get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    Long longQuery(String name) {
        try {
            return Long.valueOf(query.get(name));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The operator provider's app reads the backend's times as UTC wall-clock and sends its local
     * wall-clock as UTC (TimeUtils.getAppTimeZone, toLocalTime); for it, times go out and come in
     * shifted by the zone offset.
     */
    private boolean wallClock() {
        return "PELEPHONE".equals(header("X-PROVIDER"));
    }

    long timeOut(long t) {
        return wallClock() ? t + TimeZone.getDefault().getOffset(t) : t;
    }

    long timeIn(long t) {
        return wallClock() ? t - TimeZone.getDefault().getOffset(t) : t;
    }

    void setCookie(String name, String value) {
        replyHeaders.add(new String[] {"Set-Cookie", name + "=" + value});
    }

    /** Success envelope {status:1, data}. */
    void ok(JsonElement data) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", 1);
        envelope.add("data", data);
        json(200, envelope);
    }

    /** Error envelope {status:0, error:{id, message, details, value}}. */
    void error(int id, String message, String value) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("id", id);
        error.addProperty("message", message);
        error.addProperty("details", "");
        error.addProperty("value", value);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", 0);
        envelope.add("error", error);
        json(200, envelope);
    }

    void error(int id, String message) throws IOException {
        error(id, message, null);
    }

    void json(int status, JsonElement json) throws IOException {
        send(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    void html(int status, String html) throws IOException {
        send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        replyHeaders.add(new String[] {"Content-Type", contentType});
        reply.send(status, replyHeaders, bytes);
    }
}
