// Stand-in for the maker's web server (api.vendor.example, docs.vendor.example, downloads.example).
// The app reaches it unchanged through the JVM settings -Djdk.net.hosts.file=stubs/server/hosts (the three names
// on 127.0.0.1), -Djavax.net.ssl.trustStore=target/stub-tls.p12 -Djavax.net.ssl.trustStorePassword=stubtls
// (made by stubs/server/make-cert.sh). HTTP listens on port 80, HTTPS on 443, the ports the app's URLs name.
//
// What it answers, all read from the data folder at each request, so a person may edit it before or during a try:
// - /service_api/NAME.do and /products/NAME: the JSON file NAME_V1_V2...json, where V1, V2... are the query
//   values in their order, dropping values from the end until a file exists (updateVersion.do?type=T10 ->
//   updateVersion_T10.json; isEnabled?productName=T10&deviceId=AABBCCDDEEFF&deviceLocation=... ->
//   isEnabled_T10_AABBCCDDEEFF.json, else isEnabled_T10.json, else isEnabled.json); no file gives 404.
// - /files/PATH and /myfiles/PATH: the file files/PATH; for PATH X.zip with no such file but a folder files/X,
//   the folder's files zipped on the fly.
// - /general/NAME: a small HTML page titled NAME (the document pages of GlobalUtil).
package stubs.server;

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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebServer {
    /** Password of the key store, as make-cert.sh sets it. */
    public static final String PASSWORD = "stubtls";
    /**
     * Name of the thread that holds the running servers. Robolectric loads this class once per sandbox, so the
     * running state is kept JVM-wide by this thread rather than in a static field.
     */
    private static final String HOLDER = "stub-web-server";

    private WebServer() {
    }

    /** Starts the servers on the data folder (normally stubs/server); does nothing when they already run. */
    public static synchronized void start(File dataDir) throws Exception {
        if (holder() != null) return;
        SSLContext tls = sslContext();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-web");
            t.setDaemon(true);
            return t;
        });
        List<HttpServer> servers = new ArrayList<>();
        try {
            servers.add(HttpServer.create(new InetSocketAddress(loopback, 80), 0));
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            servers.add(https);
        } catch (IOException e) {
            servers.forEach(s -> s.stop(0));
            throw e;
        }
        for (HttpServer s : servers) {
            s.createContext("/", ex -> handle(ex, dataDir));
            s.setExecutor(pool);
            s.start();
        }
        Thread holder = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                servers.forEach(s -> s.stop(0));
                pool.shutdown();
            }
        }, HOLDER);
        holder.start();
    }

    /** Stops the servers, whichever sandbox started them. */
    public static synchronized void stop() throws InterruptedException {
        Thread holder = holder();
        if (holder == null) return;
        holder.interrupt();
        holder.join();
    }

    private static Thread holder() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(HOLDER) && t.isAlive()) return t;
        }
        return null;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-tls.p12")) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    private static void handle(HttpExchange ex, File dataDir) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            File files = new File(dataDir, "files");
            if (path.startsWith("/service_api/") || path.startsWith("/products/")) {
                answer(ex, dataDir, path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.do$", ""));
            } else if (path.startsWith("/files/") || path.startsWith("/myfiles/")) {
                file(ex, files, path.substring(path.indexOf('/', 1) + 1));
            } else if (path.startsWith("/general/")) {
                String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[<>&\"]", "");
                send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                        + name + "</title></head><body><h1>" + name + "</h1><p>Document page of the stand-in server.</p>"
                        + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Sends the JSON file picked by the endpoint name and the query values (see the comment at the top). */
    private static void answer(HttpExchange ex, File dataDir, String name) throws IOException {
        List<String> values = new ArrayList<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            values.add(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        }
        for (int n = values.size(); n >= 0; n--) {
            String key = n == 0 ? "" : "_" + String.join("_", values.subList(0, n));
            File json = new File(dataDir, name + key + ".json");
            if (!key.contains("/") && json.isFile()) {
                send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(json.toPath()));
                return;
            }
        }
        send(ex, 404, "text/plain", ("no answer file for " + name).getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange ex, File files, String rel) throws IOException {
        File f = new File(files, rel);
        File folder = new File(files, rel.replaceFirst("\\.zip$", ""));
        if (!f.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else if (f.isFile()) {
            send(ex, 200, type(rel), Files.readAllBytes(f.toPath()));
        } else if (rel.endsWith(".zip") && folder.isDirectory()) {
            send(ex, 200, "application/zip", zip(folder));
        } else {
            send(ex, 404, "text/plain", ("no file " + rel).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The folder's files as one zip, entries named by file name, in name order. */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] entries = folder.listFiles(File::isFile);
            Arrays.sort(entries);
            for (File entry : entries) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(Files.readAllBytes(entry.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String type(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (name.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    /** Sends the whole body with its length, so downloads can report progress. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
