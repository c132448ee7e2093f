// What the licence and entitlement stand-ins share: an HTTP server on 127.0.0.1 that keeps every request and refuses each with HTTP 400 and an error naming what was asked.
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Takes POSTs under one path, keeps each with its action (the rest of the path) and JSON body, and
 * answers with {"error": ...}: a request that is no POST, or a redeem code, is refused here; the
 * service's own refusals come from {@link #error}.
 */
public abstract class RefusingStandIn implements Closeable {
    /** One request as received: the action from the path and the JSON body. */
    public static final class Request {
        public final String action;
        public final JSONObject body;

        Request(String action, JSONObject body) {
            this.action = action;
            this.body = body;
        }
    }

    private final String path;
    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    protected RefusingStandIn(String path) throws IOException {
        this.path = path;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, this::handle);
        server.start();
    }

    protected int port() {
        return server.getAddress().getPort();
    }

    /** The error for a POST of this action with this body that carries no redeem code. */
    protected abstract String error(String action, JSONObject body);

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(path.length());
        JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            body = new JSONObject();
        }
        requests.add(new Request(action, body));
        String error;
        if (!"POST".equals(exchange.getRequestMethod())) {
            error = "只接受 POST 请求";
        } else if (body.optString("code").length() > 0) {
            error = "卡密 " + body.optString("code") + " 无效或已被使用";
        } else {
            error = error(action, body);
        }
        byte[] reply;
        try {
            reply = new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            reply = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(400, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
