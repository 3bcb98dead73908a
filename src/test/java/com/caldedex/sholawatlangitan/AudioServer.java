package com.caldedex.sholawatlangitan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the tests: every .mp3 name is served as audio (AUDIO's bytes),
 * page.html as text/html, and any other name is not found. A name given to holdBack is served
 * half, then the rest once release() is called.
 */
final class AudioServer implements AutoCloseable {
    /**
     * 200000 bytes whose values change with the index, so a truncated file or a chunk in the wrong
     * place fails the byte comparison.
     */
    static final byte[] AUDIO = new byte[200000];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
    }

    private final HttpServer server;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final CountDownLatch released = new CountDownLatch(1);
    private volatile String heldBack;

    AudioServer() throws IOException {
        // Port 0 takes any free port; url reads the actual one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool keeps a held-back response from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The url of a file on this server. */
    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** How often a file was asked for. */
    int hits(String name) {
        AtomicInteger count = hits.get(name);
        return count != null ? count.get() : 0;
    }

    /**
     * One name at a time; the latch opens once for good, so after release a held-back name is
     * served whole without waiting.
     */
    void holdBack(String name) {
        heldBack = name;
    }

    void release() {
        released.countDown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Drops the leading slash; url("") asks for an empty name, which is not found.
        String name = exchange.getRequestURI().getPath().substring(1);
        // Every request counts, a 404 included.
        hits.computeIfAbsent(name, n -> new AtomicInteger()).incrementAndGet();
        try (OutputStream out = exchange.getResponseBody()) {
            if (name.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is announced even when held back, so the client knows the total
                // size from the start.
                exchange.sendResponseHeaders(200, AUDIO.length);
                if (name.equals(heldBack)) {
                    out.write(AUDIO, 0, AUDIO.length / 2);
                    // Flushing sends the first half to the client before the handler waits.
                    out.flush();
                    // Waits at most 10 seconds, then sends the rest anyway.
                    released.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
                } else {
                    out.write(AUDIO);
                }
            } else if (name.equals("page.html")) {
                byte[] page = "<html><body>Sign in</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                out.write(page);
            } else {
                // -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // The client went away, as a cancelled download does.
        }
    }

    @Override
    public void close() {
        // Opening the latch lets a handler still waiting finish before the server stops.
        released.countDown();
        server.stop(0);
    }
}
