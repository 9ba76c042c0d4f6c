// Stand-in for the database file server of the app's backend: serves the language database zips
// (/db/3.2/[dev/]garlatra_db_<lang>.zip) from StubServer.filesDir() with Last-Modified and Content-Length.
package com.garlatra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Answers GET and HEAD for a file whose path under StubServer.filesDir() is the URL path (without
 * the leading "/"), e.g. /db/3.2/garlatra_db_fr.zip is filesDir()/db/3.2/garlatra_db_fr.zip.
 */
public class DbFilesHandler implements HttpHandler {

    private static final String TEXT_PLAIN = "text/plain; charset=UTF-8";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        boolean isHead = "HEAD".equalsIgnoreCase(method);
        if (!isHead && !"GET".equalsIgnoreCase(method)) {
            exchange.getResponseHeaders().set("Allow", "GET, HEAD");
            StubServer.send(exchange, 405, TEXT_PLAIN, "Method Not Allowed".getBytes(StandardCharsets.UTF_8));
            return;
        }

        String path = exchange.getRequestURI().getPath();
        if (path.contains("..")) {
            StubServer.send(exchange, 400, TEXT_PLAIN, "Bad Request".getBytes(StandardCharsets.UTF_8));
            return;
        }

        File file = new File(StubServer.filesDir(), path.substring(1));
        if (!file.isFile()) {
            StubServer.send(exchange, 404, TEXT_PLAIN, "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }

        long length = file.length();
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.getResponseHeaders().set("Last-Modified", httpDate(file.lastModified()));
        if (isHead) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }

        exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        InputStream in = new FileInputStream(file);
        OutputStream out = exchange.getResponseBody();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
            exchange.close();
        }
    }

    /** An HTTP date (RFC 1123), e.g. "Tue, 16 Dec 2025 18:23:00 GMT". */
    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }
}
