/*
 * Stand-in for the app's backend: the remote config on https://cdn.example (port 443) and the REST
 * API, web pages, QR images and uploaded files on http://app.example:81. Data is kept in memory.
 * Also starts the WeChat QR sign-in stand-in (SignInStub). Tests use the static methods.
 */
package com.melvitra.doctor.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {
    static final String HOST = "http://app.example:81";
    private static final String KEY = "melvitra.stub.stop";
    private static final char[] PASS = "changeit".toCharArray();
    private static HttpServer http;
    private static HttpsServer https;
    private static int seq = 1000;
    static final Map<String, JSONObject> users = new HashMap<>();      // users and guests by id
    private static final Map<String, String> passwords = new HashMap<>(), owners = new HashMap<>(), tokens = new HashMap<>();
    private static final Map<String, Integer> available = new HashMap<>();
    private static final List<JSONObject> measurements = new ArrayList<>(), videos = new ArrayList<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    static final Map<String, String[]> qrRequests = new HashMap<>();  // socket id -> {kind, userId}
    private static String latestVersion;
    /** Set by tests: API answers wait until it opens (a slow network). */
    public static volatile CountDownLatch gate;
    /** Set by tests: this API path is answered with a gateway's HTML error page. */
    public static volatile String outage;

    public static synchronized void start() throws Exception {
        if (http != null) return;
        Object previous = System.getProperties().get(KEY);   // a copy from another Robolectric sandbox
        if (previous instanceof Runnable) ((Runnable) previous).run();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { ks.load(in, PASS); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/android/config-test.json", ex -> send(ex, 200, "application/json",
                bytes(new JSONObject().fluentPut("entryPoint", HOST).toJSONString())));
        http = HttpServer.create(new InetSocketAddress("localhost", 81), 0);
        http.createContext("/", BackendStub::handle);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
            s.start();
        }
        SignInStub.start();
        System.getProperties().put(KEY, (Runnable) BackendStub::stop);
    }

    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        https.stop(0);
        http = null;
        https = null;
        SignInStub.stop();
        System.getProperties().remove(KEY);
    }

    public static synchronized void reset() {
        for (Map<?, ?> m : new Map<?, ?>[]{users, passwords, owners, tokens, available, files, qrRequests}) m.clear();
        measurements.clear();
        videos.clear();
        latestVersion = null;
        gate = null;
        outage = null;
        SignInStub.registrations.clear();
    }

    /** Registers an account as POST app-user does; the returned map is the stored user. */
    public static synchronized JSONObject addUser(String username, String password, String name) {
        JSONObject u = newUser(name);
        u.put("username", username);
        passwords.put(u.getString("id"), password);
        return u;
    }

    /** Adds a guest (detect user) of a user as POST app-user/guest does. */
    public static synchronized JSONObject addGuest(String userId, String name, String birthday, int gender) {
        JSONObject g = newUser(name).fluentPut("gender", gender);
        if (birthday != null) setBirthday(g, birthday);
        owners.put(g.getString("id"), userId);
        JSONObject owner = users.get(userId);
        owner.put("guests", owner.getIntValue("guests") + 1);
        return g;
    }

    /** The user with a fresh token in "authorization", as login answers it. */
    public static synchronized JSONObject signIn(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return ((JSONObject) users.get(userId).clone()).fluentPut("authorization", token);
    }

    static boolean isGuest(String id) { return owners.containsKey(id); }

    public static synchronized JSONObject user(String id) { return users.get(id); }

    public static synchronized JSONObject userByName(String username) {
        return users.values().stream().filter(u -> !isGuest(u.getString("id")) && username.equals(u.getString("username"))).findFirst().orElse(null);
    }

    public static synchronized List<JSONObject> guests(String userId) {
        return users.values().stream().filter(u -> userId.equals(owners.get(u.getString("id"))))
                .sorted((a, b) -> a.getString("id").compareTo(b.getString("id"))).collect(Collectors.toList());
    }

    public static synchronized List<JSONObject> measurements(String userId) {
        return measurements.stream().filter(m -> userId.equals(m.getString("userId"))).collect(Collectors.toList());
    }

    public static synchronized List<JSONObject> videos(String userId) {
        List<JSONObject> l = videos.stream().filter(v -> userId.equals(v.getString("userId"))).collect(Collectors.toList());
        java.util.Collections.reverse(l);
        return l;
    }

    public static synchronized byte[] file(String name) { return files.get(name); }

    public static synchronized int available(String userId) { return available.getOrDefault(userId, 0); }

    /** The paid use count of a user; only tests call this. */
    public static synchronized void setAvailable(String userId, int n) { available.put(userId, n); }

    /** Publishes a newer app version for the update check. */
    public static synchronized void setLatestVersion(String version) { latestVersion = version; }

    static JSONObject newUser(String name) {
        String id = String.valueOf(++seq);
        JSONObject u = new JSONObject();
        for (String k : new String[]{"password", "openId", "username", "phone", "birthday", "weChatNickname", "signedByName",
                "membershipExpiredAt", "doctorAvatar", "brandDescription", "serviceContent", "doctorDescription", "signedBy"}) u.put(k, "");
        u.fluentPut("id", id).fluentPut("name", name).fluentPut("expiredIn", 7200).fluentPut("guests", 0).fluentPut("maxGuests", 8)
                .fluentPut("age", 0).fluentPut("gender", 1).fluentPut("accessLevel", 0).fluentPut("roles", new int[0])
                .fluentPut("authorities", new String[0]).fluentPut("doctor", false).fluentPut("membership", false)
                .fluentPut("disabled", false).fluentPut("maxGuestsModified", false).fluentPut("isConcat", false);
        users.put(id, u);
        return u;
    }

    static void setBirthday(JSONObject u, String birthday) {
        u.put("birthday", birthday);
        u.put("age", Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears());
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/index.html")) {
                send(ex, 200, "text/html", bytes("<!DOCTYPE html><html><body><div id=\"app\"></div><script>"
                        + "document.getElementById('app').textContent=location.hash</script></body></html>"));
                return;
            }
            if (path.startsWith("/files/")) {
                byte[] f = file(path.substring(7));
                if (f == null) send(ex, 404, "text/plain", bytes("not found"));
                else send(ex, 200, path.endsWith(".png") ? "image/png" : "video/mp4", f);
                return;
            }
            if (!path.startsWith("/api.v1/")) {
                send(ex, 404, "text/plain", bytes("not found"));
                return;
            }
            if (path.startsWith("/api.v1/qr-code/")) {
                String kind = path.substring(16);
                if (!kind.equals("app-sign-in") && !kind.equals("bind-and-register") || q.get("id") == null) {
                    send(ex, 404, "text/plain", bytes("not found"));
                    return;
                }
                synchronized (BackendStub.class) { qrRequests.put(q.get("id"), new String[]{kind, q.get("userId")}); }
                send(ex, 200, "image/png", png(ex.getRequestURI().toString()));
                return;
            }
            CountDownLatch g = gate;
            if (g != null) g.await();
            if (path.substring(8).equals(outage)) {
                send(ex, 502, "text/html", bytes("<html><body><h1>502 Bad Gateway</h1></body></html>"));
                return;
            }
            JSONObject answer;
            synchronized (BackendStub.class) { answer = api(m, path.substring(8), q, body, ex); }
            send(ex, 200, "application/json", bytes(answer.toJSONString()));
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "application/json", bytes(answer(500, e.toString(), null).toJSONString())); } catch (Exception ignored) { }
        }
    }

    private static JSONObject api(String m, String p, Map<String, String> q, byte[] body, HttpExchange ex) throws Exception {
        JSONObject in = body.length == 0 || p.equals("file") ? new JSONObject() : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        String userId = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        switch (m + " " + p) {
            case "POST app-user/session": {
                JSONObject u = userByName(String.valueOf(in.getString("username")));
                String pw = u == null ? null : passwords.get(u.getString("id"));
                if (pw == null || !md5(in.getString("salt") + pw).equalsIgnoreCase(in.getString("secret")))
                    return answer(401, "用户名或密码错误", null);
                return answer(200, "success", signIn(u.getString("id")));
            }
            case "POST app-user": {
                if (in.getString("username") == null || userByName(in.getString("username")) != null)
                    return answer(400, "账号已存在", null);
                JSONObject u = addUser(in.getString("username"), in.getString("password"), in.getString("name"));
                u.put("gender", in.getIntValue("gender"));
                setBirthday(u, in.getString("birthday"));
                if (in.getString("phone") != null) u.put("phone", in.getString("phone"));
                if (in.getString("openId") != null) u.put("openId", in.getString("openId"));
                return answer(200, "success", u);
            }
        }
        if (m.equals("GET") && p.startsWith("dictionary/instrument/"))
            return answer(403, "设备未授权", null);
        if (m.equals("GET") && p.equals("solar-term")) return answer(200, "success", solarTerm(LocalDate.now()));
        if (m.equals("GET") && p.equals("android/version")) {
            String v = q.getOrDefault("version", "");
            boolean newer = latestVersion != null && compareVersions(latestVersion, v) > 0;
            return answer(200, "success", new JSONObject().fluentPut("hasUpdate", newer)
                    .fluentPut("versionName", newer ? latestVersion : v).fluentPut("downloadUrl", newer ? HOST + "/files/app-" + latestVersion + ".apk" : ""));
        }
        if (userId == null) return answer(401, "未登录或登录已过期", null);
        JSONObject me = users.get(userId);
        switch (m + " " + p) {
            case "PUT app-user": {
                for (String k : new String[]{"name", "phone"}) if (in.containsKey(k)) me.put(k, in.getString(k));
                if (in.containsKey("gender")) me.put("gender", in.getIntValue("gender"));
                if (in.getString("birthday") != null) setBirthday(me, in.getString("birthday"));
                return answer(200, "success", me);
            }
            case "POST app-user/guest": {
                if (in.getString("name") == null || in.getString("birthday") == null) return answer(400, "姓名和出生日期必填", null);
                JSONObject g = addGuest(userId, in.getString("name"), in.getString("birthday"), in.getIntValue("gender"));
                if (in.getString("phone") != null) g.put("phone", in.getString("phone"));
                return answer(200, "success", g);
            }
            case "GET app-user/guest": {
                String like = q.getOrDefault("like", "");
                List<JSONObject> all = guests(userId).stream().filter(g -> g.getString("name").contains(like)).collect(Collectors.toList());
                int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1"))), size = Integer.parseInt(q.getOrDefault("size", "10"));
                List<JSONObject> records = all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
                return answer(200, "success", new JSONObject().fluentPut("records", records).fluentPut("total", all.size())
                        .fluentPut("current", page).fluentPut("size", size));
            }
            case "GET app-user/available":
                return answer(200, "success", new JSONObject().fluentPut("count", available(userId)));
            case "POST app-user/available": {
                int n = in.containsKey("count") ? in.getIntValue("count") : 1, left = available(userId);
                if (n > left) return answer(400, "次数不足", new JSONObject().fluentPut("count", left));
                available.put(userId, left - n);
                return answer(200, "success", new JSONObject().fluentPut("count", left - n));
            }
            case "POST app-user/measurement": {
                String guestId = in.getString("guestId");
                if (!userId.equals(guestId) && !userId.equals(owners.get(guestId))) return answer(403, "检测用户不存在", null);
                boolean done = measurements.stream().anyMatch(x -> guestId.equals(x.getString("guestId")));
                int recordId = measurements.size() + 1;
                in.fluentPut("userId", userId).fluentPut("recordId", recordId).fluentPut("done", done)
                        .fluentPut("env", q.get("env")).fluentPut("createdAt", System.currentTimeMillis());
                measurements.add(in);
                return answer(200, "success", new JSONObject().fluentPut("recordId", recordId).fluentPut("done", done));
            }
            case "GET videos":
                return answer(200, "success", videos(userId));
            case "POST file": {
                if (q.get("title") == null) return answer(400, "title必填", null);
                String id = UUID.randomUUID().toString().replace("-", "");
                files.put(id + ".mp4", filePart(body, ex.getRequestHeaders().getFirst("Content-Type")));
                files.put(id + ".png", png(q.get("title")));
                JSONObject v = new JSONObject().fluentPut("id", id).fluentPut("title", q.get("title"))
                        .fluentPut("url", HOST + "/files/" + id + ".mp4").fluentPut("thumbnail", HOST + "/files/" + id + ".png");
                videos.add(((JSONObject) v.clone()).fluentPut("userId", userId));
                return answer(200, "success", v);
            }
        }
        if (m.equals("POST") && p.startsWith("app-user/guest/")) {
            JSONObject g = users.get(p.substring(15));
            if (g == null || !userId.equals(owners.get(g.getString("id")))) return answer(404, "检测用户不存在", null);
            for (String k : new String[]{"name", "phone"}) if (in.containsKey(k)) g.put(k, in.getString(k));
            if (in.containsKey("gender")) g.put("gender", in.getIntValue("gender"));
            if (in.getString("birthday") != null) setBirthday(g, in.getString("birthday"));
            return answer(200, "success", g);
        }
        return answer(404, "not found: " + m + " " + p, null);
    }

    private static final String TERMS = "小寒大寒立春雨水惊蛰春分清明谷雨立夏小满芒种夏至小暑大暑立秋处暑白露秋分寒露霜降立冬小雪大雪冬至";
    /**
     * Each term starts on the same day every year here, while the real solar terms shift by about
     * a day from year to year, so a date next to a term's start can get the neighbouring term.
     */
    private static final int[] TERM_DAYS = {6, 20, 4, 19, 6, 21, 5, 20, 6, 21, 6, 21, 7, 23, 8, 23, 8, 23, 8, 23, 7, 22, 7, 22};

    static JSONObject solarTerm(LocalDate d) {
        int i = 23;
        for (int k = 0; k < 24; k++) if (d.getMonthValue() > k / 2 + 1 || d.getMonthValue() == k / 2 + 1 && d.getDayOfMonth() >= TERM_DAYS[k]) i = k;
        String name = TERMS.substring(i * 2, i * 2 + 2);
        return new JSONObject().fluentPut("name", name).fluentPut("tips", new String[]{
                "今日节气：" + name + "，起居有常，饮食有节", "检测前请静坐休息五分钟", "检测时手指自然放松，保持不动"});
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static int num(String s) {
        String d = s.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    static JSONObject answer(int code, String message, Object data) {
        return new JSONObject().fluentPut("code", code).fluentPut("message", message).fluentPut("data", data);
    }

    /** The part's bytes of a multipart body that carries a file, or the whole body. */
    private static byte[] filePart(byte[] body, String type) {
        if (type == null || !type.contains("boundary=")) return body;
        String raw = new String(body, StandardCharsets.ISO_8859_1), b = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : raw.split(java.util.regex.Pattern.quote(b))) {
            int h = part.indexOf("\r\n\r\n");
            if (h > 0 && part.substring(0, h).contains("filename="))
                return part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
        }
        return body;
    }

    /** A small PNG whose rows are the bits of the text's bytes (stands in for a QR code or thumbnail). */
    static byte[] png(String text) throws Exception {
        byte[] t = bytes(text);
        BufferedImage img = new BufferedImage(8, t.length, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < t.length; y++) for (int x = 0; x < 8; x++) img.setRGB(x, y, (t[y] >> (7 - x) & 1) == 1 ? 0 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes(s))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") || type.startsWith("video") ? "" : ";charset=UTF-8"));
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
