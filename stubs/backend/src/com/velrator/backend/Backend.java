package com.velrator.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend (the *.example hosts the app talks to). One small server on
 * 127.0.0.1, the same on every host name:
 * https 443: POST /pds/api/{store,cat,album,info,searchnew,news,feedback,incentive,offer,signup,usage,expiry}
 * (JSON, answered from catalogue.json and the request), GET /cert (the server certificate, PEM),
 * GET /test.html and the other pages of catalogue.json;
 * http 80: songs at rqKey/quality/uid (rqKey = http://tunebox.example/m/songId; Range honoured),
 * offer audio /audio/name, images /img/name (PNG placeholders).
 * Both ports also answer the test controls: GET /_ping, GET /_posted/endpoint (the JSON request
 * bodies posted there, oldest first; "media" lists the song requests), POST /_config
 * {"minVersion","currentVersion","expiry":{songId:yyyyMMdd}}, POST /_reset.
 * Start: Backend.main (files from -Dbackend.dir, else stubs/backend), or Backend.ensureRunning()
 * from a test, which starts it in a child JVM (under Robolectric, Conscrypt in the test JVM would
 * get in the way of the server's TLS).
 */
public final class Backend {
    static final String PASSWORD = "changeit";
    static final byte[] LOOPBACK = {127, 0, 0, 1};

    private final Catalogue cat;
    private final SSLContext ssl;
    private final byte[] certPem;

    Backend(Path dir) throws Exception {
        cat = new Catalogue(dir.resolve("catalogue.json"));
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(dir.resolve("keystore.jks"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        byte[] der = ks.getCertificate(ks.aliases().nextElement()).getEncoded();
        certPem = ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    void start(InetAddress host, int httpsPort, int httpPort) throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(host, httpsPort), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(host, httpPort), 64);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", this::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dir = dataDir();
        new Backend(dir).start(InetAddress.getByAddress(LOOPBACK), 443, 80);
        System.out.println("Backend stand-in on 127.0.0.1: https 443, http 80; data " + dir);
        if (Arrays.asList(args).contains("--exit-on-eof")) { // started by a test JVM: end when it ends
            while (System.in.read() >= 0) {
                // nothing is sent; EOF means the parent is gone
            }
            System.exit(0);
        }
    }

    // ---- serving

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String[] p = path.split("/");
            String first = p.length > 1 ? p[1] : "";
            if (path.startsWith("/pds/api/") && p.length == 4) api(ex, p[3], body);
            else if (path.equals("/cert")) send(ex, 200, "application/x-pem-file", certPem);
            else if (first.startsWith("_")) control(ex, first, p.length > 2 ? p[2] : null, body);
            else if (first.equals("m") && p.length == 5) media(ex, path, p[2], p[3]);
            else if (first.equals("img") && p.length == 3) bytes(ex, "image/png", Media.png(p[2]));
            else if (first.equals("audio") && p.length == 3) bytes(ex, "audio/wav", Media.wav(p[2].hashCode(), 3, "m"));
            else if (p.length == 2 && cat.data.pages.containsKey(first)) {
                send(ex, 200, "text/html; charset=utf-8", cat.data.pages.get(first).getBytes(StandardCharsets.UTF_8));
            } else json(ex, 404, Catalogue.obj("errorCode", "ERR_NOT_FOUND"));
        } catch (IOException e) {
            // the client went away (the app's download code drops its first connection unread)
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                json(ex, 500, Catalogue.obj("errorCode", "ERR_SERVER"));
            } catch (IOException | RuntimeException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String name, byte[] body) throws IOException {
        JsonObject rq = parse(body);
        if (rq == null) {
            json(ex, 400, Catalogue.obj("errorCode", "ERR_BAD_REQUEST"));
            return;
        }
        cat.record(name, rq);
        JsonObject ans = cat.answer(name, rq);
        json(ex, ans == null ? 404 : 200, ans == null ? Catalogue.obj("errorCode", "ERR_NOT_FOUND") : ans);
    }

    private void control(HttpExchange ex, String what, String arg, byte[] body) throws IOException {
        switch (what) {
            case "_ping": send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.US_ASCII)); break;
            case "_posted": json(ex, 200, arg == null ? Catalogue.GSON.toJsonTree(cat.posted.keySet()) : cat.posted(arg)); break;
            case "_config":
                JsonObject rq = body.length == 0 ? new JsonObject() : parse(body);
                if (rq == null) json(ex, 400, Catalogue.obj("errorCode", "ERR_BAD_REQUEST"));
                else json(ex, 200, cat.config(rq));
                break;
            case "_reset": cat.reset(); json(ex, 200, Catalogue.obj("status", true)); break;
            default: json(ex, 404, Catalogue.obj("errorCode", "ERR_NOT_FOUND"));
        }
    }

    private void media(HttpExchange ex, String path, String id, String quality) throws IOException {
        Catalogue.Song s = id.matches("\\d{1,18}") ? cat.songs.get(Long.parseLong(id)) : null;
        if (s == null || !Media.isQuality(quality)) {
            json(ex, 404, Catalogue.obj("errorCode", "ERR_NOT_FOUND"));
            return;
        }
        cat.record("media", Catalogue.obj("path", path, "method", ex.getRequestMethod(), "range", ex.getRequestHeaders().getFirst("Range")));
        bytes(ex, "application/octet-stream", cat.body(s, quality));
    }

    /** Sends data whole (200) or the part a "Range: bytes=from-[to]" header asks for (206, or 416 past the end). */
    private static void bytes(HttpExchange ex, String type, byte[] data) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = data.length - 1, code = 200;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
            String[] r = range.substring(6).split("-", -1);
            if (r[0].isEmpty()) from = Math.max(0, data.length - Integer.parseInt(r[1]));
            else {
                from = Integer.parseInt(r[0]);
                if (!r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
            }
            if (from >= data.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        send(ex, code, type, Arrays.copyOfRange(data, from, to + 1));
    }

    private static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Catalogue.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject parse(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- for tests

    /** Starts the server in a child JVM unless something answers on 127.0.0.1:443; waits until it answers. */
    public static synchronized void ensureRunning() {
        if (answers()) return;
        File log = new File(System.getProperty("java.io.tmpdir"), "velrator-backend.log");
        try {
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            Process child = new ProcessBuilder(java, "-Dbackend.dir=" + dataDir(), "-Djava.awt.headless=true",
                    "-cp", classPath(), Backend.class.getName(), "--exit-on-eof")
                    .redirectErrorStream(true).redirectOutput(log).start();
            Runtime.getRuntime().addShutdownHook(new Thread(child::destroy));
            long end = System.currentTimeMillis() + 30_000;
            while (!answers()) {
                if (!child.isAlive() || System.currentTimeMillis() > end) {
                    child.destroy();
                    throw new IllegalStateException("backend stand-in did not start; " + log + ":\n"
                            + (log.exists() ? Files.readString(log.toPath()) : ""));
                }
                Thread.sleep(100);
            }
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** The JSON bodies the app has posted to endpoint ("signup", "usage", ...; "media" for song requests). */
    public static JsonArray posted(String endpoint) {
        return JsonParser.parseString(control("GET", "/_posted/" + endpoint, null)).getAsJsonArray();
    }

    /** Sets the version gate: below minVersion ERR_UNSUPPORTED_VERSION, below currentVersion WARN_VERSION. */
    public static JsonObject setVersions(String minVersion, String currentVersion) {
        return config(Catalogue.obj("minVersion", minVersion, "currentVersion", currentVersion));
    }

    /** POST /_config, e.g. {"expiry": {"5001": "20200101"}}; answers the settings in force. */
    public static JsonObject config(JsonObject settings) {
        return JsonParser.parseString(control("POST", "/_config", settings.toString())).getAsJsonObject();
    }

    /** Forgets everything posted and every setting made through config. */
    public static void reset() {
        control("POST", "/_reset", "{}");
    }

    private static String control(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", 80, path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(2000);
            c.setReadTimeout(10_000);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in: " + method + " " + path, e);
        }
    }

    private static boolean answers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(InetAddress.getByAddress(LOOPBACK), 443), 1000);
            return "ok".equals(control("GET", "/_ping", null));
        } catch (IOException | IllegalStateException e) {
            return false;
        }
    }

    /** -Dbackend.dir, else stubs/backend above the working directory or above this class's location. */
    static Path dataDir() {
        String dir = System.getProperty("backend.dir");
        if (dir != null) return Paths.get(dir).toAbsolutePath();
        List<Path> starts = new ArrayList<>(List.of(Paths.get("").toAbsolutePath()));
        String root = root(Backend.class);
        if (root != null) starts.add(Paths.get(root));
        for (Path start : starts) {
            for (Path d = start; d != null; d = d.getParent()) {
                if (Files.exists(d.resolve("stubs/backend/catalogue.json"))) return d.resolve("stubs/backend");
            }
        }
        throw new IllegalStateException("stubs/backend/catalogue.json not found; set -Dbackend.dir");
    }

    /** This class and Gson from where they were loaded; the whole class path if that cannot be told. */
    private static String classPath() {
        String own = root(Backend.class), gson = root(JsonParser.class);
        return own != null && gson != null ? own + File.pathSeparator + gson : System.getProperty("java.class.path");
    }

    /** The class-path entry (directory or jar) a class comes from, or null. */
    private static String root(Class<?> c) {
        String res = c.getName().replace('.', '/') + ".class";
        URL u = c.getClassLoader() == null ? null : c.getClassLoader().getResource(res);
        if (u == null) return null;
        String s = u.toString();
        try {
            if (s.startsWith("jar:file:")) return Paths.get(URI.create(s.substring(4, s.indexOf("!/")))).toString();
            if (s.startsWith("file:")) return Paths.get(URI.create(s.substring(0, s.length() - res.length()))).toString();
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
