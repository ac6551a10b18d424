/*
 * Stand-in, not the real service: the cloud API (get_display_host.php, also under the dev base
 * /api/) on 127.0.0.1 port 80, and the log service (upload_log.php) over HTTPS on port 443, with
 * the key and certificate of stubs/upload-service.p12, which the test JVM trusts. Stores are
 * registered by whoever starts it; a store is found by its public address, the address the caller
 * comes from.
 */
package com.zentavia.smartservice.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStub {

    private final HttpServer server;

    private final HttpsServer logServer;

    private final Map<String, JsonObject> storesByWwwIp = new ConcurrentHashMap<>();

    /** The paths asked for, in order, so a run can see which API base the app used. */
    public final List<String> paths = new CopyOnWriteArrayList<>();

    /** The bytes uploaded to upload_log.php, by user id. */
    public final Map<Integer, byte[]> uploads = new ConcurrentHashMap<>();

    public CloudStub() throws IOException {
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        };
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", handler);
        server.start();
        logServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        logServer.setHttpsConfigurator(new HttpsConfigurator(sslContext("stubs/upload-service.p12", "stubpass".toCharArray())));
        logServer.createContext("/", handler);
        logServer.start();
    }

    private static SSLContext sslContext(String keyStoreFile, char[] password) throws IOException {
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void addStore(int userId, String wwwIp, String posIp) {
        JsonObject store = new JsonObject();
        store.addProperty("user_id", userId);
        store.addProperty("www_ip", wwwIp);
        store.addProperty("ip", posIp);
        storesByWwwIp.put(wwwIp, store);
    }

    public void stop() {
        server.stop(0);
        logServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        paths.add(path);
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String text;
        if (path.equals("/get_display_host.php") || path.equals("/api/get_display_host.php")) {
            JsonObject store = storesByWwwIp.get(exchange.getRemoteAddress().getAddress().getHostAddress());
            text = store != null ? store.toString() : "{\"user_id\":0}";
        } else if (path.equals("/upload_log.php") && exchange instanceof HttpsExchange) {
            Integer userId = registeredUser(exchange.getRequestURI().getQuery());
            if (userId != null) {
                uploads.put(userId, body);
                text = "OK";
            } else {
                text = "Access Denied.";
            }
        } else {
            status = 404;
            text = "Not Found";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Integer registeredUser(String query) {
        for (String pair : String.valueOf(query).split("&")) {
            if (pair.startsWith("user_id=")) {
                String userId = pair.substring("user_id=".length());
                for (JsonObject store : storesByWwwIp.values()) {
                    if (store.get("user_id").getAsString().equals(userId)) {
                        return store.get("user_id").getAsInt();
                    }
                }
            }
        }
        return null;
    }
}
