// Stand-in for the licence server: refuses every request (403 INVALID:...) and never issues a token.
package licenceserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class RefusingLicenceServer {
    private static final byte[] REFUSAL = "INVALID:unknown key".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;

    private RefusingLicenceServer(HttpServer server) {
        this.server = server;
    }

    /** Start on 127.0.0.1:{@code port} (0 = any free port). */
    public static RefusingLicenceServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, REFUSAL.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(REFUSAL); }
        });
        server.start();
        return new RefusingLicenceServer(server);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RefusingLicenceServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Refusing licence server at " + s.url());
    }
}
