/*
 * Stand-in, not the real service: the cloud API (get_display_host.php, also under the dev base
 * /api/) and the log service (upload_log.php), on 127.0.0.1 port 80. Stores are registered by
 * whoever starts it; a store is found by its public address, the address the caller comes from.
 */
package com.zentavia.smartservice.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudStub {

    private final HttpServer server;

    private final Map<String, JsonObject> storesByWwwIp = new ConcurrentHashMap<>();

    /** The paths asked for, in order, so a run can see which API base the app used. */
    public final List<String> paths = new CopyOnWriteArrayList<>();

    /** The bytes uploaded to upload_log.php, by user id. */
    public final Map<Integer, byte[]> uploads = new ConcurrentHashMap<>();

    public CloudStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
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
        } else if (path.equals("/upload_log.php")) {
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
