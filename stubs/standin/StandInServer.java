package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN, NOT THE REAL SERVERS: a small HTTP (port 80) and HTTPS (port 443) server on this
 * machine's loopback (127.0.0.1, or -Dstandin.address) that answers the requests the app makes to its maker's servers (all on
 * *.example hosts, which cannot be reached here). The run maps those hosts to 127.0.0.1 with
 * -Djdk.net.hosts.file and trusts this server's certificate (the key pair in
 * -Djavax.net.ssl.trustStore), so the app's URLs stay as they are.
 *
 * Answers come from the data files in stubs/standin/data (-Dstandin.data):
 *   GET  settings.editor.example/api/settings   settings.json (analytics settings)
 *   GET  api.editor.example/location            location.json
 *   GET  api.service.example/settings?app=...   cloud_settings.json (the app's Settings)
 *   GET  analytics.example/api/v1/experiments   experiments.json
 *   POST analytics.example/requests, .../crash, crash-reports.example/crash,
 *        t27.exception-service.example/services/exception.php      accepted, {"status": "OK"}
 *   POST analytics.example/<any other path>     an event batch: {"status": "OK"} when it is a JSON
 *                                               array of {"header": {...}, ...}, else 400
 *   POST api.photos.example/oauth2/token        {"access_token": PHOTOS_TOKEN} for client credentials
 *   POST api.photos.example/files?token=...     {"url": ".../files/N/myFile.gif"} with that token, else 401
 *   GET  anything else                          the file data/files/HOST/PATH, else 404
 * Every request is kept, one file each, in -Dstandin.dir/received (read with received()); a test
 * may make a URL fail with setFault(). Both live on disk, so any class loader or process sees them.
 *
 * In a test: StandInServer.ensureStarted(). As its own process (after a build), for test runs
 * with -Dstandin.external=true:
 *   java -cp target/classes -Djavax.net.ssl.trustStore=target/standin.p12
 *        -Djavax.net.ssl.trustStorePassword=changeit standin.StandInServer
 */
public final class StandInServer {
    private static final String OK = "{\"status\": \"OK\"}";
    private static final AtomicLong SEQUENCE = new AtomicLong();
    /** The token the photos API stand-in hands out and takes. */
    public static final String PHOTOS_TOKEN = "standin-photos-token";
    private static HttpServer http;
    private static HttpsServer https;

    /** One request as the server received it. */
    public static final class Received {
        public final long time;
        public final String method;
        public final String url;
        public final Map<String, String> headers;
        public final String body;

        Received(long time, String method, String url, Map<String, String> headers, String body) {
            this.time = time;
            this.method = method;
            this.url = url;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + url;
        }
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("stand-in servers up on " + System.getProperty("standin.serving") + ":" + httpPort() + " and :" + httpsPort());
        Thread.currentThread().join();
    }

    /**
     * Starts the server unless this JVM (or another process) already serves the ports: the
     * received requests and faults are on disk, so whichever instance answers, all see the same.
     */
    public static synchronized void ensureStarted() throws Exception {
        if (http != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/standin.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Builds the JDK's TLS tables now, before another security provider (Robolectric puts
        // Conscrypt first) can make them fail; later handshakes would die otherwise.
        tls.createSSLEngine();
        // the address the hosts file maps the hosts to (127.0.0.1 unless -Dstandin.address names another
        // loopback address, so that test runs side by side each have their own)
        InetAddress address = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"));
        HttpServer plain;
        HttpsServer secure;
        try {
            plain = HttpServer.create(new InetSocketAddress(address, httpPort()), 50);
            secure = HttpsServer.create(new InetSocketAddress(address, httpsPort()), 50);
        } catch (BindException taken) {
            // served already by this JVM (from another class loader) or, on purpose, by a process of its own
            if (System.getProperty("standin.serving") != null || Boolean.getBoolean("standin.external")) {
                return;
            }
            throw new IllegalStateException(address + ":" + httpPort() + "/" + httpsPort() + " is taken by another"
                    + " process (another test run?); run with -Dstandin.address=127.0.0.N", taken);
        }
        System.setProperty("standin.serving", address.getHostAddress());
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        deleteAll(dir("received"));
        deleteAll(dir("faults"));
        for (HttpServer server : new HttpServer[]{plain, secure}) {
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        http = plain;
        https = secure;
    }

    /** All requests received since the server started or clearReceived(), oldest first. */
    public static List<Received> received() throws IOException {
        File[] files = dir("received").listFiles((d, name) -> name.endsWith(".req"));
        Arrays.sort(files);
        List<Received> list = new ArrayList<>();
        for (File file : files) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            int end = text.indexOf("\n\n");
            String[] lines = text.substring(0, end).split("\n");
            String[] first = lines[1].split(" ", 2);
            Map<String, String> headers = new LinkedHashMap<>();
            for (int i = 2; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                headers.put(lines[i].substring(0, colon).toLowerCase(), lines[i].substring(colon + 1).trim());
            }
            list.add(new Received(Long.parseLong(lines[0]), first[0], first[1], headers, text.substring(end + 2)));
        }
        return list;
    }

    public static void clearReceived() throws IOException {
        deleteAll(dir("received"));
    }

    /** Until clearFault, a request to hostAndPath (e.g. "analytics.example/events") gets status and body. */
    public static void setFault(String hostAndPath, int status, String body) throws IOException {
        Files.write(faultFile(hostAndPath).toPath(), (status + "\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    public static void clearFault(String hostAndPath) {
        faultFile(hostAndPath).delete();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String method = exchange.getRequestMethod();
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = readAll(in);
            record(exchange, method, host, path, query, body);

            File fault = faultFile(host + path);
            if (fault.exists()) {
                String text = new String(Files.readAllBytes(fault.toPath()), StandardCharsets.UTF_8);
                int newline = text.indexOf('\n');
                send(exchange, Integer.parseInt(text.substring(0, newline)), text.substring(newline + 1));
                return;
            }
            if ("GET".equals(method)) {
                answerGet(exchange, host, path, query);
            } else if ("POST".equals(method)) {
                answerPost(exchange, host, path, new String(body, StandardCharsets.UTF_8));
            } else {
                send(exchange, 405, "{\"status\": \"error\", \"message\": \"method not allowed\"}");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"status\": \"error\", \"message\": \"" + e + "\"}");
        }
    }

    private static void answerGet(HttpExchange exchange, String host, String path, String query) throws IOException {
        String data = null;
        if (host.equals("settings.editor.example") && path.equals("/api/settings")) {
            data = "settings.json";
        } else if (host.equals("api.editor.example") && path.equals("/location")) {
            data = "location.json";
        } else if (host.equals("api.service.example") && path.equals("/settings")) {
            if (query == null || !query.contains("app=")) {
                send(exchange, 400, "{\"status\": \"error\", \"message\": \"app is required\"}");
                return;
            }
            data = "cloud_settings.json";
        } else if (host.equals("analytics.example") && path.equals("/api/v1/experiments")) {
            data = "experiments.json";
        }
        File file = data != null ? new File(dataDir(), data) : new File(new File(dataDir(), "files"), host + path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(new File(dataDir()).getCanonicalPath())) {
            send(exchange, 404, "{\"status\": \"error\", \"message\": \"not found\"}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String type = data != null || file.getName().endsWith(".json") ? "application/json; charset=utf-8"
                : file.getName().endsWith(".png") ? "image/png"
                : file.getName().endsWith(".jpg") ? "image/jpeg"
                : file.getName().endsWith(".zip") ? "application/zip" : "application/octet-stream";
        send(exchange, 200, type, bytes);
    }

    private static void answerPost(HttpExchange exchange, String host, String path, String body) throws IOException {
        boolean report = (host.equals("analytics.example") && (path.equals("/requests") || path.equals("/crash")))
                || (host.equals("crash-reports.example") && path.equals("/crash"))
                || (host.equals("t27.exception-service.example") && path.equals("/services/exception.php"));
        if (report) {
            send(exchange, 200, OK);
        } else if (host.equals("api.photos.example") && path.equals("/oauth2/token")) {
            // the photos API's client-credentials token (ShareHelper)
            boolean valid = body.contains("grant_type=client_credentials");
            send(exchange, valid ? 200 : 400, valid ? "{\"access_token\": \"" + PHOTOS_TOKEN + "\"}"
                    : "{\"status\": \"error\", \"message\": \"bad grant\"}");
        } else if (host.equals("api.photos.example") && path.equals("/files")) {
            // an upload with that token: where the file can be seen
            boolean valid = ("token=" + PHOTOS_TOKEN).equals(exchange.getRequestURI().getRawQuery());
            send(exchange, valid ? 200 : 401, valid ? "{\"url\": \"https://api.photos.example/files/"
                    + SEQUENCE.incrementAndGet() + "/myFile.gif\"}" : "{\"status\": \"error\", \"message\": \"bad token\"}");
        } else if (host.equals("analytics.example")) {
            // An event batch: a JSON array of payloads, each an object that starts with its header.
            String batch = body.trim();
            boolean valid = batch.startsWith("[{") && batch.endsWith("}]") && batch.contains("\"header\":{");
            send(exchange, valid ? 200 : 400, valid ? OK : "{\"status\": \"error\", \"message\": \"bad batch\"}");
        } else {
            send(exchange, 404, "{\"status\": \"error\", \"message\": \"not found\"}");
        }
    }

    private static void record(HttpExchange exchange, String method, String host, String path, String query, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append(System.currentTimeMillis()).append('\n');
        head.append(method).append(' ').append(exchange instanceof HttpsExchange ? "https://" : "http://")
                .append(host).append(path).append(query != null ? "?" + query : "").append('\n');
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            head.append(header.getKey()).append(": ").append(String.join(",", header.getValue())).append('\n');
        }
        head.append('\n');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        File dir = dir("received");
        String name = String.format("%d-%06d", System.currentTimeMillis(), SEQUENCE.incrementAndGet());
        File tmp = new File(dir, name + ".tmp");
        Files.write(tmp.toPath(), out.toByteArray());
        Files.move(tmp.toPath(), new File(dir, name + ".req").toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static File faultFile(String hostAndPath) {
        try {
            return new File(dir("faults"), URLEncoder.encode(hostAndPath, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File dir(String name) {
        File dir = new File(System.getProperty("standin.dir", "target/standin"), name);
        dir.mkdirs();
        return dir;
    }

    private static String dataDir() {
        return System.getProperty("standin.data", "stubs/standin/data");
    }

    private static int httpPort() {
        return Integer.getInteger("standin.httpPort", 80);
    }

    private static int httpsPort() {
        return Integer.getInteger("standin.httpsPort", 443);
    }

    private static void deleteAll(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
