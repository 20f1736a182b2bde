// STAND-IN, not the real service: one small HTTPS server on 127.0.0.1:443 for this machine. It
// serves the data host's files (raw.githubusercontent.com, api.github.com and the worker
// faucet-stats.example, named to it by stubs/hosts) from stubs/data/, the update APKs that the
// build makes, and plays the chest game server plainly for one player. /admin/ lets a run set the
// player's state, replace a data file or take a host (or a path under it) down.
// Run from the project's root: java -cp <org.json on the class path> stubs/Server.java
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class Server {
    static final Path DATA = Path.of("stubs/data");
    static final long MIN_TASK_MS = 2000, COOLDOWN_MS = 60_000, TASK_MS = 600_000, HOLD_MS = 2500;
    // The signed parts of each call, as Chests.signed orders them.
    static final Map<String, List<String>> PARTS = Map.of("done", List.of("tid"), "cap", List.of("tid"),
        "block", List.of("tid"), "skip", List.of("tid", "ans", "issued", "tok"),
        "open", List.of("issued", "tok"), "img", List.of("form"));
    static final SecureRandom RND = new SecureRandom();

    static JSONObject player;
    static Map<String, String> keys, files;
    static Map<String, Long> opens, captchas;
    static Map<String, Integer> answers;
    static java.util.Set<String> down;
    static int taskNo;

    static synchronized void reset() throws Exception {
        player = new JSONObject().put("level", 1).put("exp", 0).put("need", 3).put("total", 0).put("form", 1)
            .put("imgv", "1").put("nextAt", 0).put("due", 0).put("payOn", true).put("email", "").put("paid", 0)
            .put("win", new JSONObject().put("marks", new JSONArray()
                .put(new JSONObject().put("n", 3).put("tier", 1)).put(new JSONObject().put("n", 7).put("tier", 2))))
            .put("blocked", new JSONArray()).put("skipped", new JSONObject()).put("claims", new JSONObject())
            .put("imgCalls", 0);
        keys = new HashMap<>(); files = new HashMap<>(); opens = new HashMap<>(); captchas = new HashMap<>();
        answers = new HashMap<>(); down = new java.util.HashSet<>(); taskNo = 0;
    }

    public static void main(String[] a) throws Exception {
        reset();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = "stubpass".toCharArray();
        try (FileInputStream in = new FileInputStream("target/stub.p12")) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", Server::handle);
        s.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        s.start();
        System.out.println("stub server on https://127.0.0.1:443");
    }

    static void handle(HttpExchange x) throws java.io.IOException {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (Server.class) { route(x, host, path, body); }
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws java.io.IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (var o = x.getResponseBody()) { o.write(b); }
    }

    static void json(HttpExchange x, int code, JSONObject o) throws java.io.IOException {
        send(x, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static byte[] dataFile(String name) throws java.io.IOException {
        if (files.containsKey(name)) return files.get(name).getBytes(StandardCharsets.UTF_8);
        Path p = DATA.resolve(name).normalize();
        return p.startsWith(DATA) && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    // A repository file: data/<name>, or an APK that the build made (target/<name>).
    static void repoFile(HttpExchange x, String file) throws java.io.IOException {
        byte[] b = null;
        if (file.startsWith("data/")) b = dataFile(file.substring(5));
        else if (file.startsWith("apk/")) {
            Path p = Path.of("target", file.substring(4));
            if (Files.isRegularFile(p)) b = Files.readAllBytes(p);
        }
        if (b == null) send(x, 404, "text/plain", new byte[0]);
        else send(x, 200, file.endsWith(".json") ? "application/json" : "application/octet-stream", b);
    }

    static void route(HttpExchange x, String host, String path, String body) throws Exception {
        if (path.startsWith("/admin/")) { admin(x, path.substring(7), body); return; }
        if (down.stream().anyMatch((host + path)::startsWith)) { send(x, 503, "text/plain", new byte[0]); return; }
        String[] p = path.split("/", 6);  // raw: "", owner, repo, branch, dir, file; API: "", repos, owner, repo, contents, path
        // Owner, repository and branch are not checked, so every repository and branch gets the
        // same files, and only the data and apk folders exist; raw.githubusercontent.com serves
        // the file of the named repository and branch at any path.
        if (host.equals("raw.githubusercontent.com") && p.length == 6) { repoFile(x, p[4] + "/" + p[5]); return; }
        // The stub sends back the file's raw bytes whatever the Accept header says, and it ignores
        // any ref query; GitHub's contents API answers by default with JSON that carries the
        // content in base64, gives raw bytes only for the raw media type, and reads the file from
        // the ref asked for.
        if (host.equals("api.github.com") && p.length == 6 && p[1].equals("repos") && p[4].equals("contents")) { repoFile(x, p[5]); return; }
        if (path.startsWith("/data/")) { repoFile(x, path.substring(1)); return; }
        if (path.equals("/popular")) { json(x, 200, player.getJSONObject("claims")); return; }
        if (path.equals("/claim")) {
            String id = new JSONObject(body).getString("id");
            JSONObject c = player.getJSONObject("claims");
            c.put(id, c.optInt(id) + 1);
            json(x, 200, new JSONObject().put("ok", true)); return;
        }
        if (path.equals("/g/ts")) { captchaPage(x); return; }
        if (path.startsWith("/g/")) { game(x, path.substring(3), new JSONObject(body.isEmpty() ? "{}" : body)); return; }
        send(x, 404, "text/plain", new byte[0]);
    }

    static void admin(HttpExchange x, String what, String body) throws Exception {
        if (what.equals("reset")) reset();
        else if (what.equals("player") && !body.isEmpty()) {
            JSONObject o = new JSONObject(body);
            for (String k : o.keySet()) { if (o.isNull(k)) player.remove(k); else player.put(k, o.get(k)); }
        } else if (what.startsWith("file/")) files.put(what.substring(5), body);
        else if (what.startsWith("down/")) down.add(what.substring(5));
        json(x, 200, player);
    }

    // The captcha page: a check button that hands a fresh token to the app's "TS" interface.
    static void captchaPage(HttpExchange x) throws java.io.IOException {
        String tok = "cf" + Long.toHexString(RND.nextLong());
        captchas.put(tok, System.currentTimeMillis());
        String html = "<!doctype html><body style='background:transparent;color:#fff'>"
            + "<label><input type=checkbox onclick=\"TS.token('" + tok + "')\"> I am human</label></body>";
        send(x, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
    }

    static String hmac(String key, String msg) throws Exception {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(m.doFinal(msg.getBytes(StandardCharsets.UTF_8)));
    }

    static JSONArray faucets() throws Exception {
        JSONObject cat = new JSONObject(new String(dataFile("catalog.json"), StandardCharsets.UTF_8));
        JSONArray out = new JSONArray();
        long now = System.currentTimeMillis();
        JSONObject skipped = player.getJSONObject("skipped");
        for (String id : new java.util.TreeSet<>(cat.keySet())) {
            if (id.startsWith("_") || skipped.optLong(id) > now || player.getJSONArray("blocked").toString().contains(JSONObject.quote(id))) continue;
            out.put(id);
        }
        return out;
    }

    static JSONObject state(long now) throws Exception {
        JSONObject s = new JSONObject();
        for (String k : List.of("level", "exp", "need", "total", "form", "imgv", "nextAt", "due", "payOn", "email", "win", "ms", "up", "task"))
            if (player.has(k)) s.put(k, player.get(k));
        return s.put("now", now);
    }

    static void game(HttpExchange x, String name, JSONObject b) throws Exception {
        long now = System.currentTimeMillis();
        if (name.equals("reg")) {
            String uid = Long.toHexString(RND.nextLong()), key = Long.toHexString(RND.nextLong());
            keys.put(uid, key);
            json(x, 200, new JSONObject().put("uid", uid).put("key", key)); return;
        }
        String uid = b.optString("uid"), key = keys.get(uid);
        StringBuilder msg = new StringBuilder(name).append('|').append(uid);
        for (String part : PARTS.getOrDefault(name, List.of())) msg.append('|').append(b.opt(part));
        msg.append('|').append(b.optLong("ts"));
        if (key == null || !hmac(key, msg.toString()).equals(b.optString("sig"))) {
            json(x, 403, new JSONObject().put("error", "auth").put("now", now)); return;
        }
        JSONObject r = new JSONObject();
        JSONObject task = player.optJSONObject("task");
        String tid = b.optString("tid");
        boolean ownTask = task != null && task.getString("id").equals(tid);
        switch (name) {
            case "state": r = state(now); break;
            case "task": {
                JSONArray f = faucets();
                if (player.getLong("due") > 0 && player.getBoolean("payOn")) r.put("error", "pay");
                else if (player.has("up")) r.put("error", "levelup");
                else if (player.getLong("nextAt") > now) r.put("error", "wait");
                else if (f.length() == 0) r.put("error", "none");
                else {
                    task = new JSONObject().put("id", "t" + (++taskNo)).put("fid", f.getString(taskNo % f.length()))
                        .put("expires", now + TASK_MS).put("given", now);
                    player.put("task", task);
                    r.put("task", task);
                }
                break;
            }
            case "done": {
                if (!ownTask) { r.put("counted", false).put("reason", "no_task"); break; }
                long wait = task.getLong("given") + MIN_TASK_MS - now;
                if (wait > 0) { r.put("counted", false).put("reason", "too_fast").put("wait", wait); break; }
                player.remove("task");
                int total = player.getInt("total") + 1, exp = player.getInt("exp") + 1;
                player.put("total", total).put("exp", exp).put("nextAt", now + COOLDOWN_MS);
                JSONArray marks = player.getJSONObject("win").getJSONArray("marks");
                for (int i = 0; i < marks.length(); i++) {
                    JSONObject mark = marks.getJSONObject(i);
                    int tier = mark.getInt("tier");
                    if (mark.getInt("n") == total) player.put("ms", new JSONObject().put("kind", "ms").put("need", total)
                        .put("tier", tier).put("amount", 50_000_000L * tier));
                }
                if (exp >= player.getInt("need"))
                    player.put("up", new JSONObject().put("level", player.getInt("level")).put("to", player.getInt("level") + 1));
                r.put("counted", true).put("exp", exp).put("total", total);
                break;
            }
            case "ostart": {
                String tok = Long.toHexString(RND.nextLong());
                opens.put(tok, now);
                r.put("issued", now).put("tok", tok);
                break;
            }
            case "open": {
                Long issued = opens.get(b.optString("tok"));
                if (!player.has("ms") && !player.has("up")) r.put("error", "opened");
                else if (issued == null || issued != b.optLong("issued")) r.put("error", "auth");
                else if (now - issued < HOLD_MS) r.put("error", "hold");
                else {
                    opens.remove(b.optString("tok"));
                    JSONObject ms = player.optJSONObject("ms");
                    if (ms != null) {
                        long amount = ms.optLong("amount", 50_000_000L);
                        player.remove("ms");
                        player.put("due", player.getLong("due") + amount);
                        r.put("amount", amount).put("exp", 1).put("changed", false);
                        player.put("exp", player.getInt("exp") + 1);
                    } else {
                        player.remove("up");
                        int level = player.getInt("level") + 1;
                        boolean changed = level % 10 == 0;
                        player.put("level", level).put("exp", 0).put("need", player.getInt("need") + 1);
                        if (changed) player.put("form", level / 10 + 1).put("imgv", String.valueOf(level / 10 + 1));
                        r.put("amount", 0).put("changed", changed);
                    }
                    r.put("level", player.getInt("level")).put("form", player.getInt("form"));
                }
                break;
            }
            case "img": {
                player.put("imgCalls", player.getInt("imgCalls") + 1);
                int form = b.optInt("form", 1);
                byte[] png = dataFile("form" + ((form - 1) % 3 + 1) + ".png");
                r.put("data", Base64.getEncoder().encodeToString(png)).put("ver", player.getString("imgv"));
                break;
            }
            case "cap": {
                int p = 1 + RND.nextInt(9), q = 1 + RND.nextInt(9);
                String tok = Long.toHexString(RND.nextLong());
                answers.put(tok, p + q);
                r.put("type", "math").put("q", p + " + " + q).put("issued", now).put("tok", tok);
                break;
            }
            case "skip": {
                Integer answer = answers.remove(b.optString("tok"));
                if (!ownTask) r.put("ok", false).put("reason", "no_task");
                else if (answer == null || !String.valueOf(answer).equals(b.optString("ans"))) r.put("ok", false).put("reason", "wrong");
                else {
                    player.getJSONObject("skipped").put(task.getString("fid"), now + 6 * 3_600_000L);
                    player.remove("task");
                    r.put("ok", true);
                }
                break;
            }
            case "block": {
                if (!ownTask) { r.put("ok", false).put("reason", "no_task"); break; }
                player.getJSONArray("blocked").put(task.getString("fid"));
                player.remove("task");
                r.put("ok", true);
                break;
            }
            case "pay": {
                String email = b.optString("email");
                if (!player.getBoolean("payOn")) r.put("error", "off");
                else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) r.put("error", "email");
                else if (captchas.remove(b.optString("cf")) == null) r.put("error", "captcha");
                else {
                    long due = player.getLong("due");
                    player.put("due", 0).put("paid", player.getLong("paid") + due).put("email", email);
                    r.put("ok", true).put("paid", due);
                }
                break;
            }
            default: json(x, 404, new JSONObject().put("error", "unknown").put("now", now)); return;
        }
        json(x, 200, r.put("now", now));
    }
}
