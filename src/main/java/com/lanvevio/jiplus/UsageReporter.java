/*
 * Sends usage heartbeats to a fixed HTTPS origin, or to a loopback cloud address when one is
 * configured. The install registers once with a random credential, then each heartbeat carries
 * that credential, a persisted increasing sequence and a fresh nonce. The credential, registration
 * flag, bound license id and sequence live in one private preferences file and are changed only
 * through committed edits. report runs registration first and then the heartbeat. On a 401 or 409
 * it clears the registration, may rotate the credential, registers again and retries exactly once.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Locale;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class UsageReporter {
    private static final SecureRandom random = new SecureRandom();
    private static final String prefs = "jiplus_usage_identity_v2";
    private static final String registerPath = "/api/usage/register";
    private static final String heartbeatPath = "/api/usage/heartbeat/v2";
    static final String baseUrl = "https://usage.example";

    private UsageReporter() {}

    /**
     * Returns twice as many lowercase hex characters as bytes, so 32 bytes give the 64-character
     * credential format accepted below.
     */
    static String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder(bytes * 2);
        for (byte b : value) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * A stored value is reused only when it is exactly 64 lowercase hex characters. A new
     * credential is written together with a cleared registration, license and sequence in one
     * commit, so it never inherits the old server state.
     */
    private synchronized static String loadOrCreateCredential(SharedPreferences authority) throws IOException {
        String value = authority.getString("credential", "");
        if (value != null && value.matches("[a-f0-9]{64}")) return value;
        String created = randomHex(32);
        if (!authority.edit().putString("credential", created)
                .putBoolean("registered", false).putString("license_id", "")
                .putLong("sequence", 0).commit()) {
            throw new IOException("secure usage credential storage");
        }
        return created;
    }

    /**
     * Stored 0 yields 1. The new value is committed before it is returned, so it is not handed out
     * again after a restart. A negative or maxed counter throws instead of wrapping.
     */
    private synchronized static long nextSequence(SharedPreferences authority) throws IOException {
        long current = authority.getLong("sequence", 0);
        if (current < 0 || current == Long.MAX_VALUE) {
            throw new IOException("secure usage sequence exhausted");
        }
        long next = current + 1;
        if (!authority.edit().putLong("sequence", next).commit()) {
            throw new IOException("secure usage sequence storage");
        }
        return next;
    }

    /**
     * Reads and discards the error body, which readBody bounds in size. Any read error is
     * swallowed, so the status exception is the one that reaches the caller.
     */
    private static void drainQuietly(InputStream stream) {
        try { readBody(stream); } catch (Exception ignored) {}
    }

    private static JSONObject post(Context context, String path, JSONObject body, String credential)
            throws Exception {
        byte[] payload = body.toString().getBytes("UTF-8");
        // The request body is capped at 16384 bytes, the same limit readBody applies to responses.
        if (payload.length > 16384) throw new IOException("secure usage request too large");
        // When the cloud setting points at a local stand-in (runs), usage goes to it as well.
        String cloud = AppInfo.getCloudBaseUrl(context);
        // Only a loopback cloud setting redirects usage traffic. Otherwise the fixed base URL is
        // used, and its protocol and host are checked again after parsing.
        boolean local = cloud.startsWith("http://127.0.0.1:");
        URL target = new URL((local ? cloud : baseUrl) + path);
        if (!local && (!"https".equals(target.getProtocol())
                || !"usage.example".equals(target.getHost()))) {
            throw new IOException("secure usage origin");
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // With redirects off, a 3xx status fails the status check instead of being followed to
            // another host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setFixedLengthStreamingMode(payload.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-StartX-Token", "YOUR_STARTX_TOKEN");
            connection.setRequestProperty("X-StartX-Install-Id", AppInfo.getInstallId(context));
            connection.setRequestProperty("X-StartX-Package", "com.lanvevio.jiplus");
            connection.setRequestProperty("User-Agent", "JiPlus/" + AppInfo.getVersionName(context));
            // Only registration carries the install proof. Heartbeats authenticate with the
            // credential header instead.
            if (registerPath.equals(path)) {
                InstallKeyManager.attachInstallProof(context, connection, path, payload);
            }
            if (credential != null) {
                connection.setRequestProperty("X-StartX-Install-Credential", credential);
            }
            try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
            int status = connection.getResponseCode();
            // A non-2xx status becomes HttpStatusException so that report can branch on the code.
            if (status < 200 || status >= 300) {
                drainQuietly(connection.getErrorStream());
                throw new HttpStatusException(status);
            }
            return new JSONObject(readBody(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Registration must succeed before the first heartbeat. A failure in either one propagates.
     */
    static void report(Context context, JSONObject payload) throws Exception {
        Context appContext = context.getApplicationContext();
        SharedPreferences authority = appContext.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        JSONObject licenseCredential = LicenseManager.getInstance(appContext).getCredentialPair();
        registerIfNeeded(appContext, authority, licenseCredential);
        try {
            sendHeartbeat(appContext, authority, payload);
        } catch (HttpStatusException e) {
            // Only 401 and 409 are treated as a lost registration. Any other status propagates
            // unchanged.
            if (e.statusCode != 401 && e.statusCode != 409) throw e;
            authority.edit().putBoolean("registered", false).commit();
            // On a 409 with a license present, a fresh credential replaces the old one before
            // registering again.
            if (e.statusCode == 409 && licenseCredential != null)
                rotateCredential(authority);
            registerIfNeeded(appContext, authority, licenseCredential);
            // This is the single retry, and any failure here is thrown to the caller.
            sendHeartbeat(appContext, authority, payload);
        }
    }

    /**
     * Registration is skipped when already registered and either no license is present or the
     * license id equals the bound one. A different license id forces a new registration.
     */
    private static synchronized void registerIfNeeded(Context context,
            SharedPreferences authority, JSONObject licenseCredential) throws Exception {
        String licenseId = licenseCredential == null ? "" : licenseCredential.optString("licenseId", "");
        boolean registered = authority.getBoolean("registered", false);
        String boundLicense = authority.getString("license_id", "");
        if (registered && (licenseId.isEmpty() || licenseId.equals(boundLicense))) return;
        String credential = loadOrCreateCredential(authority);
        JSONObject registration = new JSONObject()
                .put("schema", 2)
                .put("installId", AppInfo.getInstallId(context))
                .put("packageId", "com.lanvevio.jiplus")
                .put("credential", credential);
        if (licenseCredential != null) {
            registration.put("licenseId", licenseId)
                    .put("licenseCredential", licenseCredential.optString("credential", ""));
        }
        JSONObject response = post(context, registerPath, registration, null);
        // The server must echo schema 2, ok, and this install's id, or the registration is
        // rejected.
        if (response.optInt("schema") != 2 || !response.optBoolean("ok")
                || !AppInfo.getInstallId(context).equals(response.optString("installId"))) {
            throw new IOException("secure usage registration response");
        }
        // The registered flag and license id are stored only after the response has been
        // validated.
        if (!authority.edit().putBoolean("registered", true)
                .putString("license_id", licenseId).commit()) {
            throw new IOException("secure usage identity storage");
        }
    }

    /**
     * Applies the same reset as a newly created credential, so the sequence restarts at 0 for the
     * new identity.
     */
    private synchronized static void rotateCredential(SharedPreferences authority) throws IOException {
        String rotated = randomHex(32);
        if (!authority.edit().putString("credential", rotated)
                .putBoolean("registered", false).putString("license_id", "")
                .putLong("sequence", 0).commit()) {
            throw new IOException("secure usage credential rotation");
        }
    }

    private static void sendHeartbeat(Context context, SharedPreferences authority,
            JSONObject payload) throws Exception {
        // A copy of the caller's payload is extended, so the caller's object is not modified.
        JSONObject request = new JSONObject(payload.toString())
                .put("schema", 2)
                .put("sequence", nextSequence(authority))
                .put("nonce", randomHex(16));
        String credential = loadOrCreateCredential(authority);
        JSONObject response = post(context, heartbeatPath, request, credential);
        // The payload must contain startup.id. Without it getJSONObject or getString throws
        // instead of the response being accepted.
        if (response.optInt("schema") != 2 || !response.optBoolean("ok")
                || !payload.getJSONObject("startup").getString("id")
                        .equals(response.optString("startupId"))) {
            throw new IOException("secure usage heartbeat response");
        }
    }

    /**
     * A null stream reads as an empty string. The stream is closed in all cases, and a body over
     * 16384 bytes throws after the chunk that crossed the limit.
     */
    private static String readBody(InputStream stream) throws Exception {
        if (stream == null) return "";
        try (InputStream input = stream;
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[1024];
            int size;
            while ((size = input.read(bytes)) != -1) {
                buffer.write(bytes, 0, size);
                if (buffer.size() > 16384) {
                    throw new IOException("secure usage response too large");
                }
            }
            return buffer.toString("UTF-8");
        }
    }

    /**
     * Carries the HTTP status so that report can tell 401 and 409 apart from other failures.
     */
    private static final class HttpStatusException extends IOException {
        final int statusCode;
        HttpStatusException(int code) {
            super("secure usage HTTP " + code);
            statusCode = code;
        }
    }
}
