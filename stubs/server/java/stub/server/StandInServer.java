/*
 * Stand-in for the tracking server (the real one commands the trackers and is not rebuilt here).
 * A small HTTP server on 127.0.0.1 that answers the app's calls (../notes: server-api) from its own
 * state: accounts, groups, devices with their last state, and the trackers' reports, read at start
 * from a JSON file (stubs/server/trackers.json) and kept in memory while it runs.
 * Run: java stub.server.StandInServer [port] [data file]; the app's "server" preference is url().
 */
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
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInServer {

    /** One server call; returns the JSON reply. */
    public interface Call {
        JsonObject answer(Request request) throws Exception;
    }

    /** A call's parameters (query and form body together) and, for calls that need it, the caller's account. */
    public static class Request {
        public final String name;
        public final Map<String, String> params;
        public JsonObject account;

        Request(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        public String get(String key) {
            return params.get(key);
        }

        public String get(String key, String def) {
            String v = params.get(key);
            return v == null ? def : v;
        }

        public int getInt(String key, int def) {
            try {
                return Integer.parseInt(params.get(key).trim());
            } catch (Exception e) {
                return def;
            }
        }
    }

    private final Map<String, Call> calls = new HashMap<>();
    private final Map<String, Boolean> needsAuth = new HashMap<>();
    /** The whole state: accounts, groups, devices, reports (see trackers.json). */
    public final JsonObject state;
    private HttpServer http;
    /** Every call received, in order, as "name?params" (for the tests). */
    public final java.util.List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();

    public StandInServer(Path data) throws IOException {
        try (Reader r = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            state = JsonParser.parseReader(r).getAsJsonObject();
        }
        UserCalls.register(this);
        CommandCalls.register(this);
        ListCalls.register(this);
        SharingCalls.register(this);
        MonitoringCalls.register(this);
        DeviceEditCalls.register(this);
        HistoryCalls.register(this);
        StateCalls.register(this);
        TrackCalls.register(this);
    }

    /** Adds a call by its path after /v1/ (e.g. "user/register"); with auth, api_key and pwd must match an account. */
    public void on(String name, boolean auth, Call call) {
        calls.put(name, call);
        needsAuth.put(name, auth);
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    /** The app's "server" preference for this instance. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1/";
    }

    public JsonArray list(String name) {
        if (!state.has(name)) {
            state.add(name, new JsonArray());
        }
        return state.getAsJsonArray(name);
    }

    public JsonObject account(String login) {
        for (JsonElement e : list("accounts")) {
            if (e.getAsJsonObject().get("login").getAsString().equalsIgnoreCase(login)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The next free number for the given counter (ids of devices, groups, links...). */
    public synchronized int nextId(String counter) {
        JsonObject ids = state.has("next_ids") ? state.getAsJsonObject("next_ids") : new JsonObject();
        state.add("next_ids", ids);
        int id = ids.has(counter) ? ids.get(counter).getAsInt() : 1000;
        ids.addProperty(counter, id + 1);
        return id;
    }

    public static JsonObject code(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        int v = path.indexOf("/v1");
        String name = v < 0 ? path : path.substring(path.indexOf('/', v + 1) + 1);
        Map<String, String> params = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        try (InputStream in = ex.getRequestBody()) {
            parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
        }
        log.add(name + "?" + params);
        JsonObject reply;
        Call call = calls.get(name);
        if (call == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        synchronized (this) {
            Request request = new Request(name, params);
            try {
                request.account = authorize(request);
                reply = needsAuth.get(name) && request.account == null ? code("2001") : call.answer(request);
            } catch (Exception e) {
                e.printStackTrace();
                reply = code("3001");
                reply.addProperty("message", String.valueOf(e));
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject authorize(Request request) {
        String key = request.get("api_key", "");
        for (JsonElement e : list("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.has("api_key") && a.get("api_key").getAsString().equals(key)
                    && a.get("password").getAsString().equals(request.get("pwd"))) {
                return a;
            }
        }
        return null;
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String val = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(val, StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/trackers.json");
        StandInServer server = new StandInServer(data);
        server.start(port);
        System.out.println("stand-in server at " + server.url());
    }
}
