// Stand-in for the app's user-agent server, which can't be had here.
package app.cast.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the User-Agent of a request that carries an id, and answers return.php?id=X with the
 * one recorded for X, or "error". It also serves the app's default covers, plain placeholders.
 */
public class UserAgentServer {
    private final Map<String, String> userAgents = new ConcurrentHashMap<>();
    private final HttpServer server;

    public UserAgentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            String id = query != null && query.startsWith("id=") ? query.substring(3) : null;
            String body = "error";

            if (path.endsWith("/return.php")) {
                body = userAgents.getOrDefault(id == null ? "" : id, "error");
            } else if (id != null) {
                userAgents.put(id, String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
                body = "<html><body>User agent recorded.</body></html>";
            }
            byte[] bytes = path.matches("/cover-(audio|video)\\.png") ? Files.readAllBytes(Path.of("stubs/host" + path))
                    : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);

            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
