package com.belbeza.wwd;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A server on this machine that stands where the tracking hosts are: the JVM's standard proxy
 * settings send the plug-ins' http requests to it, and it keeps each request's URL (and body, if any).
 */
public class TrackingServer implements AutoCloseable {
    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();

    public TrackingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
                requests.notifyAll();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Waits for the count-th request and gives its URL. */
    public String await(int count) throws InterruptedException {
        synchronized (requests) {
            long end = System.currentTimeMillis() + 10000;
            while (requests.size() < count && System.currentTimeMillis() < end) requests.wait(100);
            if (requests.size() < count) throw new AssertionError("Only " + requests);
            return requests.get(count - 1);
        }
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
