// Stand-in for the servers the app talks to (feeds, podcast files), which cannot be reached here: a small
// HTTP server on this machine that serves the files under stubs/www.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Run it with {@code java -cp target/classes stubserver.StubServer} from the project's folder; the app's
 * settings point at http://localhost:8765/.
 */
public final class StubServer {
    public static final int PORT = 8765;

    private static HttpServer server;

    private StubServer() {
    }

    /** Starts the server once per process; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final File root = new File("stubs/www");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, file.length());
                InputStream in = new FileInputStream(file);
                OutputStream out = exchange.getResponseBody();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    exchange.close();
                }
            }
        });
        server.start();
    }

    static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Serving stubs/www on http://localhost:" + PORT + "/");
    }
}
