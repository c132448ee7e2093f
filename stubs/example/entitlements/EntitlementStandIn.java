// Stand-in for the theme entitlement service (entitlements.example): an HTTP server on 127.0.0.1 that refuses every request.
package example.entitlements;

import android.content.Context;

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
 * Takes the app's entitlement requests (catalog, redeem, claim-trial, phone-session, restore,
 * refresh, resource-challenge, resource-grant) and answers each with HTTP 400 and an error that
 * names what was asked, as a service with no key for this install would. Every request is kept
 * with its action and body so a run can see what reached it. point() sets the app's
 * "entitlement_url" setting to this server.
 */
public final class EntitlementStandIn implements Closeable {
    public static final String PATH = "/api/property-library/entitlements/";

    /** One request as received: the action from the path and the JSON body. */
    public static final class Request {
        public final String action;
        public final JSONObject body;

        Request(String action, JSONObject body) {
            this.action = action;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    public EntitlementStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Points the app at this server through its startx_store "entitlement_url" setting. */
    public void point(Context context) {
        context.getSharedPreferences("startx_store", Context.MODE_PRIVATE).edit()
                .putString("entitlement_url", baseUrl()).commit();
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(PATH.length());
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
        } else if (body.optString("productId").length() > 0) {
            error = body.optString("productId") + " 在本车没有可用权益";
        } else {
            error = "本安装没有可用的增值权益（" + action + "）";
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
