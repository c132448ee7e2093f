// Stand-in for the CarLockSound site on 127.0.0.1: a home page listing the sounds it was given, a page per sound (/sounds/<id>), the sound file (/files/<id>.mp3) and the page assets it was given (/assets/<name>), served from what was added; every request is recorded.
package com.carlocksound;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LockSoundSiteStandIn implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> titles = new LinkedHashMap<>();
    private final Map<String, byte[]> sounds = new LinkedHashMap<>();
    private final Map<String, String> assetTypes = new LinkedHashMap<>();
    private final Map<String, byte[]> assets = new LinkedHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public LockSoundSiteStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL the program's setting "jiplus.carlocksound" takes. */
    public String siteUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void addSound(String id, String title, byte[] mp3) {
        titles.put(id, title);
        sounds.put(id, mp3);
    }

    /** A page asset (script or style sheet) served at /assets/<name> with its content type. */
    public synchronized void addAsset(String name, String contentType, byte[] body) {
        assetTypes.put(name, contentType);
        assets.put(name, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body;
        String type = "text/html; charset=utf-8";
        synchronized (this) {
            if ("/".equals(path) || "/login".equals(path)) {
                StringBuilder page = new StringBuilder("<html><body><h1>CarLockSound</h1><ul>");
                for (Map.Entry<String, String> entry : titles.entrySet())
                    page.append("<li><a href=\"/sounds/").append(entry.getKey()).append("\">").append(entry.getValue()).append("</a></li>");
                body = page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/sounds/") && titles.containsKey(path.substring(8))) {
                String id = path.substring(8);
                body = ("<html><body><h1>" + titles.get(id) + "</h1><a download href=\"/files/" + id + ".mp3\">下载</a></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/files/") && path.endsWith(".mp3") && sounds.containsKey(path.substring(7, path.length() - 4))) {
                body = sounds.get(path.substring(7, path.length() - 4));
                type = "audio/mpeg";
            } else if (path.startsWith("/assets/") && assets.containsKey(path.substring(8))) {
                body = assets.get(path.substring(8));
                type = assetTypes.get(path.substring(8));
            } else {
                body = null;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
