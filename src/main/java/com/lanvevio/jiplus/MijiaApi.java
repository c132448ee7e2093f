/*
 * Talks to a smart-home cloud: QR-code login polling, exchange of saved tokens for a signed
 * session, paged device and home/room listing, spec lookup, and property set/get and action calls.
 * Every HTTP call ends in executeRequest, which dials the address chosen by useBaseUrl and dialUrl
 * while host checks still run on the fixed URL. The session JSONObject built by loginWithToken
 * (userId, passToken, serviceToken, cUserId, ssecurity) is the state handed to callCloudApi, which
 * signs each body and decrypts the reply. Login failures surface as AuthExpiredException, kept
 * apart from other IOExceptions that carry user-facing text.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class MijiaApi {
    /**
     * Response holder: the body is empty for an accepted 3xx, so cookies and headers are all such
     * a reply carries.
     */
    static final class HttpResult {
        final byte[] body;
        final Map<String, List<String>> headers;
        HttpResult(byte[] body, Map<String, List<String>> headers) { this.body = body; this.headers = headers; }
        String getBodyText() { return new String(body, StandardCharsets.UTF_8); }
        /**
         * Header names are matched case-insensitively, and only the first value is returned; a
         * missing or empty header yields "" rather than null.
         */
        String getHeader(String name) { for (Map.Entry<String, List<String>> e : headers.entrySet()) if (name.equalsIgnoreCase(e.getKey()) && !e.getValue().isEmpty()) return e.getValue().get(0); return ""; }
        /**
         * Returns a header with this exact name when one exists; otherwise it scans every
         * Set-Cookie value for "name=". For example, "serviceToken=abc; Path=/" yields "abc".
         */
        String getCookie(String name) {
            String cookies = getHeader(name); if (!cookies.isEmpty()) return cookies;
            for (Map.Entry<String, List<String>> h : headers.entrySet())
                if ("Set-Cookie".equalsIgnoreCase(h.getKey())) for (String c : h.getValue()) {
                    // Only the part before the first ';' is the name=value pair; attributes such
                    // as Path or Expires are dropped.
                    String pair = c.split(";", 2)[0];
                    if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
                }
            return "";
        }
    }

    /**
     * Thrown for HTTP 401/403, for cloud codes that mean the login is no longer valid, and when a
     * token exchange yields no usable credentials.
     */
    static class AuthExpiredException extends IOException {
        AuthExpiredException() { super("米家登录已失效，请重新扫码"); }
    }


    // The startx_store "mijia_url" preference (http://127.0.0.1:PORT or https; in runs a local
    // stand-in). When set, every call is dialled there; the fixed hosts stay the default.
    private static volatile String baseUrl = "";

    static void useBaseUrl(Context context) {
        String value = context.getSharedPreferences("startx_store", Context.MODE_PRIVATE).getString("mijia_url", "").trim();
        if (!value.startsWith("https://") && !value.startsWith("http://127.0.0.1:")) value = "";
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        baseUrl = value;
    }

    /**
     * The URL keeps its fixed host for every check; only the address dialled moves to mijia_url,
     * with the path and query unchanged.
     */
    static String dialUrl(String url) {
        String base = baseUrl;
        if (base.isEmpty()) return url;
        int path = url.indexOf('/', "https://".length());
        return base + (path < 0 ? "" : url.substring(path));
    }

    static HttpResult request(String url, Map<String, String> headers, String body, int readTimeout) throws Exception {
        // The host check runs on the unrewritten URL, so the allowed host list holds whatever
        // dialUrl later does.
        MeshDeviceModel.checkHttpsUrl(url, "account.xiaomi.com", "sts.api.mijia.tech", "api.mijia.tech", "miot-spec.org");
        return executeRequest(url, headers, body, readTimeout);
    }

    private static HttpResult executeRequest(String url, Map<String, String> headers, String body, int readTimeout) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(dialUrl(url)).openConnection();
        // Redirects are not followed, so a 3xx reaches the status checks below instead of being
        // chased silently.
        conn.setConnectTimeout(10_000); conn.setReadTimeout(readTimeout); conn.setInstanceFollowRedirects(false);
        // Asking for identity encoding keeps the body raw; the only decompression is the
        // header-driven GZIP step in callCloudApi.
        conn.setRequestProperty("User-Agent", "JiPlus/MijiaHome"); conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setUseCaches(false); conn.setRequestProperty("Cache-Control", "no-cache, no-store");
        for (Map.Entry<String, String> e : headers.entrySet()) conn.setRequestProperty(e.getKey(), e.getValue());
        try {
            // A non-null body turns the request into a form-encoded POST; a null body leaves the
            // default GET.
            if (body != null) {
                conn.setRequestMethod("POST"); conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = conn.getOutputStream()) { os.write(MeshDeviceModel.utf8Bytes(body)); }
            }
            int code = conn.getResponseCode();
            // 401 and 403 are checked first so they become AuthExpiredException rather than the
            // generic failure below.
            if (code == 401 || code == 403) throw new AuthExpiredException();
            if (code < 200 || code >= 400) throw new IOException("米家连接失败（" + code + "）");
            // A 3xx is accepted only from the sts host, whose redirect carries the cookies that
            // loginWithToken reads.
            if (code >= 300 && !url.startsWith("https://sts.api.mijia.tech/")) throw new IOException("米家连接发生跳转，请稍后重试");
            // 4 << 20 caps bodies at 4 MiB. A 3xx returns an empty body with its headers, and the
            // finally block always releases the connection.
            return new HttpResult(code >= 300 ? new byte[0] : readLimited(conn.getInputStream(), 4 << 20), conn.getHeaderFields());
        } finally { conn.disconnect(); }
    }

    /**
     * Used for the QR login endpoints: the URL passes the login-URL check instead of request's
     * host list, and the call is a plain GET asking for JSON.
     */
    private static HttpResult getJson(String url, int readTimeout) throws Exception {
        MeshDeviceModel.checkLoginUrl(url);
        return executeRequest(url, Collections.singletonMap("Accept", "application/json"), null, readTimeout);
    }

    static JSONObject fetchSpecDefinition(String type) throws Exception {
        // Only device-type URNs with this prefix and at most 512 characters are sent, and the
        // value is URL-encoded into the query.
        if (!type.startsWith("urn:miot-spec-v2:device:") || type.length() > 512) throw new IOException("此设备暂未提供可用规格");
        return new JSONObject(request("https://miot-spec.org/miot-spec-v2/instance?type=" + MeshDeviceModel.urlEncode(type), Collections.emptyMap(), null, 15_000).getBodyText());
    }

    /**
     * The presence of "piid" picks between a property write and an action call. The reply must
     * echo the same did, siid and piid/aiid with code 0 before the result is reported.
     */
    static String invokeSpecOperation(JSONObject session, JSONObject target) throws Exception {
        boolean property = target.has("piid");
        JSONObject op = new JSONObject().put("did", target.getString("did")).put("siid", target.getInt("siid"));
        if (property) op.put("piid", target.getInt("piid")).put("value", target.get("value"));
        else op.put("aiid", target.getInt("aiid")).put("in", new JSONArray());
        // prop/set takes a params array with one entry, while action takes the single object, so
        // the result is read back as array element 0 or as an object.
        JSONObject cloud = callCloudApi(session, property ? "/miotspec/prop/set" : "/miotspec/action",
                new JSONObject().put("params", property ? new JSONArray().put(op) : op));
        JSONObject data = property ? cloud.getJSONArray("result").getJSONObject(0) : cloud.getJSONObject("result");
        // A mismatched echo is rejected even when the code says success, because it does not prove
        // that this target was the one acted on.
        if (!target.getString("did").equals(data.optString("did")) || target.getInt("siid") != data.optInt("siid") ||
                (property ? target.getInt("piid") != data.optInt("piid") : target.getInt("aiid") != data.optInt("aiid")))
            throw new IOException("设备回执不匹配，未确认执行结果");
        if (data.optInt("code", -1) != 0) throw new IOException("设备未接受操作（" + data.optInt("code", -1) + "）");
        if (!property) return "设备已接受请求，实际状态请核对";
        // After a property write the value is read back up to three times, 400 ms apart, so at
        // most about 1.2 s of waiting. Any read error stops the loop and falls through to the
        // unconfirmed message.
        for (int i = 0; i < 3; i++) {
            try {
                Thread.sleep(400);
                if (MeshDeviceModel.numericEquals(readDeviceProperty(session, target), target.get("value"))) return "已确认设备状态";
            } catch (Exception ignored) { break; }
        }
        return "请求已发送，暂未确认设备状态";
    }

    /**
     * Convenience overload with no second selector; both extra arguments are passed as "".
     */
    static String fetchBeaconKey(JSONObject session, String selector, String value) throws Exception {
        return fetchBeaconKey(session, selector, value, "", "");
    }

    static String fetchBeaconKey(JSONObject session, String selector, String value, String extraSelector, String extraValue) throws Exception {
        // The whole device list is loaded so selectDevice can match on any field, and the key is
        // then requested for the chosen did only.
        MeshDeviceModel.DeviceInfo device = MijiaPairing.selectDevice(listAllDevices(session, new JSONArray()), selector, value, extraSelector, extraValue);
        return MijiaPairing.parseButtonKey(callCloudApi(session, "/v2/device/blt_get_beaconkey",
                new JSONObject().put("did", device.did).put("pdid", 1)), device);
    }

    /**
     * Only these seven paths are allowed; any other name is refused before anything is signed or
     * sent.
     */
    static JSONObject callCloudApi(JSONObject session, String api, JSONObject data) throws Exception {
        if (!Arrays.asList("/v2/homeroom/gethome", "/v2/homeroom/get_dev_room_page", "/v2/home/device_list_page",
                "/v2/device/blt_get_beaconkey", "/miotspec/prop/get", "/miotspec/prop/set", "/miotspec/action").contains(api))
            throw new IOException("米家操作不受支持");
        // The body is signed with the session's ssecurity and a fresh nonce; the returned session
        // key is also the RC4 key for decrypting the reply.
        MeshDeviceModel.SignedRequest req = MeshDeviceModel.signRequest(api, data.toString(), session.getString("ssecurity"), MeshDeviceModel.generateNonce());
        Map<String, String> headers = new HashMap<>();
        // Each token passes sanitizeCookieValue first, so no value can end the cookie early or
        // inject header lines. The same serviceToken fills both token cookies.
        headers.put("Cookie", "cUserId=" + sanitizeCookieValue(session.getString("cUserId")) +
                "; serviceToken=" + sanitizeCookieValue(session.getString("serviceToken")) +
                "; yetAnotherServiceToken=" + sanitizeCookieValue(session.getString("serviceToken")) +
                "; locale=zh_CN; countryCode=CN; channel=MI_APP_STORE");
        headers.put("MIOT-ENCRYPT-ALGORITHM", "ENCRYPT-RC4");
        HttpResult cloud = request("https://api.mijia.tech/app" + api, headers, MeshDeviceModel.buildQuery(req.signedParams), 15_000);
        String text = cloud.getBodyText().trim();
        // A reply not starting with '{' is taken as the encrypted form: base64-decoded,
        // RC4-decrypted with this request's session key, then gunzipped when MIOT-CONTENT-ENCODING
        // says GZIP.
        if (!text.startsWith("{")) {
            MeshDeviceModel.Rc4Cipher rc4 = new MeshDeviceModel.Rc4Cipher(MeshDeviceModel.decodeBase64(req.sessionKey));
            byte[] plain = rc4.crypt(MeshDeviceModel.decodeBase64(text));
            if ("GZIP".equalsIgnoreCase(cloud.getHeader("MIOT-CONTENT-ENCODING")))
                plain = readLimited(new GZIPInputStream(new ByteArrayInputStream(plain)), 4 << 20);
            text = new String(plain, StandardCharsets.UTF_8);
        }
        JSONObject result = new JSONObject(text); int code = result.optInt("code", -1);
        // These four codes are treated as lost login and every other nonzero code as a plain
        // failure; a missing code counts as -1.
        if (code == -3 || code == -6 || code == 401 || code == 403) throw new AuthExpiredException();
        if (code != 0) throw new IOException("米家请求未成功（" + code + "）");
        return result;
    }

    /**
     * Rejects empty values and any CR, LF or ';', which would split or extend the Cookie header;
     * otherwise returns the value unchanged.
     */
    static String sanitizeCookieValue(String v) throws Exception { if (v.isEmpty() || v.contains("\r") || v.contains("\n") || v.contains(";")) throw new IOException("米家登录信息无效"); return v; }

    /**
     * Pages through device_list_page at 200 per page for at most 16 pages, so up to 3200 entries.
     * It skips empty dids and "miwifi." dids, and the seen set drops duplicates repeated across
     * pages.
     */
    static List<MeshDeviceModel.DeviceInfo> listAllDevices(JSONObject session, JSONArray filterDids) throws Exception {
        List<MeshDeviceModel.DeviceInfo> all = new ArrayList<>(); Set<String> seen = new HashSet<>(); String start = "";
        for (int page = 0; page < 16; page++) {
            JSONObject body = new JSONObject().put("limit", 200).put("get_split_device", true)
                    .put("get_third_device", true).put("get_icon", true).put("fetch_icon", true).put("dids", filterDids);
            if (!start.isEmpty()) body.put("start_did", start);
            JSONObject result = callCloudApi(session, "/v2/home/device_list_page", body).getJSONObject("result");
            JSONArray list = MeshDeviceModel.optArray(result, "list");
            for (int i = 0; i < list.length(); i++) {
                MeshDeviceModel.DeviceInfo d = new MeshDeviceModel.DeviceInfo(list.getJSONObject(i));
                if (!d.did.isEmpty() && !d.did.startsWith("miwifi.") && seen.add(d.did)) all.add(d);
            }
            // The cursor is next_start_did, else max_did. The loop ends only when has_more is
            // false and no cursor came back.
            String next = result.optString("next_start_did", result.optString("max_did"));
            if (!result.optBoolean("has_more") && next.isEmpty()) return all;
            // With no cursor but a non-empty page, paging continues from the last did on that
            // page.
            if (next.isEmpty() && list.length() > 0) next = list.getJSONObject(list.length() - 1).optString("did");
            // An empty cursor, or one equal to the previous start, would request the same page
            // forever, so it fails instead.
            if (next.isEmpty() || next.equals(start)) throw new IOException("设备列表未完整加载，请稍后重试");
            start = next;
        }
        // Reached only after 16 full pages still reported more.
        throw new IOException("设备数量超过本版加载范围");
    }

    /**
     * Maps home ids to names and to dids, and "homeId/roomId" keys to room names and dids.
     * TreeMaps keep iteration order stable, so assignRoom's scans are deterministic.
     */
    static final class HomeRoomIndex {
        final Map<String, String> homeNames = new TreeMap<>(), roomNames = new TreeMap<>();
        final Map<String, Set<String>> homeDevices = new TreeMap<>(), roomDevices = new TreeMap<>();

        /**
         * Ids may arrive as numbers or strings; both become trimmed text, while absent or JSON
         * null ids become "" and are skipped by callers.
         */
        static String idOf(JSONObject o) { Object v = o.opt("id"); return v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim(); }
        static void addDids(Map<String, Set<String>> dest, String id, JSONArray dids) {
            // Creates the set on first use, so a home or room with no dids still gets an empty
            // entry; empty did strings are never stored.
            Set<String> s = dest.computeIfAbsent(id, k -> new TreeSet<>());
            for (int i = 0; i < dids.length(); i++) { String d = dids.optString(i); if (!d.isEmpty()) s.add(d); }
        }
        /**
         * With names true, homes are registered by name. With names false (later pages), dids are
         * added only to homes already named, and homes never seen on the first page are ignored.
         */
        void indexHomes(JSONArray homes, boolean names) throws Exception {
            for (int i = 0; i < homes.length(); i++) {
                JSONObject home = homes.getJSONObject(i);
                String hid = idOf(home), hname = home.optString("name").trim();
                if (hid.isEmpty()) continue;
                if (names && !hname.isEmpty()) homeNames.put(hid, hname);
                // A home without a non-empty name is never registered, so none of its rooms or
                // dids are indexed.
                if (!homeNames.containsKey(hid)) continue;

                addDids(homeDevices, hid, MeshDeviceModel.optArray(home, "dids"));
                JSONArray rooms = MeshDeviceModel.optArray(home, "roomlist");
                for (int j = 0; j < rooms.length(); j++) {
                    JSONObject room = rooms.getJSONObject(j);
                    String rid = idOf(room);
                    if (rid.isEmpty()) continue;
                    String key = hid + "/" + rid;
                    // Room names are keyed by "homeId/roomId", so equal room ids in different
                    // homes stay apart.
                    if (names && !room.optString("name").trim().isEmpty()) roomNames.put(key, room.optString("name").trim());
                    addDids(roomDevices, key, MeshDeviceModel.optArray(room, "dids"));
                    // Room dids also count toward the home, so a device listed only under a room
                    // is still found by assignRoom.
                    addDids(homeDevices, hid, MeshDeviceModel.optArray(room, "dids"));
                }
            }
        }
        void assignRoom(MeshDeviceModel.DeviceInfo d) {
            // 只写入云端唯一证明 DID 属于某家庭/房间的层级关系；名称不进入匹配逻辑。
            List<String> homes = new ArrayList<>();
            for (String h : homeDevices.keySet()) if (homeDevices.get(h).contains(d.did)) homes.add(h);
            // A did listed in zero homes, or in more than one, keeps its fields untouched.
            if (homes.size() != 1) return;
            // The home's name is stored in ownerStatus, which the sort below uses as the home
            // name.
            d.uid = homes.get(0); d.ownerStatus = homeNames.get(d.uid);
            List<String> rooms = new ArrayList<>();
            for (String r : roomDevices.keySet()) if (r.startsWith(d.uid + "/") && roomDevices.get(r).contains(d.did)) rooms.add(r);
            // Only one matching room within that home assigns a room. A room without a name gets
            // the placeholder text.
            if (rooms.size() == 1) { d.roomId = rooms.get(0); d.roomName = roomNames.getOrDefault(d.roomId, "房间待确认"); }
        }
    }
    // 先建立家庭/房间索引，再加载全部设备并按家庭、房间、名称排序。
    static List<MeshDeviceModel.DeviceInfo> listHomes(JSONObject session) throws Exception {
        // Both owned and shared homes are requested, up to 150 per call.
        JSONObject result = callCloudApi(session, "/v2/homeroom/gethome", new JSONObject()
                .put("limit", 150).put("fetch_share", true).put("fetch_share_dev", true)
                .put("plat_form", 0).put("app_ver", 9)).getJSONObject("result");
        HomeRoomIndex idx = new HomeRoomIndex();
        for (String key : new String[]{"homelist", "share_home_list"}) idx.indexHomes(MeshDeviceModel.optArray(result, key), true);
        // Further pages continue from max_id for at most 16 extra calls; has_more without a max_id
        // fails instead of looping.
        int pages = 0; while (result.optBoolean("has_more")) {
            if (pages++ >= 16 || result.optString("max_id").isEmpty()) throw new IOException("家庭列表未完整加载，请稍后重试");
            result = callCloudApi(session, "/v2/homeroom/get_dev_room_page", new JSONObject()
                    .put("start_id", result.getString("max_id")).put("limit", 150)).getJSONObject("result");
            idx.indexHomes(MeshDeviceModel.optArray(result, "info"), false);
        }
        List<MeshDeviceModel.DeviceInfo> devices = listAllDevices(session, new JSONArray());
        for (MeshDeviceModel.DeviceInfo d : devices) idx.assignRoom(d);
        // Sort keys in order: home name, home id, room name, room id, device name, did, so devices
        // group by home and then room.
        devices.sort(Comparator.comparing(MijiaApi::homeNameOf).thenComparing(MijiaApi::homeIdOf)
                .thenComparing(MijiaApi::roomNameOf).thenComparing(MijiaApi::roomIdOf)
                .thenComparing(MijiaApi::nameOf).thenComparing(MijiaApi::didOf));
        return devices;
    }

    private static String homeNameOf(MeshDeviceModel.DeviceInfo d) { return d.ownerStatus; }
    private static String homeIdOf(MeshDeviceModel.DeviceInfo d) { return d.uid; }
    private static String roomNameOf(MeshDeviceModel.DeviceInfo d) { return d.roomName; }
    private static String roomIdOf(MeshDeviceModel.DeviceInfo d) { return d.roomId; }
    private static String nameOf(MeshDeviceModel.DeviceInfo d) { return d.name; }
    private static String didOf(MeshDeviceModel.DeviceInfo d) { return d.did; }

    /**
     * deadline is treated as remaining milliseconds: a value of 0 or less has already expired. A
     * reply holding neither credentials nor an expiry signal returns null.
     */
    static JSONObject pollLoginResult(String loginUrl, long deadline) throws Exception {
        if (deadline <= 0) throw new IOException("米家二维码已过期，请刷新二维码");
        // The socket wait is the remaining time capped at 600000 ms, plus 8000 ms of slack. For
        // example, a deadline of 120000 gives a 128000 ms read timeout.
        int socketTimeout = (int) Math.min(600_000, deadline) + 8_000;
        HttpResult response = getJson(loginUrl, socketTimeout);
        JSONObject body = MeshDeviceModel.parseResponse(response.getBodyText());
        String userId = body.optString("userId"), passToken = body.optString("passToken");
        // Credentials missing from the JSON body are looked up in the response cookies.
        if (userId.isEmpty()) userId = response.getCookie("userId");
        if (passToken.isEmpty()) passToken = response.getCookie("passToken");
        if (!userId.isEmpty() && !passToken.isEmpty()) return new JSONObject().put("userId", userId).put("passToken", passToken);
        // Code 70022 or result "timeout" is reported as an expired QR code instead of a pending
        // one.
        if (body.optInt("code") == 70022 || "timeout".equalsIgnoreCase(body.optString("result")))
            throw new IOException("米家二维码已过期，请刷新二维码");
        return null;
    }
    static JSONObject fetchLoginUrl() throws Exception {
        JSONObject body = MeshDeviceModel.parseResponse(getJson("https://account.xiaomi.com/longPolling/loginUrl?sid=mijia&_json=true", 15_000).getBodyText());
        if (body.optInt("code", -1) != 0) throw new IOException("米家二维码获取失败，请重试");
        // "qr", "lp" and "loginUrl" must all be present (getString throws otherwise) and pass the
        // login-URL check before the body is returned.
        for (String k : new String[]{"qr", "lp", "loginUrl"}) MeshDeviceModel.checkLoginUrl(body.getString(k));
        return body;
    }
    static byte[] downloadQrImage(String qrUrl) throws Exception {
        byte[] image = getJson(qrUrl, 15_000).body;
        // Accepts 8 bytes to 512 KiB whose first four bytes are 0x89 'P' 'N' 'G'; anything else is
        // rejected.
        if (image.length < 8 || image.length > 512 * 1024 || (image[0] & 255) != 0x89 || image[1] != 'P' || image[2] != 'N' || image[3] != 'G')
            throw new IOException("米家二维码加载失败");
        return image;
    }
    /**
     * Clamps the server's timeout to 30..600 seconds, defaulting to 300 when absent. For example,
     * 10 becomes 30 and 900 becomes 600.
     */
    static int getTimeoutSeconds(JSONObject login) { return Math.max(30, Math.min(600, login.optInt("timeout", 300))); }
    /**
     * Closes the stream in all cases. The size check runs before each write, so the buffer never
     * exceeds max; a null stream is rejected.
     */
    static byte[] readLimited(InputStream is, int max) throws Exception {
        if (is == null) throw new IOException("米家没有返回数据");
        try (is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n;
            while ((n = is.read(b)) != -1) { if (out.size() + n > max) throw new IOException("米家响应过大"); out.write(b, 0, n); }
            return out.toByteArray();
        }
    }
    /**
     * Reads one property. Only a result echoing the same did, siid and piid with code 0 counts;
     * otherwise it throws.
     */
    static Object readDeviceProperty(JSONObject session, JSONObject t) throws Exception {
        JSONObject op = new JSONObject().put("did", t.getString("did")).put("siid", t.getInt("siid")).put("piid", t.getInt("piid"));
        JSONArray results = callCloudApi(session, "/miotspec/prop/get", new JSONObject().put("params", new JSONArray().put(op))).getJSONArray("result");
        for (int i = 0; i < results.length(); i++) {
            JSONObject item = results.getJSONObject(i);
            if (t.getString("did").equals(item.optString("did")) && t.getInt("siid") == item.optInt("siid") &&
                    t.getInt("piid") == item.optInt("piid") && item.optInt("code", -1) == 0) return item.opt("value");
        }
        throw new IOException("设备状态暂时不可读");
    }

    static JSONObject loginWithToken(JSONObject saved) throws Exception {
        // Both saved tokens are checked before being joined into the Cookie header.
        Map<String, String> h = new HashMap<>(); h.put("Cookie", "userId=" + sanitizeCookieValue(saved.getString("userId")) + "; passToken=" + sanitizeCookieValue(saved.getString("passToken")));
        HttpResult response = request("https://account.xiaomi.com/pass/serviceLogin?_json=true&sid=mijia", h, null, 15_000);
        JSONObject body = MeshDeviceModel.parseResponse(response.getBodyText()); if (body.optInt("code") != 0) throw new AuthExpiredException();
        JSONObject ext = response.getHeader("extension-pragma").isEmpty() ? new JSONObject() : new JSONObject(response.getHeader("extension-pragma"));
        String ssecurity = body.optString("ssecurity", ext.optString("ssecurity"));
        String serviceToken = body.optString("serviceToken", response.getCookie("mijia_serviceToken"));
        String cUserId = body.optString("cUserId", response.getCookie("cUserId"));
        // With no serviceToken in the body or cookies, a second step is needed: a signed GET to
        // the returned location, which must be https on the sts host.
        if (serviceToken.isEmpty()) {
            String location = body.optString("location"); MeshDeviceModel.checkHttpsUrl(location, "sts.api.mijia.tech");
            long nonce = body.optLong("nonce", ext.optLong("nonce"));
            if (ssecurity.isEmpty() || nonce == 0) throw new AuthExpiredException();
            // clientSign is base64 of SHA-1 over "nonce=<nonce>&<ssecurity>". For example, nonce
            // 42 with ssecurity "abc" hashes the text "nonce=42&abc".
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(MeshDeviceModel.utf8Bytes("nonce=" + nonce + "&" + ssecurity));
            String clientSign = MeshDeviceModel.encodeBase64(digest);
            // clientSign is appended with '&' when the location already has a query, else with
            // '?'. executeRequest lets this host answer with a 3xx whose cookies are read below.
            HttpResult sts = request(location + (location.contains("?") ? "&" : "?") + "clientSign=" + MeshDeviceModel.urlEncode(clientSign) + "&_userIdNeedEncrypt=true", Collections.emptyMap(), null, 15_000);
            // mijia_serviceToken is preferred, with serviceToken as the fallback cookie name; a
            // cUserId cookie from this step replaces the earlier one.
            serviceToken = sts.getCookie("mijia_serviceToken"); if (serviceToken.isEmpty()) serviceToken = sts.getCookie("serviceToken");
            if (!sts.getCookie("cUserId").isEmpty()) cUserId = sts.getCookie("cUserId");
        }
        // All three values are required for callCloudApi, so any missing one counts as lost login.
        if (serviceToken.isEmpty() || cUserId.isEmpty() || ssecurity.isEmpty()) throw new AuthExpiredException();
        // A passToken returned by the server replaces the saved one, and refreshedAt records when
        // this session was built.
        return new JSONObject().put("userId", saved.getString("userId")).put("passToken", body.optString("passToken", saved.getString("passToken")))
                .put("serviceToken", serviceToken).put("cUserId", cUserId).put("ssecurity", ssecurity).put("refreshedAt", System.currentTimeMillis());
    }

}
