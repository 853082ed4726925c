// Stands in for the app's backend and the fixed hosts its code calls, which can't be had: a small
// working server on 127.0.0.1 (JDK HTTP server + Gson), state in memory from stubs/server/seed.json.
//   http://127.0.0.1:18080  the backend (assets/config.xml networkSettings host and port)
//   https://127.0.0.1:443   login.telcorp.example, login.northwind.example, login.provider.example,
//                           roads.googleapis.com (certificate target/server/server.p12, tools/server-cert.sh)
//   http://127.0.0.1:9102   campaigns.example
// The run maps those names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/server/hosts and trusts the
// certificate with -Djavax.net.ssl.trustStore=target/server/trust.p12. Port 443 is a plain TLS socket
// listener rather than the JDK's HttpsServer, which refuses the roads API's query as the app writes it
// (a raw '|' between the points) with 400.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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
    private ServerSocket tlsSocket;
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
        http.createContext("/", exchange -> serve(exchange, virtualFolder, backend::handle));
        add(http);

        HttpServer campaigns = HttpServer.create(new InetSocketAddress(HOST, CAMPAIGN_PORT), 0);
        campaigns.createContext("/", exchange -> serve(exchange, null, fixedHosts::handle));
        add(campaigns);

        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        tlsSocket = tls.getServerSocketFactory().createServerSocket(HTTPS_PORT, 50, InetAddress.getByName(HOST));
        pool.execute(() -> {
            while (!tlsSocket.isClosed()) {
                try {
                    Socket socket = tlsSocket.accept();
                    pool.execute(() -> serveTls(socket, fixedHosts::handle));
                } catch (IOException | RuntimeException e) {
                    // closed by stop(), or a client that went away
                }
            }
        });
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
        try (exchange) {
            // A path the app writes with "//" after the port (the web views' URLs with an empty virtual folder)
            // reads as a URI's authority: it is the path's first segment.
            URI uri = exchange.getRequestURI();
            String rawPath = uri.getRawAuthority() == null ? uri.getRawPath() : "//" + uri.getRawAuthority() + uri.getRawPath();
            Call call = new Call(exchange.getRequestMethod(), rawPath, uri.getRawQuery(),
                    exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes(), virtualFolder,
                    (status, headers, body) -> {
                        for (String[] h : headers) exchange.getResponseHeaders().add(h[0], h[1]);
                        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                        exchange.getResponseBody().write(body);
                    });
            handle(call, handler);
        } catch (IOException | RuntimeException e) {
            System.err.println("replacement server: " + exchange.getRequestURI() + ": " + e);
        }
    }

    /** One HTTP/1.1 request over TLS (a Content-Length body, no chunks), answered with Connection: close. */
    private static void serveTls(Socket socket, Handler handler) {
        try (socket) {
            socket.setSoTimeout(10_000);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int last4 = 0; last4 != 0x0d0a0d0a; ) { // up to the empty line after the headers
                int b = in.read();
                if (b < 0 || head.size() > 65_536) return;
                head.write(b);
                last4 = last4 << 8 | b;
            }
            String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
            String[] requestLine = lines[0].split(" ");
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) headers.computeIfAbsent(lines[i].substring(0, colon).trim(), k -> new ArrayList<>()).add(lines[i].substring(colon + 1).trim());
            }
            List<String> length = headers.get("Content-Length");
            byte[] body = in.readNBytes(length == null ? 0 : Integer.parseInt(length.get(0)));
            String target = requestLine[1];
            int q = target.indexOf('?');
            OutputStream out = socket.getOutputStream();
            Call call = new Call(requestLine[0], q < 0 ? target : target.substring(0, q), q < 0 ? null : target.substring(q + 1),
                    headers, body, null, (status, replyHeaders, replyBody) -> {
                        StringBuilder h = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
                        for (String[] rh : replyHeaders) h.append(rh[0]).append(": ").append(rh[1]).append("\r\n");
                        h.append("Content-Length: ").append(replyBody.length).append("\r\nConnection: close\r\n\r\n");
                        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
                        out.write(replyBody);
                        out.flush();
                    });
            handle(call, handler);
        } catch (IOException | RuntimeException e) {
            // a failed handshake (a client that does not trust the certificate) or a broken request
        }
    }

    private static void handle(Call call, Handler handler) throws IOException {
        try {
            handler.handle(call);
        } catch (RuntimeException e) {
            System.err.println("replacement server: " + call.method + " " + String.join("/", call.path) + " failed: " + e);
            call.send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The server's state: what the calls wrote, and the few things only tests may do (State's public methods). */
    public State state() {
        return state;
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        try {
            if (tlsSocket != null) tlsSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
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
