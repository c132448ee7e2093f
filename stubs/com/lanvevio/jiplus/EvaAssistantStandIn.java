// Stand-in for the EVA assistant's chat and vision endpoints: an HTTP server on 127.0.0.1 that answers each question from the request it got.
package com.lanvevio.jiplus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

final class EvaAssistantStandIn implements AutoCloseable {
    static final String CHAT_PATH = "/api/property-library/eva-assistant/chat";
    static final String VISION_PATH = "/api/property-library/eva-assistant/vision";
    private final HttpServer server;
    final List<JSONObject> received = new ArrayList<>();

    EvaAssistantStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext(CHAT_PATH, exchange -> handle(exchange, false));
        server.createContext(VISION_PATH, exchange -> handle(exchange, true));
        server.start();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange, boolean vision) throws IOException {
        int status = 200;
        String body;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new IllegalArgumentException("POST only");
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (received) {
                received.add(request);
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
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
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
