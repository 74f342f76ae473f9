/*
 * Stand-in for the app's API server (http://HOST/api/v1.5/app) and for the update server's version.json.
 * The real server relays commands to the lock boxes; this is NOT that server. It is a small HTTP server on
 * 127.0.0.1 for the tests and the start command, which answers from what it was sent and keeps in memory.
 * The boxes that exist (with the log entries they reported), the vendors and the app version come from JSON:
 * {"version": 2,
 *  "vendors": {"v1": {"logourl": "http://127.0.0.1/logo.png"}},
 *  "boxes": {"SN1": {"dev_type": "1", "vendor_id": "v1", "voltage": "5.8", "maxvolt": "6.0", "minvolt": "4.6",
 *                    "log": [{"type": "unlock", "info": "手动开锁", "time": "2024-05-01 08:00:00"}]}}}
 * A box without "voltage" has no status. Log times are "yyyy-MM-dd HH:mm:ss" in GMT+8.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class ApiServer {
    private static final String PREFIX = "/api/v1.5/app";
    private static final TimeZone GMT8 = TimeZone.getTimeZone("GMT+8");

    private static class User {
        String password, local = "", sound = "";
        final Map<String, String> links = new LinkedHashMap<>(); // sn -> nickname
        User(String password) { this.password = password; }
    }

    private static class Fail extends Exception {
        final int code;
        Fail(int code, String errmsg) { super(errmsg); this.code = code; }
    }

    private final JSONObject data;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();          // token -> username
    private final Map<String, List<JSONObject>> logs = new HashMap<>();  // sn -> log entries
    private final Map<String, JSONArray> keys = new HashMap<>();         // sn -> uploaded deskeys
    private final Map<String, String> commands = new HashMap<>();        // sn -> unlock command kept
    private int nextLogId = 1;
    private HttpServer server;

    public ApiServer(File boxesJson) throws IOException, JSONException {
        this(new String(Files.readAllBytes(boxesJson.toPath()), StandardCharsets.UTF_8));
    }

    public ApiServer(String boxesJson) throws JSONException {
        data = new JSONObject(boxesJson);
        JSONObject boxes = boxes();
        for (java.util.Iterator<String> it = boxes.keys(); it.hasNext(); ) {
            String sn = it.next();
            JSONArray reported = boxes.getJSONObject(sn).optJSONArray("log");
            for (int i = 0; reported != null && i < reported.length(); i++) {
                JSONObject e = reported.getJSONObject(i);
                addLog(sn, e.optString("type"), e.optString("info"), e.optString("time"));
            }
        }
    }

    /** Starts on 127.0.0.1 at port (0: any free port) and answers the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        JSONObject answer;
        try {
            try {
                boolean post = "POST".equals(ex.getRequestMethod());
                JSONObject in = post ? new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        : query(ex.getRequestURI().getRawQuery());
                answer = route((post ? "POST " : "GET ") + ex.getRequestURI().getPath(), in);
            } catch (Fail f) {
                answer = new JSONObject().put("errcode", f.code).put("errmsg", f.getMessage());
            } catch (JSONException e) {
                answer = new JSONObject().put("errcode", 400).put("errmsg", "bad request");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // non-ASCII as \\uXXXX, so the answer reads the same in any charset
        StringBuilder text = new StringBuilder();
        for (char c : answer.toString().toCharArray()) {
            text.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        byte[] out = text.toString().getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream body = ex.getResponseBody()) {
            body.write(out);
        }
    }

    private JSONObject route(String r, JSONObject in) throws Fail, JSONException {
        JSONObject out = new JSONObject().put("status", "ok");
        if (r.equals("GET /update/version.json")) return out.put("version", data.optInt("version", 0));
        if (!r.contains(" " + PREFIX + "/")) throw new Fail(404, "not found");
        r = r.replace(PREFIX + "/", "");
        String name = in.optString("username");
        if (r.equals("POST users/register")) {
            if (users.containsKey(name)) throw new Fail(400, "user already exists");
            users.put(name, new User(in.optString("password")));
            return out.put("message", "registered " + name);
        }
        if (r.equals("POST users/login")) {
            User u = users.get(name);
            if (u == null || !u.password.equals(in.optString("password"))) throw new Fail(400, "用户名或密码不正确");
            u.local = in.optString("local");
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, name);
            return out.put("token", token);
        }
        if (r.matches("GET vendor/[^/]+/info")) { // HttpUtils sends no token here
            JSONObject vendor = data.optJSONObject("vendors") == null ? null
                    : data.getJSONObject("vendors").optJSONObject(r.split("/")[1]);
            if (vendor == null) throw new Fail(404, "vendor not exist");
            return out.put("logourl", vendor.optString("logourl"));
        }
        String token = in.optString("access_token");
        User u = users.get(tokens.get(token));
        if (u == null) throw new Fail(403, "invalid access_token");
        String sn = in.optString("sn");
        switch (r) {
            case "GET users/logout":
                tokens.remove(token);
                return out;
            case "POST users/update":
                if (in.has("password")) {
                    u.password = in.getString("password");
                    u.local = in.optString("local");
                }
                if (in.has("sound")) u.sound = in.getString("sound");
                return out.put("message", "updated");
            case "POST users/linkdev":
            case "POST users/linkdev2":
            case "POST users/linkdev3":
                box(sn);
                return out.put("message", link(u, sn, in.has("nickname") ? nickname(in) : sn));
            case "POST users/linkupdate":
                linked(u, sn);
                return out.put("message", link(u, sn, nickname(in)));
            case "POST users/delinkdev":
                linked(u, sn);
                u.links.remove(sn);
                return out.put("message", sn);
            case "POST users/grant":
                User from = users.get(in.optString("fromuser"));
                if (from == null || !from.links.containsKey(sn)) throw new Fail(400, "fromuser has no access to the box");
                return out.put("message", link(u, sn, nickname(in)));
            case "POST users/linksync":
                return out.put("message", new JSONArray(u.links.keySet()));
            case "POST deskeys/upload":
                linked(u, sn);
                keys.put(sn, in.getJSONArray("deskeys"));
                return out.put("message", "deskeys uploaded");
            case "POST deskeys/confirm":
                linked(u, sn);
                if (!keys.containsKey(sn)) throw new Fail(400, "deskeys not uploaded");
                return out;
            case "POST unlockcmd":
                linked(u, sn);
                commands.put(sn, in.getString("command"));
                return out.put("message", "command sent");
            case "POST unlockcmd/confirm":
                linked(u, sn);
                String kept = commands.get(sn);
                if (kept == null) throw new Fail(400, "operation waiting");
                if (!kept.equals(in.optString("command"))) throw new Fail(400, "command not match");
                commands.remove(sn); // the box carried it out
                addLog(sn, "unlock", "success", format("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
                return out;
            case "POST log/remove":
                linked(u, sn);
                String id = in.optString("id");
                if (!logs(sn).removeIf(e -> e.optString("id").equals(id))) throw new Fail(404, "log not exist");
                return out.put("message", id);
            case "POST log/allremove":
                linked(u, sn);
                Calendar cutoff = Calendar.getInstance(GMT8);
                switch (in.optString("type")) {
                    case "all": cutoff.add(Calendar.YEAR, 1000); break;
                    case "month": cutoff.add(Calendar.MONTH, -1); break;
                    case "week": cutoff.add(Calendar.DAY_OF_YEAR, -7); break;
                    default: throw new Fail(400, "unknown type");
                }
                int before = logs(sn).size();
                logs(sn).removeIf(e -> millis(e.optString("time")) < cutoff.getTimeInMillis());
                return out.put("message", String.valueOf(before - logs(sn).size()));
            case "GET helper/timeinfo":
                // the format of the time DeviceActivity uses when it can't ask the server
                return out.put("datetime", format("yyyy/MM/dd HH:mm:ss").format(new java.util.Date()));
        }
        String[] p = r.split("[ /]");
        if (p.length == 3 && p[0].equals("GET")) {
            switch (p[1]) {
                case "boxinfo":
                    JSONObject box = box(p[2]);
                    return out.put("vendor_id", box.optString("vendor_id")).put("dev_type", box.optString("dev_type"));
                case "boxstatus":
                    linked(u, p[2]);
                    box = box(p[2]);
                    if (!box.has("voltage")) throw new Fail(404, "status not exist");
                    return out.put("voltage", box.getString("voltage"))
                            .put("maxvolt", box.optString("maxvolt")).put("minvolt", box.optString("minvolt"));
                case "log":
                    linked(u, p[2]);
                    return out.put("message", new JSONArray(logs(p[2])));
            }
        }
        throw new Fail(404, "not found");
    }

    private JSONObject boxes() {
        JSONObject boxes = data.optJSONObject("boxes");
        return boxes == null ? new JSONObject() : boxes;
    }

    private JSONObject box(String sn) throws Fail {
        JSONObject box = boxes().optJSONObject(sn);
        if (box == null) throw new Fail(404, "box not exist");
        return box;
    }

    private static void linked(User u, String sn) throws Fail {
        if (!u.links.containsKey(sn)) throw new Fail(401, "box not linked");
    }

    private static String link(User u, String sn, String nickname) {
        u.links.put(sn, nickname);
        return nickname;
    }

    private static String nickname(JSONObject in) {
        return URLDecoder.decode(in.optString("nickname"), StandardCharsets.UTF_8);
    }

    private List<JSONObject> logs(String sn) {
        return logs.computeIfAbsent(sn, k -> new ArrayList<>());
    }

    private void addLog(String sn, String type, String info, String time) throws JSONException {
        logs(sn).add(new JSONObject().put("id", String.valueOf(nextLogId++))
                .put("type", type).put("info", info).put("time", time));
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(GMT8);
        return format;
    }

    private static long millis(String time) {
        try {
            return format("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    private static JSONObject query(String raw) throws JSONException {
        JSONObject in = new JSONObject();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            in.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return in;
    }
}
