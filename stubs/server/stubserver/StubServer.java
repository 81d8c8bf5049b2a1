/*
 * Stand-in for the app's backend (the real one can't be had here). It serves every AppCBSApi
 * method, FileApi's upload and download, the web pages behind AppUrls/UrlConfig and files to
 * download, on 127.0.0.1. State lives in memory; schemes, banners, red tips and versions come
 * from stub-data.json; placeholder.png stands for every banner, scheme and step image it names.
 * getSMSCode prints the code it makes: it stands for the SMS gateway.
 */
package stubserver;

import com.google.gson.Gson;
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
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    private final HttpServer server;
    private final JsonObject data;
    private final Random random = new Random();
    private final Gson gson = new Gson();

    /** mobile -> code last sent */
    final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** mobile -> user */
    final Map<String, User> users = new ConcurrentHashMap<>();
    /** mac -> brush */
    final Map<String, Brush> brushes = new ConcurrentHashMap<>();
    /** name -> uploaded file */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Served for every banner, scheme and step image the answers name. */
    private final byte[] placeholder;
    /** Count of requests per path, for tests that check a call happened. */
    final Map<String, Integer> calls = new ConcurrentHashMap<>();

    static class User {
        String uid, mobile, token;
        final List<String> macs = new ArrayList<>();
        final Map<String, Integer> readTips = new HashMap<>();
    }

    static class Brush {
        String mac, name, mid, ownerUid;
        int pid = 1;
        long headResetAt = System.currentTimeMillis();
        /** CSV records as uploaded: pNum,yyyyMMddHHmmss,gesture,valid,duration,noload,gently,normal,pungent,overweight */
        final List<String[]> records = new ArrayList<>();
    }

    public StubServer(int port) throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                StubServer.class.getResourceAsStream("/stub-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        placeholder = readAll(StubServer.class.getResourceAsStream("/placeholder.png"));
        files.put("yixuan.apk", "stand-in app package".getBytes(StandardCharsets.UTF_8));
        files.put("firmware.img", makeFirmware(data.getAsJsonObject("firmware_version").get("version_code").getAsString()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        StubServer s = new StubServer(port);
        s.start();
        System.out.println("Stub server on " + s.baseUrl() + " (point the app at it with -Dyixuan.server=" + s.baseUrl() + ")");
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int calls(String path) {
        return calls.getOrDefault(path, 0);
    }

    public String lastCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public Brush brush(String mac) {
        return brushes.get(mac);
    }

    /** A 1024-byte firmware image that begins with the version it is, ended by a zero byte. */
    private static byte[] makeFirmware(String version) {
        byte[] image = new byte[1024];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7 + 3);
        byte[] v = version.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(v, 0, image, 0, v.length);
        image[v.length] = 0;
        return image;
    }

    // ---- plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        calls.merge(path, 1, Integer::sum);
        try {
            if (path.startsWith("/api/")) {
                Map<String, String> form = parseForm(readAll(ex.getRequestBody()));
                sendJson(ex, api(path, form));
            } else if (path.equals("/v1/uploadfile") || path.equals("/ynkp/uploadfile")) {
                sendJson(ex, upload(ex));
            } else if (path.startsWith("/files/")) {
                byte[] file = files.get(path.substring("/files/".length()));
                if (file == null && path.matches("/files/(banner|scheme|step)-\\d+\\.png")) send(ex, 200, "image/png", placeholder);
                else if (file == null) send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/octet-stream", file);
            } else if (path.startsWith("/h5/")) {
                page(ex, path);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            sendJson(ex, refuse("server error: " + e));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseForm(byte[] body) {
        Map<String, String> form = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                form.put(k, v);
            } catch (IOException ignored) {
            }
        }
        return form;
    }

    private void sendJson(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static JsonObject ok(Object payload) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("msg", "ok");
        if (payload != null) o.add("data", new Gson().toJsonTree(payload));
        return o;
    }

    static JsonObject refuse(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1);
        o.addProperty("msg", msg);
        return o;
    }

    // ---- the api ----

    private JsonObject api(String path, Map<String, String> f) {
        switch (path) {
            case "/api/sms/code":
                return smsCode(f);
            case "/api/user/login":
                return login(f);
            case "/api/app/version":
                return appVersion();
            case "/api/banner/list":
                return banners();
        }
        User user = null;
        for (User u : users.values()) {
            if (u.uid.equals(f.get("uid")) && u.token.equals(f.get("token"))) user = u;
        }
        if (user == null) return refuse("Please sign in again");
        switch (path) {
            case "/api/user/info":
                return userInfo(user);
            case "/api/user/redtip":
                return redTips(user, f);
            case "/api/im/info":
                Map<String, Object> im = new LinkedHashMap<>();
                im.put("user_id", "im" + user.uid);
                im.put("name", user.mobile);
                im.put("token", "imtoken-" + user.token);
                return ok(im);
            case "/api/device/bind":
                return bind(user, f);
            case "/api/device/revision":
                return revision(f);
        }
        String mac = f.get("mac_address");
        Brush brush = mac == null ? null : brushes.get(mac);
        if (brush == null || !user.uid.equals(brush.ownerUid)) {
            return refuse(mac == null || mac.isEmpty() ? "Missing mac_address" : "This toothbrush is not bound to you");
        }
        switch (path) {
            case "/api/device/unbind":
                return unbind(user, brush, f);
            case "/api/device/upload":
                return upload(brush, f);
            case "/api/head/info":
                return headInfo(brush);
            case "/api/head/reset":
                brush.headResetAt = System.currentTimeMillis();
                return clearAnswer(brush);
            case "/api/scheme/list":
                return schemeList(brush);
            case "/api/scheme/detail":
                return schemeDetail(f);
            case "/api/scheme/change":
                JsonObject scheme = scheme(f.get("pid"));
                if (scheme == null) return refuse("No such scheme");
                brush.pid = scheme.get("pid").getAsInt();
                return ok(null);
        }
        return refuse("Unknown method " + path);
    }

    private JsonObject smsCode(Map<String, String> f) {
        String mobile = f.get("mobile");
        if (mobile == null || !mobile.matches("1\\d{10}")) return refuse("Invalid phone number");
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(mobile, code);
        System.out.println("[stub SMS] code for " + mobile + ": " + code);
        return ok(null);
    }

    private JsonObject login(Map<String, String> f) {
        String mobile = f.get("mobile"), code = f.get("code");
        if (mobile == null || code == null || code.isEmpty()) return refuse("Missing phone number or code");
        if (!code.equals(smsCodes.get(mobile))) return refuse("Wrong verification code");
        smsCodes.remove(mobile);
        User user = users.get(mobile);
        if (user == null) {
            user = new User();
            user.uid = String.valueOf(10000 + users.size() + 1);
            user.mobile = mobile;
            users.put(mobile, user);
        }
        user.token = Long.toHexString(random.nextLong());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("uid", user.uid);
        out.put("token", user.token);
        List<Map<String, String>> machines = new ArrayList<>();
        for (String mac : user.macs) {
            Brush b = brushes.get(mac);
            Map<String, String> m = new LinkedHashMap<>();
            m.put("mid", b.mid);
            m.put("name", b.name);
            m.put("mac_address", b.mac);
            machines.add(m);
        }
        out.put("machine", machines);
        return ok(out);
    }

    private JsonObject appVersion() {
        JsonObject v = data.getAsJsonObject("app_version").deepCopy();
        v.addProperty("upgrade", 1);
        v.addProperty("download_url", baseUrl() + "/files/yixuan.apk");
        v.addProperty("pak_md5", "");
        return ok(v);
    }

    private JsonObject revision(Map<String, String> f) {
        JsonObject latest = data.getAsJsonObject("firmware_version");
        String have = f.get("version_code");
        if (have == null || have.isEmpty()) return refuse("Missing version_code");
        JsonObject v = latest.deepCopy();
        v.addProperty("upgrade", compareVersions(latest.get("version_code").getAsString(), have) > 0 ? 1 : 0);
        v.addProperty("download_url", baseUrl() + "/files/firmware.img");
        v.addProperty("pak_md5", "");
        return ok(v);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\."), y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private JsonObject banners() {
        List<Map<String, String>> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("banners")) {
            JsonObject b = e.getAsJsonObject();
            Map<String, String> m = new LinkedHashMap<>();
            m.put("id", b.get("id").getAsString());
            m.put("img", baseUrl() + "/files/banner-" + b.get("id").getAsString() + ".png");
            m.put("url", baseUrl() + b.get("page").getAsString());
            out.add(m);
        }
        return ok(out);
    }

    private JsonObject redTips(User user, Map<String, String> f) {
        String yxcid = f.get("yxcid");
        if (yxcid != null && !yxcid.isEmpty()) user.readTips.put(yxcid, 1);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("red_tips").entrySet()) {
            int unread = user.readTips.containsKey(e.getKey()) ? 0 : e.getValue().getAsInt();
            Map<String, Integer> status = new LinkedHashMap<>();
            status.put("status", unread > 0 ? 1 : 0);
            status.put("not_read_num", unread);
            out.put(e.getKey(), status);
        }
        return ok(out);
    }

    private JsonObject bind(User user, Map<String, String> f) {
        String mac = f.get("mac_address"), name = f.get("name");
        if (mac == null || mac.isEmpty()) return refuse("Missing mac_address");
        Brush brush = brushes.get(mac);
        if (brush != null && brush.ownerUid != null && !brush.ownerUid.equals(user.uid))
            return refuse("This toothbrush is bound to another account");
        boolean fresh = brush == null;
        if (fresh) {
            brush = new Brush();
            brush.mac = mac;
            brush.mid = String.valueOf(500 + brushes.size() + 1);
            brushes.put(mac, brush);
        }
        brush.name = name == null ? "" : name;
        brush.ownerUid = user.uid;
        if (!user.macs.contains(mac)) user.macs.add(0, mac);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("mid", brush.mid);
        out.put("is_clear", brush.records.isEmpty() ? 0 : 1);
        out.put("pid", brush.pid);
        out.put("plan", plan(scheme(String.valueOf(brush.pid))));
        return ok(out);
    }

    private JsonObject unbind(User user, Brush brush, Map<String, String> f) {
        if (!brush.mid.equals(f.get("mid"))) return refuse("Missing or wrong mid");
        brush.ownerUid = null;
        user.macs.remove(brush.mac);
        return clearAnswer(brush);
    }

    /** last_log_time of the newest record kept; is_clear 1 once the server holds the brush's records. */
    private JsonObject clearAnswer(Brush brush) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("last_log_time", lastLogTime(brush));
        out.put("is_clear", brush.records.isEmpty() ? 0 : 1);
        return ok(out);
    }

    private JsonObject upload(Brush brush, Map<String, String> f) {
        String log = f.get("log");
        if (log == null) return refuse("Missing log");
        JsonArray rows;
        try {
            rows = JsonParser.parseString(log).getAsJsonArray();
        } catch (RuntimeException e) {
            return refuse("log is not a JSON array");
        }
        for (JsonElement row : rows) {
            String[] cols = row.getAsString().split(",");
            if (cols.length < 10 || !cols[1].matches("\\d{14}")) return refuse("Bad record: " + row.getAsString());
            brush.records.add(cols);
        }
        return ok(null);
    }

    private static String lastLogTime(Brush brush) {
        String last = "";
        for (String[] r : brush.records) if (r[1].compareTo(last) > 0) last = r[1];
        return last;
    }

    private JsonObject userInfo(User user) {
        Map<String, Object> out = new LinkedHashMap<>();
        Brush brush = user.macs.isEmpty() ? null : brushes.get(user.macs.get(0));
        out.put("is_bind", brush == null ? 0 : 1);
        if (brush != null) {
            String[] last = null;
            for (String[] r : brush.records) if (last == null || r[1].compareTo(last[1]) > 0) last = r;
            int score = 0, valid = 0, duration = 0;
            for (String[] r : brush.records) {
                score += Math.min(100, Integer.parseInt(r[3]) * 100 / 120);
                valid += Integer.parseInt(r[3]);
                duration += Integer.parseInt(r[4]);
            }
            out.put("last_time_len", last == null ? "0" : last[4]);
            out.put("last_log_time", last == null ? "" : last[1]);
            out.put("name", brush.name);
            out.put("mac_address", brush.mac);
            out.put("score", String.valueOf(brush.records.isEmpty() ? 0 : score / brush.records.size()));
            // The share of brushing time that was valid, as a percentage.
            out.put("clean", String.valueOf(duration == 0 ? 0 : valid * 100 / duration));
            out.put("head_day", String.valueOf(headDays(brush)));
            JsonObject scheme = scheme(String.valueOf(brush.pid));
            out.put("pid", String.valueOf(brush.pid));
            out.put("plan_name", scheme == null ? "" : scheme.get("title").getAsString());
            out.put("plan", plan(scheme));
        }
        return ok(out);
    }

    private static long headDays(Brush brush) {
        return (System.currentTimeMillis() - brush.headResetAt) / (24L * 3600 * 1000);
    }

    private JsonObject headInfo(Brush brush) {
        int uses = 0, seconds = 0;
        String since = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(brush.headResetAt));
        for (String[] r : brush.records) {
            if (r[1].compareTo(since) >= 0) {
                uses++;
                seconds += Integer.parseInt(r[4]);
            }
        }
        long days = headDays(brush);
        Map<String, String> out = new LinkedHashMap<>();
        out.put("notice", days >= 90 ? "Time for a new brush head" : "Brush head in good shape");
        out.put("use_num", String.valueOf(uses));
        out.put("head_day", String.valueOf(days));
        out.put("use_time", String.valueOf(seconds / 60));
        return ok(out);
    }

    JsonObject scheme(String pid) {
        for (JsonElement e : data.getAsJsonArray("schemes")) {
            if (e.getAsJsonObject().get("pid").getAsString().equals(pid)) return e.getAsJsonObject();
        }
        return null;
    }

    private static List<Map<String, Integer>> plan(JsonObject scheme) {
        List<Map<String, Integer>> steps = new ArrayList<>();
        if (scheme == null) return steps;
        for (JsonElement s : scheme.getAsJsonArray("steps")) {
            Map<String, Integer> step = new LinkedHashMap<>();
            step.put("gear_num", s.getAsJsonObject().get("gear").getAsInt());
            step.put("time_len", s.getAsJsonObject().get("time").getAsInt());
            steps.add(step);
        }
        return steps;
    }

    private JsonObject schemeList(Brush brush) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("schemes")) {
            JsonObject s = e.getAsJsonObject();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("pid", s.get("pid").getAsInt());
            m.put("cover_big", baseUrl() + "/files/scheme-" + s.get("pid").getAsInt() + ".png");
            m.put("is_use", s.get("pid").getAsInt() == brush.pid ? 1 : 0);
            m.put("detail", plan(s));
            out.add(m);
        }
        return ok(out);
    }

    private JsonObject schemeDetail(Map<String, String> f) {
        JsonObject s = scheme(f.get("pid"));
        if (s == null) return refuse("No such scheme");
        String[] areas = {"Upper left", "Upper right", "Lower left", "Lower right"};
        List<Map<String, String>> steps = new ArrayList<>();
        int total = 0, i = 0;
        for (JsonElement e : s.getAsJsonArray("steps")) {
            int time = e.getAsJsonObject().get("time").getAsInt();
            Map<String, String> step = new LinkedHashMap<>();
            step.put("gear", String.valueOf(e.getAsJsonObject().get("gear").getAsInt()));
            step.put("time_stage", total + "-" + (total + time) + "s");
            step.put("location", areas[i++ % areas.length]);
            step.put("standard", "Gear " + e.getAsJsonObject().get("gear").getAsInt());
            step.put("litpic", baseUrl() + "/files/step-" + i + ".png");
            steps.add(step);
            total += time;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("title", s.get("title").getAsString());
        out.put("time_len_str", (total / 60) + "m" + (total % 60) + "s");
        out.put("detail", steps);
        return ok(out);
    }

    // ---- files and pages ----

    private JsonObject upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (type == null || !type.contains("boundary=")) return refuse("Not a multipart upload");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            java.util.regex.Matcher fname = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (fname.find()) {
                fileName = fname.group(1);
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name.find()) {
                fields.put(name.group(1), content);
            }
        }
        if (file == null) return refuse("No file in upload");
        if (!fields.containsKey("sign")) return refuse("Missing sign");
        String stored = System.currentTimeMillis() + "-" + fileName;
        files.put(stored, file);
        return ok(baseUrl() + "/files/" + stored);
    }

    private void page(HttpExchange ex, String path) throws IOException {
        JsonElement title = data.getAsJsonObject("pages").get(path);
        if (title == null) {
            send(ex, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<html><head><title>" + title.getAsString() + "</title></head><body><h1>"
                + title.getAsString() + "</h1><p>" + path + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
