// Stands in for the app's backend and the fixed hosts its code calls, which can't be had: a small
// working server on 127.0.0.1 (JDK HTTP server + Gson), state in memory from stubs/server/seed.json.
//   http://127.0.0.1:18080  the backend (assets/config.xml networkSettings host and port)
//   https://127.0.0.1:443   login.telcorp.example, login.northwind.example, login.provider.example,
//                           roads.googleapis.com (certificate target/server/server.p12, tools/server-cert.sh)
//   http://127.0.0.1:9102   campaigns.example
// The run maps those names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/server/hosts and trusts the
// certificate with -Djavax.net.ssl.trustStore=target/server/trust.p12.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {
    public static final int BACKEND_PORT = 18080, HTTPS_PORT = 443, CAMPAIGN_PORT = 9102;
    private static final String HOST = "127.0.0.1";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final State state;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "replacement-server");
        t.setDaemon(true);
        return t;
    });

    private ReplacementServer(State state) {
        this.state = state;
    }

    /**
     * Starts the three listeners with fresh state from the seed (system property server.seed, default
     * stubs/server/seed.json) and the certificate (server.keystore, default target/server/server.p12).
     */
    public static ReplacementServer start() throws IOException, GeneralSecurityException {
        ReplacementServer server = new ReplacementServer(
                new State(Path.of(System.getProperty("server.seed", "stubs/server/seed.json"))));
        try {
            server.listen(Path.of(System.getProperty("server.keystore", "target/server/server.p12")),
                    System.getProperty("server.virtualFolder"));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    private void listen(Path keystore, String virtualFolder) throws IOException, GeneralSecurityException {
        Backend backend = new Backend(state);
        FixedHosts fixedHosts = new FixedHosts(state);

        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, BACKEND_PORT), 0);
        http.createContext("/", exchange -> serve(exchange, virtualFolder, call -> backend.handle(call)));
        add(http);

        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> serve(exchange, null, call -> fixedHosts.handle(call)));
        add(https);

        HttpServer campaigns = HttpServer.create(new InetSocketAddress(HOST, CAMPAIGN_PORT), 0);
        campaigns.createContext("/", exchange -> serve(exchange, null, call -> fixedHosts.handle(call)));
        add(campaigns);
    }

    private void add(HttpServer server) {
        server.setExecutor(pool);
        server.start();
        servers.add(server);
    }

    private interface Handler {
        void handle(Call call) throws IOException;
    }

    private static void serve(HttpExchange exchange, String virtualFolder, Handler handler) {
        try {
            handler.handle(new Call(exchange, virtualFolder));
        } catch (Exception e) {
            System.err.println("replacement server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " failed: " + e);
            try {
                byte[] text = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, text.length);
                exchange.getResponseBody().write(text);
            } catch (IOException | RuntimeException ignored) {
                // the reply had already started
            }
        } finally {
            exchange.close();
        }
    }

    /** The server's state: what the calls wrote, and the few things only tests may do (State's public methods). */
    public State state() {
        return state;
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer server = start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Replacement server: backend http://" + HOST + ":" + BACKEND_PORT + ", fixed hosts https://" + HOST + ":"
                + HTTPS_PORT + " and http://" + HOST + ":" + CAMPAIGN_PORT);
        Thread.currentThread().join();
    }
}
