/*
 * Provides the HTTP and device helpers used to reach a configured cloud server. Request URLs are
 * resolved against a base address read from the "startx_store" preferences, and resolveUrl
 * restricts them to that origin or the default HTTPS host. openConnection then adds identification
 * headers, and for owner update files it also fetches an access token first. Downloads go through
 * downloadResumable, which keeps partial bytes in a ".part" file with the URL in a ".part.url"
 * sidecar, and retries downloadOnce with Range requests until the part file can be renamed over
 * the output. The install ID is created lazily in the same preferences file and is sent with every
 * request.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

public final class AppInfo {
    /**
     * Receives the bytes on disk so far, counting any resumed prefix, and the full expected size,
     * which is -1 when the server gave none.
     */
    public interface ProgressListener { void onProgress(long received, long total); }

    public static final String DEFAULT_BASE_URL = "https://cloud.example";
    public static final String API_TOKEN = "YOUR_API_TOKEN";

    /**
     * Used only by download connections, replacing the 30-second read timeout that openConnection
     * sets.
     */
    private static final int READ_TIMEOUT_MS = 180_000;
    /**
     * Between tries the loop waits 500 ms and then 1000 ms; it does not wait after the last try.
     */
    private static final int MAX_DOWNLOAD_ATTEMPTS = 3;

    private AppInfo() {
    }

    public static boolean isCloudConfigured(Context context) {
        String baseUrl = getCloudBaseUrl(context);
        // The URL must be HTTPS (plain HTTP only on this device's loopback, where runs point it)
        // and must not still contain the "CHANGE_ME" placeholder.
        return (baseUrl.startsWith("https://") || isLoopbackUrl(baseUrl)) && !baseUrl.contains("CHANGE_ME");
    }

    public static String getDeviceInfo() {
        // Null Build fields become empty strings; a 100-character fingerprint is cut to its first
        // 80 characters after the device name and a space.
        String device = Build.DEVICE == null ? "" : Build.DEVICE;
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        if (fingerprint.length() > 80) fingerprint = fingerprint.substring(0, 80);
        return device + " " + fingerprint;
    }

    public static void download(Context context, String rawUrl, File output) throws Exception {
        // Same resume and retry behaviour as downloadResumable, but with no progress callbacks.
        downloadResumable(context, rawUrl, output, null);
    }

    public static void downloadResumable(Context context, String rawUrl, File output,
            ProgressListener progressListener) throws Exception {
        // Both files stay on disk across calls, so a later call with the same URL resumes from the
        // bytes already written.
        final File temp = new File(output.getAbsolutePath() + ".part");
        final File tempUrl = new File(temp.getAbsolutePath() + ".url");
        // 只转换一次相对地址，所有重试复用同一个 URL。
        String url = resolveUrl(context, rawUrl);
        // readSmallFile returns "" for a missing, oversized or unreadable sidecar, and the
        // resolved URL is never empty, so in that case any old part file is discarded.
        if (!url.equals(readSmallFile(tempUrl))) {
            // URL 变化时旧分片不能续传，丢弃后记录新 URL。
            if (temp.exists() && !temp.delete()) throw new IOException("无法清理旧下载分片");
            writeUtf8File(tempUrl, url);
        }
        Exception lastError = null;
        // Each attempt re-measures the part file, so bytes written by a failed attempt are
        // requested again only from their end.
        for (int attempt = 1; attempt <= MAX_DOWNLOAD_ATTEMPTS; attempt++) {
            try {
                downloadOnce(context, url, temp, progressListener);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                lastError = e;
                if (attempt < MAX_DOWNLOAD_ATTEMPTS) {
                    // The wait grows linearly with the attempt number: attempt 1 waits 500 ms and
                    // attempt 2 waits 1000 ms.
                    try { Thread.sleep(attempt * 500L); }
                    catch (InterruptedException interrupted) {
                        // Restores the interrupt flag before rethrowing, so callers can still see
                        // that the thread was interrupted.
                        Thread.currentThread().interrupt();
                        throw interrupted;
                    }
                }
                continue;
            }
            // Reached only after a successful attempt; the sidecar is then removed so the next
            // download of this output starts fresh.
            if (output.exists() && !output.delete()) throw new IOException("无法替换旧安装包");
            if (!temp.renameTo(output)) throw new IOException("rename apk 失败");
            tempUrl.delete();
            return;
        }
        // After every attempt fails, the part file is kept and its size is reported so a later
        // call can resume; the last checked exception is attached as the cause.
        throw new IOException("下载连续失败，已保留 " + temp.length() + " 字节，可继续重试",
                lastError);
    }

    private static void downloadOnce(Context context, String url, File temp,
            ProgressListener progressListener) throws Exception {
        // The resume offset is the part file's size, or 0 when there is none.
        long existing = temp.isFile() ? temp.length() : 0L;
        long loaded = 0L;
        HttpURLConnection connection = openConnection(context, url, "GET");
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Connection", "close");
        // For 1000 bytes already on disk this sends "bytes=1000-", which asks for everything from
        // offset 1000 to the end.
        if (existing > 0L) connection.setRequestProperty("Range", "bytes=" + existing + "-");
        try {
            int code = connection.getResponseCode();
            boolean append = false;
            long total;
            // A 206 is accepted only when resuming and when the range starts exactly at the
            // offset; with 1000 bytes on disk, "bytes 1000-4999/5000" gives append mode and a
            // total of 5000.
            if (code == HttpURLConnection.HTTP_PARTIAL && existing > 0L) {
                long[] range = parseContentRange(connection.getHeaderField("Content-Range"));
                if (range == null || range[0] != existing || range[1] < range[0]) {
                    // The part file is deleted so the next attempt starts from zero, and the throw
                    // sends control back to the retry loop.
                    if (temp.exists() && !temp.delete()) throw new IOException("无法重置无效下载分片");
                    throw new IOException("服务端断点响应不匹配");
                }
                append = true;
                total = range[2];
            } else if (code == HttpURLConnection.HTTP_OK) {
                // A full 200 body is written from the start: existing is reset and append stays
                // false, so the part file is truncated.
                existing = 0L;
                total = getContentLength(connection);
            } else if (code == 416 && existing > 0L) {
                // 服务端报告分片已完整时直接视为下载完成。
                long total416 = parseUnsatisfiedRangeTotal(connection.getHeaderField("Content-Range"));
                if (total416 == existing) return;
                // Any other total means the stored bytes no longer match the server's file, so
                // they are discarded.
                if (temp.exists() && !temp.delete()) throw new IOException("无法重置过期下载分片");
                throw new IOException("服务端已不接受原下载分片");
            } else {
                throw new IOException("download HTTP " + code);
            }
            // This is the length of this response's body, not the whole file: when resuming at
            // 1000 of 5000 bytes, expected is 4000 and total is 5000.
            long expected = getContentLength(connection);
            // Reports the starting position before any new bytes arrive.
            if (progressListener != null) progressListener.onProgress(existing, total);
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(temp, append)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    if (count == 0) continue;
                    output.write(buffer, 0, count);
                    loaded += count;
                    existing += count;
                    if (progressListener != null) progressListener.onProgress(existing, total);
                }
            }
            // First checks this response's body length, then the whole file against the total;
            // either mismatch throws, and the retry loop resumes from what was written.
            if (expected >= 0L && loaded != expected) {
                throw new IOException("下载提前结束，收到 " + loaded + "/" + expected + " 字节");
            }
            if (total >= 0L && temp.length() != total) {
                throw new IOException("下载大小不完整，收到 " + temp.length() + "/" + total + " 字节");
            }
        } finally {
            connection.disconnect();
        }
    }

    public static String fetchText(Context context, String rawUrl) throws Exception {
        HttpURLConnection connection = openConnection(context, rawUrl, "GET");
        // Any status outside 2xx throws an exception that carries the status and the response
        // body.
        try { return readResponse(connection); }
        finally { connection.disconnect(); }
    }

    static String fetchTextLimited(Context context, String rawUrl, int maxBytes) throws Exception {
        HttpURLConnection connection = openConnection(context, rawUrl, "GET");
        try {
            // Only 200 is accepted, and other statuses give a generic message without the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("暂时无法取得在线更新，请稍后重试");
            }
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // The body goes through EvaFirmwareUtils.copyLimited with maxBytes as its limit,
                // and the result is decoded as UTF-8.
                EvaFirmwareUtils.copyLimited(input, output, (long) maxBytes);
                return output.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * 判断当前活动网络是否具备互联网能力；无法判断时按在线处理。
     */
    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service or a query exception counts as online, while a missing network or
            // missing capabilities counts as offline.
            if (cm == null) return true;
            Network network = cm.getActiveNetwork();
            if (network == null) return false; // 连接管理器明确报告无活动网络
            NetworkCapabilities nc = cm.getNetworkCapabilities(network);
            if (nc == null) return false; // 查询到了但没有网络能力，按离线处理
            return nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception ignored) {
            // 系统服务查询异常，属于未知状态。
            return true;
        }
    }

    /** 每次安装独立的稳定标识。 */
    public static synchronized String getInstallId(Context context) {
        // The method is static synchronized, so concurrent first calls in this process cannot each
        // create and save a different ID.
        SharedPreferences preferences = context.getSharedPreferences("startx_store", Context.MODE_PRIVATE);
        String value = preferences.getString("install_id", "");
        if (value == null || value.length() == 0) {
            // Gives 32 hex characters: a random UUID with its dashes removed.
            value = UUID.randomUUID().toString().replace("-", "");
            // commit() writes synchronously, and a failed write throws rather than returning an ID
            // that the next call would not see.
            if (!preferences.edit().putString("install_id", value).commit()) {
                throw new IllegalStateException("安装标识保存失败，请检查存储空间后重试");
            }
        }
        return value;
    }

    static HttpURLConnection openConnection(Context context, String rawUrl, String method) throws Exception {
        String url = resolveUrl(context, rawUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(30_000);
        // Redirects are not followed, so a 3xx reaches readResponse and is thrown as an error
        // instead of moving the request to another address.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("X-StartX-Token", API_TOKEN);
        connection.setRequestProperty("X-StartX-Install-Id", getInstallId(context));
        connection.setRequestProperty("X-StartX-Package", context.getPackageName());
        connection.setRequestProperty("User-Agent", "JiPlus/" + getVersionName(context));
        String path = new URL(url).getPath();
        // owner 清单与 owner 安装包的 GET 请求附带访问令牌。
        if ("GET".equals(method) && ("/ota/owner/manifest.json".equals(path)
                || path.startsWith("/ota/") && path.contains("-owner-"))) {
            try {
                JSONObject request = new JSONObject().put("installId", getInstallId(context));
                // A token is requested for each such connection; if that request fails, the
                // connection is disconnected before the error is rethrown.
                String token = LicenseApi.postLicense(context, "owner-access", request).getString("accessToken");
                connection.setRequestProperty("X-JiPlus-Owner-Access", token);
            } catch (Exception exception) { connection.disconnect(); throw exception; }
        }
        return connection;
    }

    public static String postJson(Context context, String rawUrl, String json) throws Exception {
        HttpURLConnection connection = openConnection(context, rawUrl, "POST");
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = json.getBytes("UTF-8");
            // Fixed-length mode uses the UTF-8 byte count, which can differ from the string's
            // character count.
            connection.setFixedLengthStreamingMode(body.length);
            // For URLs that ClientWriteProof.needsLicenseCredential selects, postWithProof gets
            // the connection and body before the body is written.
            if (ClientWriteProof.needsLicenseCredential(rawUrl)) {
                ClientWriteProof.postWithProof(context, connection, rawUrl, body);
            }
            OutputStream output = connection.getOutputStream();
            output.write(body);
            output.close();
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static String readResponse(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        // Bodies with a status of 400 or more come from the error stream; 3xx bodies are read from
        // the input stream and then rejected below.
        String body = readStreamToString(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        if (status < 200 || status >= 300) throw new Exception("HTTP " + status + " " + body);
        return body;
    }

    private static String readSmallFile(File file) {
        // Files larger than 4096 bytes are treated like missing ones and yield "".
        if (!file.isFile() || file.length() > 4096) return "";
        try { return readStreamToString(new FileInputStream(file)); }
        catch (Exception ignored) { return ""; }
    }

    private static String resolveUrl(Context context, String rawUrl) throws Exception {
        if (rawUrl == null || rawUrl.length() == 0) throw new Exception("空 URL");
        String url = rawUrl;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (!url.startsWith("/")) url = "/" + url;
            url = getCloudBaseUrl(context) + url;
        }
        URL parsed = new URL(url);
        int port = parsed.getPort();
        // A cloud address set by the setting (a local stand-in in runs) is allowed on its own
        // origin only.
        URL base = new URL(getCloudBaseUrl(context));
        // URLs on the configured base's exact protocol, host and port pass here when that base is
        // not the default host and is HTTPS or loopback; ports are compared as written, so an
        // implicit -1 does not match an explicit 443.
        if (!"cloud.example".equals(base.getHost()) && base.getProtocol().equals(parsed.getProtocol())
                && base.getHost().equals(parsed.getHost()) && base.getPort() == port
                && ("https".equals(base.getProtocol()) || isLoopbackUrl(base.toString()))) {
            return parsed.toString();
        }
        // 只允许官方主机的 HTTPS 默认端口。
        if (!"https".equals(parsed.getProtocol()) || !"cloud.example".equals(parsed.getHost())
                || (port != -1 && port != 443)) {
            throw new IOException("仅允许吉+ HTTPS 云端地址");
        }
        return parsed.toString();
    }

    private static long getContentLength(HttpURLConnection connection) {
        try {
            String value = connection.getHeaderField("Content-Length");
            // A missing or non-numeric header gives -1, which the download checks treat as an
            // unknown size.
            return value == null ? -1L : Long.parseLong(value);
        } catch (Exception ignored) { return -1L; }
    }

    private static long[] parseContentRange(String value) {
        try {
            // "bytes 1000-4999/5000" becomes {1000, 4999, 5000}; a missing prefix, dash or slash,
            // a "*" total or a bad number gives null.
            if (value == null || !value.startsWith("bytes ")) return null;
            int dash = value.indexOf('-', 6);
            int slash = value.indexOf('/', dash + 1);
            if (dash < 0 || slash < 0 || value.indexOf('*', slash) >= 0) return null;
            return new long[] {
                    Long.parseLong(value.substring(6, dash)),
                    Long.parseLong(value.substring(dash + 1, slash)),
                    Long.parseLong(value.substring(slash + 1))
            };
        } catch (Exception ignored) { return null; }
    }

    private static long parseUnsatisfiedRangeTotal(String value) {
        try {
            return value == null || !value.startsWith("bytes */") ? -1L
                    : Long.parseLong(value.substring("bytes */".length()));
        } catch (Exception ignored) { return -1L; }
    }

    public static String sha256Hex(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) >= 0) digest.update(buffer, 0, count);
        }
        StringBuilder result = new StringBuilder();
        // Masking with 0xff keeps negative bytes from printing as sign-extended values, so the
        // result is always 64 lowercase hex characters.
        for (byte value : digest.digest()) result.append(String.format("%02x", value & 0xff));
        return result.toString();
    }

    private static void writeUtf8File(File file, String value) throws Exception {
        // Opened without append, so the file is replaced rather than extended.
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(value.getBytes("UTF-8"));
        }
    }

    private static String readStreamToString(InputStream input) throws Exception {
        // getErrorStream can return null, and that case reads as an empty body.
        if (input == null) return "";
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) >= 0) output.write(buffer, 0, count);
            input.close();
            return output.toString("UTF-8");
        }
    }

    public static String getCloudBaseUrl(Context context) {
        String value = context.getSharedPreferences("startx_store", Context.MODE_PRIVATE)
                .getString("cloud_url", "");
        String result = DEFAULT_BASE_URL;
        // 测试入口保留原值，其余情况使用资源中配置的地址。
        if ("disabled://test".equals(value)) {
            result = value;
        } else if (value.startsWith("https://") || isLoopbackUrl(value)) {
            // The cloud address setting (in runs, a local stand-in on 127.0.0.1).
            result = value;
        } else {
            String configured = DEFAULT_BASE_URL;
            try { configured = context.getString(R.string.cloud_base_url); }
            catch (Exception ignored) {}
            if (configured != null && configured.length() != 0) result = configured;
        }
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    private static boolean isLoopbackUrl(String url) {
        return url.startsWith("http://127.0.0.1:") || url.startsWith("http://127.0.0.1/");
    }

    /** 车型描述：品牌、厂商、型号、设备名与截断的 fingerprint。 */
    public static String buildVehicleDescriptor(Context context) {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String brand = Build.BRAND == null ? "" : Build.BRAND;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String device = Build.DEVICE == null ? "" : Build.DEVICE;
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        // The fingerprint limit here is 120 characters, unlike the 80 used by getDeviceInfo.
        if (fingerprint.length() > 120) fingerprint = fingerprint.substring(0, 120);
        return new DeviceRepository(context).getBrand() + " " + manufacturer + " " + brand + " "
                + model + " " + device + " " + fingerprint;
    }

    public static String fetchVehicleProfiles(Context context) throws Exception {
        // URLEncoder encodes the spaces between descriptor parts as "+" in the query string.
        return fetchText(context, "/api/vehicle-profiles?vehicle="
                + URLEncoder.encode(buildVehicleDescriptor(context), "UTF-8"));
    }

    public static int getVersionCode(Context context) {
        // Returns 0 when the package lookup fails.
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode; }
        catch (Exception ignored) { return 0; }
    }

    public static String getVersionName(Context context) {
        try {
            String value = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Returns "?" when the version name is missing or the lookup fails, and that value
            // then appears in the User-Agent header.
            return value == null ? "?" : value;
        } catch (Exception ignored) { return "?"; }
    }
}
