/*
 * Sends a JSON payload by POST to a license endpoint built from a configurable base URL and an
 * action name, optionally attaching an install proof. The HTTP status decides the result: 200
 * gives the parsed JSON body, 400 and 429 throw LicenseException with user-facing text, and any
 * other status throws a plain IOException. The two package-visible entry points differ only in
 * whether the proof is attached.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class LicenseApi {
    /**
     * Extends IOException so callers can tell messages meant for the user apart from other network
     * failures by type.
     */
    static final class LicenseException extends IOException {
        LicenseException(String message) { super(message); }
    }

    static JSONObject postLicense(Context context, String action, JSONObject payload)
            throws Exception { return postLicense(context, action, payload, true); }

    static JSONObject postLicenseNoAttest(
            Context context, String action, JSONObject payload) throws Exception {
        return postLicense(context, action, payload, false);
    }

    /**
     * The startx_store "license_url" preference wins, then R.string.license_base_url, then the
     * service's own host. Trailing slashes are dropped.
     */
    static String licenseBaseUrl(Context context) {
        String result = context.getSharedPreferences("startx_store", Context.MODE_PRIVATE)
                .getString("license_url", "");
        if (result.isEmpty()) {
            try { result = context.getString(R.string.license_base_url); }
            catch (Exception ignored) { result = ""; }
        }
        // Stripping trailing slashes matters because the path appended in postLicense starts with
        // "/". A base ending in two slashes loses both.
        if (result == null || result.isEmpty()) result = "https://license.example";
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    private static JSONObject postLicense(
            Context context, String action, JSONObject payload, boolean attest)
            throws Exception {
        // action 只允许 3 到 32 个小写字母或连字符。
        if (!action.matches("[a-z-]{3,32}")) {
            // The action is checked before any connection is opened, so a bad name never reaches
            // the network.
            throw new IOException("action");
        }
        URL url = new URL(licenseBaseUrl(context) + "/api/property-library/licenses/" + action);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx response ends in the generic IOException below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-StartX-Token", "YOUR_STARTX_TOKEN");
            connection.setRequestProperty("X-StartX-Install-Id", AppInfo.getInstallId(context));
            // The body bytes are fixed before attachInstallProof receives them with the path. The
            // same array is then written, so the payload cannot change in between.
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            if (attest) {
                InstallKeyManager.attachInstallProof(
                        context, connection, "/api/property-library/licenses/" + action, body);
            }
            // Fixed-length mode sends a Content-Length for exactly these bytes and must be set
            // before the output stream is opened.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream stream = connection.getOutputStream()) { stream.write(body); }
            int code = connection.getResponseCode();
            if (code == 400) {
                String error = new String(LicenseManager.readLimited(connection.getErrorStream()),
                        StandardCharsets.UTF_8);
                String message;
                try { message = new JSONObject(error).optString("error", ""); }
                catch (Exception ignored) { message = ""; }
                // Server text is used only when it has 1 to 199 characters. An empty error or a
                // 250-character error falls back to the default message.
                throw new LicenseException(message.length() > 0 && message.length() < 200
                        ? message : "卡密或车辆信息无效，请联系发卡人。");
            }
            if (code == 429) {
                throw new LicenseException("尝试过于频繁，请稍后重试。已有本地授权不受影响。");
            }
            if (code != 200) throw new IOException("license service unavailable");
            return new JSONObject(new String(LicenseManager.readLimited(connection.getInputStream()),
                    StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
