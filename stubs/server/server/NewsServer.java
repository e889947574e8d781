/*
 * Test support: a stand-in for the app's own news server (the "flap" API behind the `server_baseurl`
 * preference, the ad server behind `adserver_baseurl`, the static files and the usage/crash uploads).
 * A plain JDK HTTP server on loopback that keeps all state in memory (seeded from seed.json) and answers
 * every call from that state. This file holds the HTTP plumbing, the routing and the shared helpers;
 * Accounts.java holds users and their state, Content.java sections, items, social and magazines.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class NewsServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private HttpServer http;
    final Accounts accounts = new Accounts(this);
    final Content content = new Content(this);
    final Tracker tracker = new Tracker(this);
    /** Static files (v1/static/NAME) by name, from seed.json. */
    final Map<String, JsonElement> staticFiles = new LinkedHashMap<>();
    /** Web pages (pages/NAME) by name, from seed.json: the help, rating, download and legal pages the config links to. */
    final Map<String, String> pages = new LinkedHashMap<>();
    /** The usage events the app uploaded (to {server}/usage, the config's UsageV2Host), oldest first. */
    final List<JsonElement> usageEvents = new ArrayList<>();
    private int counter = 1000;

    public NewsServer() {
        try (InputStream in = NewsServer.class.getResourceAsStream("seed.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("static").entrySet()) staticFiles.put(e.getKey(), e.getValue());
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("pages").entrySet()) pages.put(e.getKey(), e.getValue().getAsString());
            accounts.seed(seed.getAsJsonArray("users"));
            content.seed(seed.getAsJsonArray("sections"));
            accounts.seedFavorites(seed.getAsJsonArray("users"));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("seed.json missing or unreadable", e);
        }
    }

    /** Starts on 127.0.0.1 (port 0 = a free port); returns this. */
    public NewsServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public static void main(String[] args) throws IOException {
        NewsServer server = new NewsServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("server listening on " + server.baseUrl());
    }

    synchronized String nextId(String prefix) {
        return prefix + (++counter);
    }

    // ------------------------------------------------------------------ requests

    /** One request: method, path segments, the user id from the path, and query + form parameters. */
    static final class Req {
        String method, path, uid;
        String[] seg;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        byte[] body = new byte[0];
        HttpExchange ex;

        String p(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String p(String name, String def) {
            String v = p(name);
            return v == null || v.isEmpty() ? def : v;
        }

        List<String> all(String name) {
            List<String> v = params.get(name);
            if (v == null) v = params.get(name + "[]");
            return v == null ? Collections.<String>emptyList() : v;
        }

        int i(String name, int def) {
            try {
                return Integer.parseInt(p(name));
            } catch (RuntimeException e) {
                return def;
            }
        }
    }

    /** A raw answer (anything that is not a single JSON object). */
    static final class Raw {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    /** Several JSON objects one after another (the feed and search streams). */
    static Raw stream(List<? extends JsonElement> parts) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : parts) sb.append(GSON.toJson(e)).append('\n');
        Raw r = new Raw();
        r.body = sb.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static void parseQuery(String q, Map<String, List<String>> into) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        Object answer;
        Req r = new Req();
        r.ex = ex;
        try {
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            parseQuery(ex.getRequestURI().getRawQuery(), r.params);
            String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(enc)) in = new GZIPInputStream(in);
            else if ("deflate".equalsIgnoreCase(enc)) in = new InflaterInputStream(in);
            r.body = readAll(in);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(r.body, StandardCharsets.UTF_8), r.params);
            }
            List<String> seg = new ArrayList<>();
            for (String s : r.path.split("/")) if (!s.isEmpty()) seg.add(decode(s));
            r.seg = seg.toArray(new String[0]);
            r.uid = r.seg.length == 4 && r.seg[0].equals("v1") && !r.seg[1].equals("static") ? r.seg[3] : r.p("userid");
            answer = route(r);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = error(500, "server error: " + e);
        }
        Raw out;
        if (answer instanceof Raw) {
            out = (Raw) answer;
        } else {
            out = new Raw();
            out.body = GSON.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", out.type);
        ex.getResponseHeaders().set("X-Flipboard-Server", "stand-in");
        for (Map.Entry<String, String> h : out.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        boolean noBody = out.code == 304 || out.code == 302 || "HEAD".equals(r.method);
        ex.sendResponseHeaders(out.code, noBody ? -1 : out.body.length);
        if (!noBody) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out.body);
            }
        }
        ex.close();
    }

    /** Dispatch by path: /v1/GROUP/CALL/UID, /v1/static/NAME, the ad server calls, uploads. */
    private Object route(Req r) {
        String[] s = r.seg;
        if (s.length >= 3 && s[0].equals("v1") && s[1].equals("static")) return staticFile(r, s[2]);
        if (s.length >= 3 && s[0].equals("v1")) {
            String call = s[1] + "/" + s[2];
            synchronized (this) {
                Object a = accounts.handle(call, r);
                if (a == null) a = content.handle(call, r);
                return a != null ? a : ok();
            }
        }
        if (s.length == 1 && (s[0].equals("query") || s[0].equals("metric") || s[0].equals("impression") || s[0].equals("click"))) {
            JsonObject o = ok();
            o.add("ads", new JsonArray());
            return o; // the ad server serves no ads
        }
        if (s.length == 2 && s[0].equals("img")) {
            synchronized (this) {
                return accounts.imageFile(s[1]);
            }
        }
        if (s.length >= 3 && s[0].equals("rest") && s[1].equals("api") && s[2].equals("2")) {
            synchronized (this) {
                return tracker.handle(java.util.Arrays.copyOfRange(s, 3, s.length), r);
            }
        }
        if (s.length == 2 && s[0].equals("pages") && pages.containsKey(s[1])) {
            Raw page = new Raw();
            page.type = "text/html; charset=utf-8";
            page.body = pages.get(s[1]).getBytes(StandardCharsets.UTF_8);
            return page;
        }
        if (s.length == 1 && s[0].equals("usage") && "POST".equals(r.method)) {
            synchronized (this) {
                for (JsonElement e : JsonParser.parseString(r.p("data", "[]")).getAsJsonArray()) usageEvents.add(e);
            }
            return ok();
        }
        if ("POST".equals(r.method)) return ok(); // crash uploads: accepted and dropped
        return notFound("no such call: " + r.path);
    }

    private static Raw notFound(String message) {
        Raw out = new Raw();
        out.code = 404;
        out.body = GSON.toJson(error(404, message)).getBytes(StandardCharsets.UTF_8);
        return out;
    }

    private Object staticFile(Req r, String name) {
        JsonElement file;
        synchronized (this) {
            file = name.equals("contentGuide.json") ? content.contentGuideFile(r.p("locale_cg")) : staticFiles.get(name);
        }
        if (file == null) return notFound("no static file " + name);
        Raw out = new Raw();
        // "{server}/" in a file stands for this server's address (the config's links to its pages and upload calls)
        out.body = GSON.toJson(file).replace("{server}/", baseUrl()).getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(out.body)) + "\"";
        out.headers.put("ETag", etag);
        if (etag.equals(r.ex.getRequestHeaders().getFirst("If-None-Match"))) out.code = 304;
        return out;
    }

    // ------------------------------------------------------------------ JSON helpers

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    static JsonObject ok(String key, JsonElement value) {
        JsonObject o = ok();
        o.add(key, value);
        return o;
    }

    static JsonObject ok(String key, String value) {
        JsonObject o = ok();
        o.addProperty(key, value);
        return o;
    }

    static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("errorcode", code);
        o.addProperty("code", code);
        o.addProperty("errormessage", message);
        o.addProperty("displaymessage", message);
        return o;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonArray array(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
