// Part of the replacement server for the app's backend (a stand-in): start and stop, the HTTP,
// HTTPS and Socket.IO listeners on 127.0.0.1, and the routing of requests.
//   HTTP 18080:  /api/... (Class A), /bz/... (Class B), /static, /images, payment pages
//   HTTPS 443:   /v2/public/api/... for the fixed api.*.example hosts, and the splash image
//   8080:        Socket.IO (socket.shop.example)
// System properties: stubserver.seed (default stubs/server/seed.json) and stubserver.keystore
// (default target/stub-server.jks, made with the JDK's keytool when missing; also the trust store).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {

    static final String HOST = "127.0.0.1";
    static final int HTTP_PORT = 18080;
    static final int HTTPS_PORT = 443;
    static final int SOCKET_PORT = 8080;
    static final String HTTP_BASE = "http://" + HOST + ":" + HTTP_PORT;
    private static final String PASSWORD = "changeit";

    private static ReplacementServer running;

    private final Store store;
    private final LegacyApi legacy;
    private final BzApi bz;
    private final MobileApi mobile;
    private final Pages pages;
    private final SocketEvents socket;
    private final ExecutorService executor;
    private HttpServer http;
    private HttpsServer https;

    private ReplacementServer() throws Exception {
        store = new Store(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
        store.load();
        legacy = new LegacyApi(store);
        bz = new BzApi(store);
        mobile = new MobileApi(store, legacy);
        pages = new Pages(store, legacy);
        socket = new SocketEvents(HOST, SOCKET_PORT);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (running != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        ReplacementServer server = null;
        try {
            server = new ReplacementServer();
            server.listen();
            running = server;
        } catch (Exception e) {
            if (server != null) {
                server.close();
            }
            throw new IllegalStateException("replacement server did not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    private void close() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        socket.stop();
        executor.shutdownNow();
    }

    /** Reloads the state from the seed file (and forgets the Socket.IO events). */
    public static synchronized void reset() {
        start();
        try {
            synchronized (running.store) {
                running.store.load();
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed not loaded: " + e, e);
        }
        running.socket.clear();
    }

    /** The Socket.IO events received so far, as "event:transaction number". */
    public static synchronized List<String> socketEvents() {
        start();
        return running.socket.events();
    }

    /** For tests: the rows of a table of the server's state, as JSON text. */
    public static synchronized String table(String name) {
        start();
        synchronized (running.store) {
            return new org.json.JSONArray(running.store.rows(name)).toString();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.err.println("[stub-server] listening: " + HTTP_BASE + ", https://" + HOST + ":" + HTTPS_PORT
                + ", socket.io " + HOST + ":" + SOCKET_PORT);
        Thread.currentThread().join();
    }

    private void listen() throws Exception {
        http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 50);
        http.createContext("/", this::exchange);
        http.setExecutor(executor);
        https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::exchange);
        https.setExecutor(executor);
        http.start();
        https.start();
        socket.start();
    }

    // ---- TLS

    private static SSLContext sslContext() throws Exception {
        File file = new File(System.getProperty("stubserver.keystore", "target/stub-server.jks"));
        if (!file.exists()) {
            makeKeystore(file);
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx;
        try {
            ctx = SSLContext.getInstance("TLS", "SunJSSE");
        } catch (Exception e) {
            ctx = SSLContext.getInstance("TLS");
        }
        ctx.init(kmf.getKeyManagers(), null, null);
        initJsse(ctx);
        return ctx;
    }

    /**
     * Loads the JDK's TLS classes now. Their static set-up looks up EC parameters from the first
     * security provider; under Robolectric that is Conscrypt, which refuses some of the JDK's curves,
     * so Conscrypt is set aside while the first engine is made.
     */
    private static void initJsse(SSLContext ctx) {
        Provider[] providers = Security.getProviders();
        List<Provider> removed = new ArrayList<>();
        for (Provider p : providers) {
            if (p.getName().startsWith("Conscrypt")) {
                Security.removeProvider(p.getName());
                removed.add(p);
            }
        }
        try {
            ctx.createSSLEngine();
        } finally {
            for (Provider p : removed) {
                Security.insertProviderAt(p, 1 + java.util.Arrays.asList(providers).indexOf(p));
            }
        }
    }

    /** A self-signed certificate for the hosts the app names, made by the JDK's keytool. */
    private static void makeKeystore(File file) throws IOException, InterruptedException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stubserver", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=api.shop.example",
                "-ext", "SAN=dns:api.groupbuyer.example,dns:api.shop.example,dns:api.marketplace.example,"
                        + "dns:api.payments.example,dns:api.dealshop.example,dns:image.dealhub.example,"
                        + "dns:localhost,ip:127.0.0.1",
                "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD, "-storetype", "JKS")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        if (p.waitFor() != 0 || !file.exists()) {
            throw new IOException("keytool could not make " + file);
        }
    }

    // ---- requests

    private void exchange(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req(ex);
            System.err.println("[stub-server] " + r.method + " " + r.path);
            res = route(r);
        } catch (Exception e) {
            e.printStackTrace();
            res = new Res(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
        }
        if (res == null) {
            res = Res.notFound();
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    private Res route(Req r) throws Exception {
        String p = r.path;
        if (p.startsWith("/images/") || p.startsWith("/facebook/profile/")) {
            return pages.handle(r);
        }
        synchronized (store) {
            if (p.startsWith("/api/payment") || p.equals("/api/barcode/image")) {
                return pages.handle(r);
            }
            if (p.startsWith("/api/")) {
                return legacy.handle(r, p.substring("/api/".length()));
            }
            if (p.startsWith("/bz/")) {
                return bz.handle(r, p.substring("/bz/".length()));
            }
            if (p.startsWith("/v2/public/api/")) {
                return mobile.handle(r, p.substring("/v2/public/api/".length()));
            }
            return pages.handle(r);
        }
    }
}
