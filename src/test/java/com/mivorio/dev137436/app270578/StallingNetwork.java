package com.mivorio.dev137436.app270578;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A slow network for the download tests: the app's connections to the stand-in's /audio/ files go
 * through a proxy that sends the first half of the file at once and the rest when released.
 */
final class StallingNetwork implements Closeable {
    /**
     * One-shot and shared: once counted down, every waiting handler and every later one sends the
     * whole file.
     */
    private final CountDownLatch released = new CountDownLatch(1);
    private final ProxySelector previousSelector = ProxySelector.getDefault();
    private final HttpServer proxy;

    StallingNetwork() throws IOException {
        // Port 0 takes any free port; select reads it back through getAddress.
        proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            // The path of the proxied request is the target's path, so /audio/episode1.mp3 reads
            // stubs/www/audio/episode1.mp3.
            byte[] body = Files.readAllBytes(Paths.get("stubs/www" + exchange.getRequestURI().getPath()));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is the full size, so the client keeps waiting for the rest
            // instead of ending at half.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            OutputStream out = exchange.getResponseBody();
            // For a 1001-byte file, 500 bytes go now and 501 after release.
            out.write(body, 0, body.length / 2);
            out.flush();
            try {
                released.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        proxy.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only /audio/ paths go through the proxy; every other request connects directly.
                return Collections.singletonList(uri.getPath().startsWith("/audio/") ? new Proxy(Proxy.Type.HTTP, proxy.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    void release() {
        released.countDown();
    }

    @Override
    public void close() {
        release();
        ProxySelector.setDefault(previousSelector);
        proxy.stop(0);
    }
}
