/*
 * A stand-in for the Tordebex server, not the server itself: plain Java with the JDK's HTTP
 * server, data in memory, only the paths the app calls. Start it with
 *   java stubs/standin/TordebexStandIn.java PORT [HTTPS_PORT]
 * It listens on 127.0.0.1. With HTTPS_PORT it also serves the same paths over HTTPS with a
 * self-signed key made by the JDK's keytool (the self-update download takes https alone).
 *
 * Every path but /, /api/app-config, /files/ and /admin/ needs "Authorization: Bearer <token>" of a session.
 * The admin paths (POST, query parameters, JSON or file bytes as the body) feed it while it runs:
 *   /admin/session?token=T&uid=N          a session, as the page hands it to Bridge.setSession
 *   /admin/message?uid=N                  a message (JSON object; the server gives it its id)
 *   /admin/chat?uid=N                     a chat (JSON object with its id)
 *   /admin/upload?name=F                  a file served at /uploads/F and /files/F
 *   /admin/call?uid=N&callId=C&name=X&video=false   a ringing call; /admin/end-call?callId=C
 *   /admin/sim?uid=N&answer=ok|loggedOut|sim_logout  the next SIM check answers
 *   /admin/config?server=S                what /api/app-config names as the server
 * GET /admin/log lists what the app reported (acks, ring reports, tokens, locations, declines,
 * SIM checks), one JSON string per request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TordebexStandIn {
    private final Map<String, Long> sessions = new HashMap<>();
    /** Per uid: message id to its JSON, and chat id to its JSON. */
    private final Map<Long, TreeMap<Long, String>> messages = new HashMap<>();
    private final Map<Long, TreeMap<Long, String>> chats = new HashMap<>();
    /** Ringing calls: call id to {uid, JSON}. */
    private final Map<String, Object[]> calls = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<Long, String> simAnswer = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private String configServer = "";
    private long lastId = 0;
    private final List<HttpServer> servers = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        TordebexStandIn s = new TordebexStandIn();
        s.start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : -1);
        System.out.println("Tordebex stand-in server on http://127.0.0.1:" + s.port(0)
            + (args.length > 1 ? " and https://127.0.0.1:" + s.port(1) : ""));
    }

    /** Listens on 127.0.0.1; port 0 takes a free one, httpsPort -1 serves no HTTPS. */
    public void start(int port, int httpsPort) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        servers.add(http);
        if (httpsPort >= 0) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
            servers.add(https);
        }
        for (HttpServer s : servers) {
            s.createContext("/", this::handle);
            s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            s.start();
        }
    }

    public int port(int which) { return servers.get(which).getAddress().getPort(); }

    public void stop() { for (HttpServer s : servers) s.stop(0); }

    /** A key pair made by keytool for 127.0.0.1, in a keystore of its own. */
    private static SSLContext selfSigned() throws Exception {
        File ks = File.createTempFile("tordebex-standin", ".p12");
        ks.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
            "-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin").inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, "standin".toCharArray()); }
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) { in.transferTo(b); }
        return b.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    private static void json(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    private synchronized void note(String path, long uid, byte[] body) {
        log.add(quote(path + " uid=" + uid + " " + new String(body, StandardCharsets.UTF_8)));
        notifyAll();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex);
            if (path.equals("/")) { send(ex, 200, "text/html", "<!doctype html><title>Tordebex stand-in</title>".getBytes(StandardCharsets.UTF_8)); return; }
            if (path.equals("/api/app-config")) { json(ex, 200, "{\"app\":\"tordebex\",\"server\":" + quote(configServer) + "}"); return; }
            if (path.startsWith("/admin/")) { admin(ex, path.substring(7), q); return; }
            if (path.startsWith("/files/")) { api(ex, path, q, 0); return; }   // the self-update download
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Long uid;
            synchronized (this) { uid = auth == null || !auth.startsWith("Bearer ") ? null : sessions.get(auth.substring(7)); }
            if (uid == null) { json(ex, 401, "{\"error\":\"unauthorized\"}"); return; }
            api(ex, path, q, uid);
        } catch (Exception e) {
            json(ex, 400, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private void admin(HttpExchange ex, String what, Map<String, String> q) throws Exception {
        byte[] body = body(ex);
        String text = new String(body, StandardCharsets.UTF_8).trim();
        long uid = q.containsKey("uid") ? Long.parseLong(q.get("uid")) : 0;
        synchronized (this) {
            switch (what) {
                case "session": sessions.put(q.get("token"), uid); break;
                case "message": {
                    long id = ++lastId;
                    String rest = text.substring(1).trim();
                    messages.computeIfAbsent(uid, u -> new TreeMap<>()).put(id,
                        "{\"id\":" + id + (rest.equals("}") ? "" : ",") + rest);
                    json(ex, 200, "{\"id\":" + id + "}");
                    notifyAll();
                    return;
                }
                case "chat": {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(text);
                    if (!m.find()) throw new IllegalArgumentException("a chat needs an id");
                    chats.computeIfAbsent(uid, u -> new TreeMap<>()).put(Long.parseLong(m.group(1)), text);
                    break;
                }
                case "upload": files.put(q.get("name"), body); break;
                case "call":
                    calls.put(q.get("callId"), new Object[]{ uid, "{\"callId\":" + quote(q.get("callId")) + ",\"from\":{\"name\":"
                        + quote(q.getOrDefault("name", "Caller")) + "},\"video\":" + "true".equals(q.get("video")) + "}" });
                    notifyAll();
                    break;
                case "end-call": calls.remove(q.get("callId")); notifyAll(); break;
                case "sim": simAnswer.put(uid, q.getOrDefault("answer", "ok")); break;
                case "config": configServer = q.getOrDefault("server", ""); break;
                case "log": json(ex, 200, "[" + String.join(",", log) + "]"); return;
                default: json(ex, 404, "{\"error\":\"unknown\"}"); return;
            }
        }
        json(ex, 200, "{\"ok\":true}");
    }

    private String callsOf(long uid) {
        List<String> out = new ArrayList<>();
        for (Object[] c : calls.values()) if ((Long) c[0] == uid) out.add((String) c[1]);
        return "[" + String.join(",", out) + "]";
    }

    private void api(HttpExchange ex, String path, Map<String, String> q, long uid) throws Exception {
        byte[] body = ex.getRequestMethod().equals("POST") ? body(ex) : new byte[0];
        TreeMap<Long, String> msgs;
        synchronized (this) { msgs = messages.computeIfAbsent(uid, u -> new TreeMap<>()); }
        if (path.equals("/api/push/poll")) {
            // Without since the app starts from now; with it, new messages or a ringing call answer
            // at once, else the request is held for up to wait seconds.
            long since = q.containsKey("since") ? Long.parseLong(q.get("since")) : -1;
            long until = System.currentTimeMillis() + 1000L * Math.min(25, Long.parseLong(q.getOrDefault("wait", "0")));
            String answer;
            synchronized (this) {
                while (since >= 0 && msgs.tailMap(since, false).isEmpty() && callsOf(uid).equals("[]")
                        && System.currentTimeMillis() < until) wait(Math.max(1, until - System.currentTimeMillis()));
                String list = since < 0 ? "" : String.join(",", msgs.tailMap(since, false).values());
                answer = "{\"calls\":" + callsOf(uid) + ",\"messages\":[" + list + "],\"lastId\":" + lastId + "}";
            }
            json(ex, 200, answer);
        } else if (path.equals("/api/sync/messages")) {
            long since = Long.parseLong(q.getOrDefault("since", "0"));
            int limit = Integer.parseInt(q.getOrDefault("limit", "300"));
            List<String> page = new ArrayList<>();
            long last = since;
            boolean more;
            synchronized (this) {
                for (Map.Entry<Long, String> e : msgs.tailMap(since, false).entrySet()) {
                    if (page.size() == limit) break;
                    page.add(e.getValue()); last = e.getKey();
                }
                more = !msgs.tailMap(last, false).isEmpty();
            }
            json(ex, 200, "{\"messages\":[" + String.join(",", page) + "],\"lastId\":" + last + ",\"more\":" + more + "}");
        } else if (path.equals("/api/sync/chats")) {
            synchronized (this) { json(ex, 200, "[" + String.join(",", chats.computeIfAbsent(uid, u -> new TreeMap<>()).values()) + "]"); }
        } else if (path.startsWith("/uploads/") || path.startsWith("/files/")) {
            byte[] f;
            synchronized (this) { f = files.get(path.substring(path.indexOf('/', 1) + 1)); }
            if (f == null) json(ex, 404, "{\"error\":\"not found\"}");
            else send(ex, 200, "application/octet-stream", f);
        } else if (path.equals("/api/push/fcm-token")) {
            note(path, uid, body);
            json(ex, 200, "{\"enabled\":true}");
        } else if (path.equals("/api/push/received") || path.equals("/api/push/ring-report") || path.equals("/api/rider/loc")) {
            note(path, uid, body);
            json(ex, 200, "{\"ok\":true}");
        } else if (path.startsWith("/api/push/calls/") && path.endsWith("/decline")) {
            synchronized (this) { calls.remove(path.substring(16, path.length() - 8)); }
            note(path, uid, body);
            json(ex, 200, "{\"ok\":true}");
        } else if (path.equals("/api/sim/check")) {
            note(path, uid, body);
            String a;
            synchronized (this) { a = simAnswer.getOrDefault(uid, "ok"); }
            if (a.equals("sim_logout")) json(ex, 401, "{\"code\":\"sim_logout\"}");
            else if (a.equals("loggedOut")) json(ex, 200, "{\"loggedOut\":true,\"reason\":\"server\"}");
            else json(ex, 200, "{\"ok\":true}");
        } else {
            json(ex, 404, "{\"error\":\"not found\"}");
        }
    }
}
