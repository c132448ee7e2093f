package com.lanvevio.jiplus;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Mijia device's identity in the cloud device list, and the product icon that the list names
 * for its model (the list is asked with get_icon), fetched when a row shows it.
 */
final class DeviceIdentity {
    private static final Map<String, String> ICON_URLS = new ConcurrentHashMap<>();

    private DeviceIdentity() {}

    /** The account-wide uid of a listed device (its did when the list gives none). */
    static String fromJson(JSONObject value) {
        String model = value.optString("model");
        String icon = value.optString("icon");
        if (!model.isEmpty() && icon.startsWith("https://")) ICON_URLS.put(model, icon);
        return value.optString("uid", value.optString("did"));
    }

    /** The icon bytes of a model seen in the device list; null when the list named none. */
    static byte[] loadIconBytes(String modelKey, String brand) throws IOException {
        String url = ICON_URLS.get(modelKey);
        if (url == null) return null;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        try (InputStream input = connection.getInputStream()) {
            if (connection.getResponseCode() != 200) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Icons are small; a body over 2 MiB is refused.
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (out.size() > 2 * 1024 * 1024) return null;
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
