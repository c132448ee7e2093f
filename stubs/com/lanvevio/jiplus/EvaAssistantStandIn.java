// Stand-in for the EVA assistant's chat and vision endpoints: an HTTP server on 127.0.0.1 that answers each question from the request it got.
package com.lanvevio.jiplus;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app reaches it through its startx_store "cloud_url" setting (point()). Each question first
 * takes a write challenge (/api/client-write/challenge) that the app signs with its install key;
 * the stand-in answers a question only when that proof verifies against the key the challenge was
 * asked with. It stands behind the licence check: a challenge without licence fields is given.
 */
final class EvaAssistantStandIn implements AutoCloseable {
    static final String CHAT_PATH = "/api/property-library/eva-assistant/chat";
    static final String VISION_PATH = "/api/property-library/eva-assistant/vision";
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> challenges = new HashMap<>();
    final List<JSONObject> received = new ArrayList<>();

    EvaAssistantStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/api/client-write/challenge", this::challenge);
        server.createContext(CHAT_PATH, exchange -> handle(exchange, false));
        server.createContext(VISION_PATH, exchange -> handle(exchange, true));
        server.start();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app at this server through its startx_store "cloud_url" setting. */
    void point(Context context) {
        context.getSharedPreferences("startx_store", Context.MODE_PRIVATE).edit().putString("cloud_url", baseUrl()).commit();
    }

    private void challenge(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] publicKey = Base64.getDecoder().decode(request.getString("publicKey"));
            String token = DeviceConstants.toHex(randomBytes(16));
            reply = new JSONObject().put("challenge", DeviceConstants.toHex(randomBytes(32))).put("keyId", InstallKeyManager.sha256Hex(publicKey)).put("challengeToken", token);
            synchronized (challenges) {
                challenges.put(token, new JSONObject(request.toString()).put("challenge", reply.getString("challenge")));
            }
        } catch (Exception e) {
            status = 400;
            reply = new JSONObject();
        }
        send(exchange, status, reply.toString());
    }

    /** True when the proof headers sign this body for the challenge they name. */
    private boolean proofHolds(HttpExchange exchange, String path, byte[] body) {
        try {
            JSONObject challenge;
            synchronized (challenges) {
                challenge = challenges.remove(exchange.getRequestHeaders().getFirst("X-JiPlus-Challenge-Token"));
            }
            String bodyHash = InstallKeyManager.sha256Hex(body);
            if (challenge == null || !path.equals(challenge.getString("path")) || !bodyHash.equals(challenge.getString("bodyHash"))
                    || !challenge.getString("challenge").equals(exchange.getRequestHeaders().getFirst("X-JiPlus-Challenge"))) return false;
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(challenge.getString("publicKey")))));
            signature.update(("jiplus-client-write-proof-v1\n" + challenge.getString("challenge") + "\n" + challenge.getString("installId")
                    + "\nPOST\n" + path + "\n" + bodyHash).getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(exchange.getRequestHeaders().getFirst("X-JiPlus-Proof")));
        } catch (Exception e) {
            return false;
        }
    }

    private void handle(HttpExchange exchange, boolean vision) throws IOException {
        int status = 200;
        String body;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new IllegalArgumentException("POST only");
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject request = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            synchronized (received) {
                received.add(request);
            }
            if (!proofHolds(exchange, vision ? VISION_PATH : CHAT_PATH, raw)) {
                send(exchange, 401, "{\"code\":\"installation_proof_required\"}");
                return;
            }
            String question = request.getString("question").trim();
            if (question.isEmpty()) throw new IllegalArgumentException("empty question");
            String answer;
            if (vision) {
                byte[] jpeg = Base64.getDecoder().decode(request.getString("jpeg"));
                int[] size = jpegSize(jpeg);
                if (size == null) throw new IllegalArgumentException("not a JPEG");
                answer = "看到一张 " + size[0] + "×" + size[1] + " 的图片。关于“" + question + "”：图片共 " + jpeg.length + " 字节。";
            } else {
                int turns = request.has("history") ? request.getJSONArray("history").length() : 0;
                answer = "你问的是“" + question + "”，这是第 " + (turns / 2 + 1) + " 轮对话。";
            }
            body = new JSONObject().put("answer", answer).toString();
        } catch (Exception e) {
            status = 400;
            body = "{\"error\":\"bad request\"}";
        }
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    /** Width and height from the first SOF marker of a JPEG, or null when it is not one. */
    static int[] jpegSize(byte[] data) {
        if (data.length < 4 || (data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xd8) return null;
        int i = 2;
        while (i + 9 < data.length) {
            if ((data[i] & 0xff) != 0xff) return null;
            int marker = data[i + 1] & 0xff;
            int length = ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
            if (marker >= 0xc0 && marker <= 0xc3) {
                int height = ((data[i + 5] & 0xff) << 8) | (data[i + 6] & 0xff);
                int width = ((data[i + 7] & 0xff) << 8) | (data[i + 8] & 0xff);
                return new int[]{width, height};
            }
            i += 2 + length;
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
