package com.callalio.puzzlerpg;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A loopback game server for tests, pointed at by the server-URL setting. Each path answers with
 * the reply set for it (404 otherwise); the last request body of each path is kept.
 */
public final class GameServer implements AutoCloseable {
    public final HttpServer http;
    public final Map<String, String> bodies = new ConcurrentHashMap<>();
    public final Map<String, Object[]> replies = new ConcurrentHashMap<>();

    public GameServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            bodies.put(path, new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            Object[] reply = replies.getOrDefault(path, new Object[] {404, "not found"});
            byte[] out = ((String) reply[1]).getBytes(UTF_8);
            exchange.sendResponseHeaders((Integer) reply[0], out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        http.start();
        System.setProperty("puzzlerpg.serverUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }

    public void reply(String path, int status, String body) {
        replies.put(path, new Object[] {status, body});
    }

    /** Answers path with {"response": response, "secret": the engine's secret for it}. */
    public void replySigned(String path, JSONObject response) throws JSONException {
        String secret = GZRequestManager.secretForString(GZRequestManager.normalizedJSON(response));
        reply(path, 200, new JSONObject().put("response", response).put("secret", secret).toString());
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
