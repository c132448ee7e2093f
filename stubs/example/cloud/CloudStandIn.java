// Stand-in for the app's cloud (cloud.example) on 127.0.0.1: OTA manifests and packages, the EVA firmware catalogue and files, vehicle directory, profiles and catalogs, community submissions, function shares and engagement, log upload, usage register and heartbeat; it answers from what it was given and stored.
package example.cloud;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves what a run puts in: manifests per channel and package files under /ota/ (with byte
 * ranges), the EVA firmware catalogue and its files, the vehicle directory, profiles and per-car
 * catalogs, the community submission config
 * and receipts, shares by code (an unknown code: 404 with code SHARE_NOT_FOUND), and engagement
 * counts that likes and adds change. Writes that the
 * app signs with a licence-backed proof (/api/client-write/challenge) are refused, as no licence
 * verifies. Usage registrations keep their credential; heartbeats must carry it with a rising
 * sequence. Every request is recorded. point() sets the app's startx_store "cloud_url" to it.
 */
public final class CloudStandIn implements Closeable {
    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final Map<String, String> headers;

        Request(String method, String path, String query, String body, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JSONObject> manifests = new HashMap<>();
    private final Map<String, JSONObject> catalogs = new HashMap<>();
    private final Map<String, JSONObject> submissions = new HashMap<>();
    private final Map<String, String> shares = new HashMap<>();
    private final Map<String, Set<String>> adders = new HashMap<>();
    private final Map<String, Set<String>> likers = new HashMap<>();
    private final Map<String, String> usageCredentials = new HashMap<>();
    private final Map<String, Long> usageSequences = new HashMap<>();
    private JSONObject vehicleDirectory;
    private JSONObject vehicleProfiles;
    private JSONObject submissionConfig;
    private JSONObject evaFirmwareCatalog;

    public CloudStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app at this server through its startx_store "cloud_url" setting. */
    public void point(Context context) {
        context.getSharedPreferences("startx_store", Context.MODE_PRIVATE).edit()
                .putString("cloud_url", baseUrl()).commit();
    }

    /**
     * Publishes a package: its file under /ota/ and the channel's manifest with the file's size and
     * SHA-256 (or the given sha256, when a run wants a manifest that does not match its file).
     */
    public synchronized JSONObject publish(String channel, int versionCode, String versionName, String changelog,
                                           String apkName, byte[] apk, String sha256) throws Exception {
        files.put(apkName, apk);
        JSONObject manifest = new JSONObject()
                .put("versionCode", versionCode)
                .put("versionName", versionName)
                .put("changelog", changelog)
                .put("apk", apkName)
                .put("size", apk.length)
                .put("sha256", sha256 == null ? sha256Hex(apk) : sha256);
        manifests.put(channel, manifest);
        return manifest;
    }

    public synchronized void putVehicleDirectory(JSONObject directory) { vehicleDirectory = directory; }

    public synchronized void putVehicleProfiles(JSONObject profiles) { vehicleProfiles = profiles; }

    /** A catalog for a car and system version ("" for the base one). */
    public synchronized void putCatalog(String vehicleId, String systemVersion, JSONObject catalog) {
        catalogs.put(vehicleId + "\n" + systemVersion, catalog);
    }

    public synchronized void putSubmissionConfig(JSONObject config) { submissionConfig = config; }

    /** The review state of a submission that a status query with its receipt reads back. */
    public synchronized void putSubmission(String receipt, JSONObject status) { submissions.put(receipt, status); }

    public synchronized void putShare(String code, String payload) { shares.put(code, payload); }

    /** The EVA firmware catalogue, and one file it lists under /api/property-library/eva-firmware/files/. */
    public synchronized void putEvaFirmware(JSONObject catalog, String fileName, byte[] file) {
        evaFirmwareCatalog = catalog;
        files.put("eva-firmware/" + fileName, file);
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The recorded requests whose path starts with prefix. */
    public List<Request> requests(String prefix) {
        List<Request> result = new ArrayList<>();
        for (Request request : requests()) if (request.path.startsWith(prefix)) result.add(request);
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> headers = new HashMap<>();
        for (String name : exchange.getRequestHeaders().keySet()) {
            headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
        }
        requests.add(new Request(exchange.getRequestMethod(), path, query == null ? "" : query, body, headers));
        try {
            synchronized (this) {
                route(exchange, path, query == null ? "" : query, body, headers);
            }
        } catch (Exception e) {
            byte[] bytes = ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private void route(HttpExchange exchange, String path, String query, String body,
                       Map<String, String> headers) throws Exception {
        if (path.startsWith("/ota/") && path.endsWith("/manifest.json")) {
            JSONObject manifest = manifests.get(path.substring(5, path.length() - "/manifest.json".length()));
            if (manifest == null) sendJson(exchange, 404, new JSONObject().put("error", "no release"));
            else sendJson(exchange, 200, manifest);
        } else if (path.startsWith("/ota/")) {
            sendFile(exchange, files.get(path.substring(5)));
        } else if (path.equals("/api/property-library/eva-firmware/catalog")) {
            reply(exchange, evaFirmwareCatalog);
        } else if (path.startsWith("/api/property-library/eva-firmware/files/")) {
            sendFile(exchange, files.get("eva-firmware/" + path.substring("/api/property-library/eva-firmware/files/".length())));
        } else if (path.equals("/api/property-library/vehicles")) {
            reply(exchange, vehicleDirectory);
        } else if (path.equals("/api/vehicle-profiles")) {
            reply(exchange, vehicleProfiles);
        } else if (path.equals("/api/property-library/catalog")) {
            Map<String, String> params = parseQuery(query);
            String vehicle = params.getOrDefault("vehicle", "");
            JSONObject catalog = catalogs.get(vehicle + "\n" + params.getOrDefault("systemVersion", ""));
            reply(exchange, catalog != null ? catalog : catalogs.get(vehicle + "\n"));
        } else if (path.equals("/api/client-write/challenge")) {
            // The proof needs a licence this cloud can verify; none verifies.
            sendJson(exchange, 401, new JSONObject().put("code", "installation_proof_required")
                    .put("error", "本安装没有有效授权（" + new JSONObject(body).optString("path") + "）"));
        } else if (isProofWrite(path) && !headers.containsKey("x-jiplus-proof")) {
            sendJson(exchange, 401, new JSONObject().put("code", "installation_proof_required"));
        } else if (path.equals("/api/community-submissions/config")) {
            reply(exchange, submissionConfig);
        } else if (path.equals("/api/community-submissions/status")) {
            reply(exchange, submissions.get(new JSONObject(body).optString("receipt")));
        } else if (path.equals("/api/function-shares/get")) {
            String payload = shares.get(new JSONObject(body).optString("code"));
            if (payload == null) sendJson(exchange, 404, new JSONObject().put("code", "SHARE_NOT_FOUND").put("error", "no share stored under this code"));
            else sendJson(exchange, 200, new JSONObject().put("payload", payload));
        } else if (path.startsWith("/api/function-engagement/")) {
            sendJson(exchange, 200, engagement(path.substring("/api/function-engagement/".length()), new JSONObject(body)));
        } else if (path.equals("/api/usage/register")) {
            JSONObject registration = new JSONObject(body);
            String credential = registration.optString("credential");
            if (registration.optInt("schema") != 2 || !credential.matches("[a-f0-9]{64}")) {
                sendJson(exchange, 400, new JSONObject().put("error", "bad registration"));
                return;
            }
            usageCredentials.put(registration.optString("installId"), credential);
            usageSequences.put(credential, 0L);
            sendJson(exchange, 200, new JSONObject().put("schema", 2).put("ok", true)
                    .put("installId", registration.optString("installId")));
        } else if (path.equals("/api/usage/heartbeat/v2")) {
            String credential = headers.getOrDefault("x-startx-install-credential", "");
            String installId = headers.getOrDefault("x-startx-install-id", "");
            JSONObject heartbeat = new JSONObject(body);
            Long last = usageSequences.get(credential);
            if (last == null || !credential.equals(usageCredentials.get(installId))) {
                sendJson(exchange, 401, new JSONObject().put("error", "unknown credential"));
            } else if (heartbeat.optLong("sequence") <= last) {
                sendJson(exchange, 409, new JSONObject().put("error", "sequence replayed"));
            } else {
                usageSequences.put(credential, heartbeat.optLong("sequence"));
                JSONObject startup = heartbeat.optJSONObject("startup");
                sendJson(exchange, 200, new JSONObject().put("schema", 2).put("ok", true)
                        .put("startupId", startup == null ? "" : startup.optString("id")));
            }
        } else {
            sendJson(exchange, 404, new JSONObject().put("error", "not found: " + path));
        }
    }

    /** The writes the app sends only with a licence-backed proof. */
    private static boolean isProofWrite(String path) {
        return path.equals("/api/logs") || path.equals("/api/community-submissions/submit")
                || path.equals("/api/community-submissions/resubmit") || path.equals("/api/function-shares/create");
    }

    /** snapshot, add (once per install) and like (per install) over the stored counts. */
    private JSONObject engagement(String action, JSONObject request) throws Exception {
        String installId = request.optString("installId");
        if ("snapshot".equals(action)) {
            JSONObject items = new JSONObject();
            JSONArray ids = request.optJSONArray("recipeIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                items.put(ids.getString(i), state(ids.getString(i), installId));
            }
            return new JSONObject().put("ok", true).put("items", items);
        }
        String id = request.optString("recipeId");
        if ("add".equals(action)) {
            adders.computeIfAbsent(id, k -> new HashSet<>()).add(installId);
        } else if ("like".equals(action)) {
            Set<String> set = likers.computeIfAbsent(id, k -> new HashSet<>());
            if (request.optBoolean("liked")) set.add(installId); else set.remove(installId);
        } else {
            return new JSONObject().put("ok", false);
        }
        return state(id, installId).put("ok", true);
    }

    private JSONObject state(String id, String installId) throws Exception {
        Set<String> added = adders.getOrDefault(id, Collections.emptySet());
        Set<String> liked = likers.getOrDefault(id, Collections.emptySet());
        return new JSONObject().put("addedCount", added.size()).put("usefulCount", liked.size())
                .put("liked", liked.contains(installId)).put("addedByMe", added.contains(installId));
    }

    /** A file with byte ranges: "bytes=N-" gives 206 from N, or 416 when N is at or past the end. */
    private static void sendFile(HttpExchange exchange, byte[] file) throws IOException {
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Integer.parseInt(range.substring(6, range.length() - 1));
            if (start >= file.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length - 1) + "/" + file.length);
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, file.length - start);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file, start, file.length - start);
        }
    }

    private static void reply(HttpExchange exchange, JSONObject value) throws Exception {
        if (value == null) sendJson(exchange, 404, new JSONObject().put("error", "nothing stored"));
        else sendJson(exchange, 200, value);
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject value) throws IOException {
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String sha256Hex(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
