// Stand-in for the servers the app talks to (feeds, podcast files, a live radio station), which cannot be
// reached here: a small HTTP server on this machine that serves the files under stubs/www, and one live
// station in the manner of a SHOUTCAST server: /live streams audio (silent MP3 frames at the station's
// bitrate, in real time) for as long as a client listens, and /7.html is the station's v1 status page,
// computed from its state (listeners connected now, the peak, the title it streams, its bitrate).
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Run it with {@code java -cp target/classes stubserver.StubServer} from the project's folder; the app's
 * settings point at http://localhost:8765/.
 */
public final class StubServer {
    public static final int PORT = 8765;

    /** The live station's bitrate in kbit/s: its frames are encoded at this rate and sent in real time. */
    public static final int BITRATE = 128;
    /** Listeners the station takes at once; more are turned away. */
    public static final int MAX_LISTENERS = 32;

    // An MPEG-1 Layer III frame: header 128 kbit/s, 44100 Hz, mono; all-zero side info decodes to silence.
    private static final int FRAME_BYTES = 144 * BITRATE * 1000 / 44100;
    private static final long FRAME_NANOS = 1152L * 1000000000L / 44100;

    private static HttpServer server;
    private static final List<InetAddress> listeners = new ArrayList<InetAddress>();
    private static int peakListeners;
    private static volatile String songTitle = "Silence";

    private StubServer() {
    }

    /** Names what the live station streams from now on, as its status page shows it. */
    public static void setSongTitle(String title) {
        songTitle = title;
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
                if ("/live".equals(exchange.getRequestURI().getPath())) {
                    stream(exchange);
                    return;
                }
                if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                    status(exchange);
                    return;
                }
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
        // A listener holds its exchange's thread for as long as it listens.
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "StubServer");
                thread.setDaemon(true);
                return thread;
            }
        }));
        server.start();
    }

    /** Sends the live station's frames until the listener hangs up (a write then fails). */
    static void stream(HttpExchange exchange) throws IOException {
        InetAddress listener = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (long next = System.nanoTime(); ; next += FRAME_NANOS) {
                out.write(frame);
                out.flush();
                long wait = next + FRAME_NANOS - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                }
            }
        } catch (IOException e) {
            // the listener hung up
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (listeners) {
                listeners.remove(listener);
            }
            exchange.close();
        }
    }

    /** The v1 status page: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle. */
    static void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (listeners) {
            // streamstatus is 1: the station is its own source, so it is always on air.
            line = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + new HashSet<InetAddress>(listeners).size() + "," + BITRATE + "," + songTitle;
        }
        byte[] page = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, page.length);
        OutputStream out = exchange.getResponseBody();
        out.write(page);
        exchange.close();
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
        System.out.println("Serving stubs/www on http://localhost:" + PORT + "/, the live station on /live (status /7.html)");
    }
}
