/*
 * Serves every path on a local port from one handler. It stores the request's method, path,
 * decoded query, headers and body in public fields, then answers with the current reply. The
 * fields hold only the last request, because each new request overwrites them. storeAccount points
 * the app's stored account at this port.
 */
package com.pelrotia.vantop;

import android.content.Context;

import com.pelrotia.vantop.controllers.PreferencesController;
import com.pelrotia.vantop.models.UserAccount;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A tiny HTTP server for tests: it records the last request and answers a set JSON text.
 */
public class RecordingServer {
    public String reply = "{\"_code\":\"0\",\"_msg\":\"\"}";
    public String method, path;
    public final Map<String, String> query = new HashMap<>();
    public Headers headers;
    public byte[] body;
    private final HttpServer server;

    public RecordingServer() throws IOException {
        // Port 0 lets the system pick a free port, which storeAccount reads back; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            // Cleared first so keys from an earlier request don't linger; a key repeated in one
            // query keeps its last value, and a pair without = maps to "", so a=1&b gives {a=1,
            // b=""}.
            query.clear();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                // Limit 2 keeps any further = in the value: x=a=b maps x to a=b.
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            headers = exchange.getRequestHeaders();
            body = readAll(exchange.getRequestBody());
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            // The length is counted in UTF-8 bytes, not in characters of reply.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    /**
     * Stores a logged-in account (uid E1, customer code C1, English) that points the app here.
     */
    public void storeAccount(Context context) {
        UserAccount account = new UserAccount();
        account.serverAddress = "127.0.0.1";
        account.serverPort = String.valueOf(server.getAddress().getPort());
        account.uid = "E1";
        account.customerCode = "C1";
        account.locale = Locale.ENGLISH;
        new PreferencesController(context).storageAccount(account);
    }

    public void stop() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns -1 at end of stream; a return of 0 also ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
