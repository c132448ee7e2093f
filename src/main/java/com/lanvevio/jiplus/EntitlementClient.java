/*
 * Posts a JSON body to an entitlement endpoint named by action and returns the parsed JSON reply.
 * Requests carry install-specific headers; every action except "catalog" also attaches an install
 * proof over the URL path and exact payload bytes. HTTP 400 and 429 become EntitlementException
 * with a user-facing message, any other non-200 status becomes a plain IOException, and the
 * connection is always disconnected.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class EntitlementClient {

    static JSONObject postEntitlement(Context context, String action, JSONObject body) throws Exception {
        // The action goes straight into the URL path, so it must be 3 to 32 lowercase letters or
        // hyphens; anything else, including null, fails before any connection is opened.
        if (action == null || !action.matches("[a-z-]{3,32}")) {
            throw new IOException("action");
        }
        URL url = new URL(baseUrl(context) + action);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply falls through to the non-200 branch and
            // fails.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-StartX-Token", "YOUR_STARTX_TOKEN");
            connection.setRequestProperty("X-StartX-Install-Id", AppInfo.getInstallId(context));
            connection.setRequestProperty("X-StartX-Package", "com.lanvevio.jiplus");
            if ("catalog".equals(action)) {
                connection.setRequestProperty("X-JiPlus-Theme-Catalog", "expanded-v1");
            }
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // The proof is built from the final payload bytes, so the body must not change after
            // this point.
            if (!"catalog".equals(action)) {
                InstallKeyManager.attachInstallProof(context, connection, url.getPath(), payload);
            }
            // Fixed-length mode sends exactly payload.length bytes with a Content-Length header
            // instead of buffering the whole body.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int code = connection.getResponseCode();
            // The server's "error" text is shown only when it is 1 to 239 characters long; empty,
            // oversized or non-JSON bodies fall back to the generic message.
            if (code == 400) {
                byte[] error = LicenseManager.readLimited(connection.getErrorStream());
                String message = "";
                try {
                    message = new JSONObject(new String(error, StandardCharsets.UTF_8)).optString("error", "");
                } catch (JSONException ignored) {
                    // Keep the generic entitlement message below.
                }
                throw new EntitlementException(message.length() > 0 && message.length() < 240
                        ? message
                        : "增值权益请求被拒绝，请核对本车授权和卡密。");
            }
            if (code == 429) {
                throw new EntitlementException("尝试过于频繁，请稍后重试。已有主题配置不会删除。");
            }
            if (code != 200) {
                throw new IOException("theme entitlement service unavailable");
            }
            // The success body is read through ThemePackage.readLimited with a cap of
            // MAX_RESPONSE_BYTES before it is parsed.
            byte[] buffer = readAllBytes(connection.getInputStream());
            return new JSONObject(new String(buffer, StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The startx_store "entitlement_url" preference wins over the service's own address; either
     * way the result ends with one '/', so the action follows it directly.
     */
    static String baseUrl(Context context) {
        String result = context.getSharedPreferences("startx_store", Context.MODE_PRIVATE)
                .getString("entitlement_url", "");
        if (result.isEmpty()) result = "https://entitlements.example/api/property-library/entitlements/";
        return result.endsWith("/") ? result : result + "/";
    }

    static byte[] readAllBytes(InputStream input) throws IOException {
        return ThemePackage.readLimited(input, MAX_RESPONSE_BYTES);
    }

    private EntitlementClient() {
    }

    static final class EntitlementException extends IOException {
        EntitlementException(String message) {
            super(message);
        }
    }

    /**
     * 512 * 1024 = 524288 bytes is the most response data read.
     */
    static final int MAX_RESPONSE_BYTES = 512 * 1024;
}
