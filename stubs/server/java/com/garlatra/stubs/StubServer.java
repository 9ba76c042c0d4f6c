// Stand-in for the app's backend servers: one in-process HTTP server on 127.0.0.1 that answers the
// database file server, the WordPress API and the Places search, each through its own handler.
package com.garlatra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Starts the stand-in server once per JVM and points the app at it through the system property
 * "garlatra.baseUrl" (read by AppSettings.baseUrl).
 */
public class StubServer {

    public static final String PROPERTY_BASE_URL = "garlatra.baseUrl";

    private static HttpServer mServer;
    private static String mBaseUrl;
    private static File mFilesDir = new File("stubs/server/files");

    /**
     * Starts the server on a free port of 127.0.0.1 (only the first call starts it), sets the
     * system property "garlatra.baseUrl" and returns the base URL "http://127.0.0.1:PORT".
     */
    public static synchronized String start() {
        if (mServer == null) {
            try {
                final HttpServer server = HttpServer.create(
                        new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                server.createContext("/db/", new DbFilesHandler());
                server.createContext("/wp-json/wp-newlife/v2/users", new UsersHandler());
                server.createContext("/wp-json/wp-newlife/v2/inspirations", new InspirationsHandler());
                server.createContext("/wp-json/wp-newlife/v2/churches", new ChurchesHandler());
                server.createContext("/maps/api/place/nearbysearch/json", new PlacesHandler());
                server.setExecutor(newDaemonPool(4));

                // The dispatcher thread takes its daemon flag from the thread that starts it, so
                // start it from a daemon thread: the server never keeps the JVM from exiting.
                Thread starter = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        server.start();
                    }
                }, "StubServer-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();

                mServer = server;
                mBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            } catch (IOException e) {
                throw new IllegalStateException("Unable to start the stand-in server", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while starting the stand-in server", e);
            }
        }
        System.setProperty(PROPERTY_BASE_URL, mBaseUrl);
        return mBaseUrl;
    }

    /** The folder the server reads its files from (default stubs/server/files of the working dir). */
    public static synchronized File filesDir() {
        return mFilesDir;
    }

    /** Points the server at another files folder (e.g. a test's temporary copy). */
    public static synchronized void setFilesDir(File filesDir) {
        mFilesDir = filesDir;
    }

    /** The request's URL query string decoded as UTF-8 into name/value pairs (a later name wins). */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(decode(name), decode(value));
        }
        return params;
    }

    /** Sends a JSON answer (application/json; charset=UTF-8) with the given status and closes the exchange. */
    public static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a body of any content type with the given status and closes the exchange (no body for HEAD). */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
            exchange.close();
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ExecutorService newDaemonPool(int threads) {
        return Executors.newFixedThreadPool(threads, new ThreadFactory() {
            private int mCount;

            @Override
            public synchronized Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "StubServer-" + (++mCount));
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
