/*
 * Stand-in, not the real server: the restaurant's POS on 127.0.0.1 port 5001. POST /waiter takes
 * the form fields method and content (TableServiceLogin, endCall, waiterCall), and the WebSocket
 * /live tells every open socket when a table's call changes. Its tables come from a data file
 * (stubs/tables.json) read at start.
 */
package com.zentavia.smartservice.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class PosStub extends NanoWSD {

    private static final long PING_PERIOD = 3000;

    private final JsonArray tables;

    private int lastServiceId;

    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();

    private final Timer pinger = new Timer(true);

    /** The methods posted to /waiter, in order. */
    public final List<String> methods = new CopyOnWriteArrayList<>();

    /** The payloads of the pongs the sockets sent back. */
    public final List<String> pongs = new CopyOnWriteArrayList<>();

    public PosStub(File tablesFile) throws IOException {
        super("127.0.0.1", 5001);
        tables = JsonParser.parseString(new String(Files.readAllBytes(tablesFile.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement table : tables) {
            lastServiceId = Math.max(lastServiceId, table.getAsJsonObject().get("service_id").getAsInt());
        }
        start(0, true);
        pinger.schedule(new TimerTask() {
            @Override
            public void run() {
                for (WebSocket socket : sockets) {
                    try {
                        socket.ping("ping".getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        sockets.remove(socket);
                    }
                }
            }
        }, PING_PERIOD, PING_PERIOD);
    }

    /** How many /live sockets are open now. */
    public int openSockets() {
        return sockets.size();
    }

    public synchronized JsonObject table(int tableId) {
        for (JsonElement table : tables) {
            if (table.getAsJsonObject().get("table_id").getAsInt() == tableId) {
                return table.getAsJsonObject();
            }
        }
        return null;
    }

    @Override
    public void stop() {
        pinger.cancel();
        super.stop();
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new WebSocket(handshake) {
            @Override
            protected void onOpen() {
                sockets.add(this);
            }

            @Override
            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
                sockets.remove(this);
            }

            @Override
            protected void onMessage(WebSocketFrame message) {
            }

            @Override
            protected void onPong(WebSocketFrame pong) {
                pongs.add(pong.getTextPayload());
            }

            @Override
            protected void onException(IOException exception) {
                sockets.remove(this);
            }
        };
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        if (!"/waiter".equals(session.getUri()) || session.getMethod() != Method.POST) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
        }
        try {
            session.parseBody(new HashMap<String, String>());
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, e.toString());
        }
        Map<String, String> fields = session.getParms();
        String method = String.valueOf(fields.get("method"));
        methods.add(method);
        JsonObject content = fields.containsKey("content") ? JsonParser.parseString(fields.get("content")).getAsJsonObject() : new JsonObject();
        JsonObject answer = new JsonObject();
        synchronized (this) {
            switch (method) {
                case "TableServiceLogin":
                    answer.addProperty("data", tables.toString());
                    break;
                case "endCall":
                case "waiterCall":
                    JsonObject table = content.has("deviceid") ? table(content.get("deviceid").getAsInt()) : null;
                    if (table == null) {
                        return newFixedLengthResponse(Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, "no such table");
                    }
                    boolean calling = method.equals("waiterCall");
                    table.addProperty("service_id", calling ? ++lastServiceId : 0);
                    table.addProperty("status", calling ? "Calling" : "Idle");
                    JsonObject news = new JsonObject();
                    news.addProperty("method", calling ? "waiterCall" : "refreshTableInfo");
                    news.add("device_id", content.get("device_id"));
                    broadcast(news.toString());
                    answer.addProperty("result", "ok");
                    break;
                default:
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, "unknown method " + method);
            }
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
    }

    /** Sends a message to every open /live socket. */
    public void broadcast(String message) {
        for (WebSocket socket : sockets) {
            try {
                socket.send(message);
            } catch (IOException e) {
                sockets.remove(socket);
            }
        }
    }
}
