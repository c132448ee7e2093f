// Stand-in for the vehicle-sound library (vendor.example/library/.../vehicle-sounds/v1/) on 127.0.0.1: serves catalog.json built from the sounds it was given (id, name, file, sha256, bytes) and each <id>.wav, and counts the requests.
package example.library;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SoundLibraryStandIn implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public SoundLibraryStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL the program's setting "jiplus.sound.library" takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void addSound(String id, String name, byte[] wav) {
        names.put(id, name);
        files.put(id + ".wav", wav);
    }

    private synchronized byte[] catalog() throws Exception {
        StringBuilder items = new StringBuilder();
        for (Map.Entry<String, String> entry : names.entrySet()) {
            byte[] wav = files.get(entry.getKey() + ".wav");
            if (items.length() > 0) items.append(',');
            items.append("{\"id\":\"").append(entry.getKey()).append("\",\"name\":\"").append(entry.getValue())
                    .append("\",\"file\":\"").append(entry.getKey()).append(".wav\",\"sha256\":\"").append(sha256(wav))
                    .append("\",\"bytes\":").append(wav.length).append('}');
        }
        return ("{\"schema\":1,\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        requests.add(name);
        byte[] body;
        try {
            synchronized (this) {
                body = "catalog.json".equals(name) ? catalog() : files.get(name);
            }
        } catch (Exception error) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
