/*
 * Serializes the app's settings plus the function list into one JSON document and restores them
 * from it. toConfigJson starts from the exported settings and adds a format marker, version 2 and
 * the functions array. readConfig requires that marker before importing settings and then
 * functions. readConfig closes the stream it is given, and so does writeConfig.
 */
package com.lanvevio.jiplus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.json.JSONObject;

public final class ConfigIo {

    public static String toConfigJson(final DeviceRepository prefs,
                                      final FunctionCatalog store) {
        JSONObject root = prefs.exportSettings();
        try {
            // If adding a field fails, the error is swallowed and the settings export is returned
            // with the fields added so far.
            root.put("format", "StartX-config")
                    .put("version", 2)
                    .put("functions", store.rawJsonList());
        } catch (Exception ignored) {
        }
        return root.toString();
    }

    public static void readConfig(final InputStream in,
                                  final DeviceRepository prefs,
                                  final FunctionCatalog store) throws Exception {
        // Reads the whole stream into memory in 8 KB chunks before parsing. The input stream is
        // closed here, also when a read fails.
        byte[] data = new byte[8192];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            while (true) {
                int n = in.read(data);
                if (n < 0) break;
                output.write(data, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject root = new JSONObject(
                new String(output.toByteArray(), "UTF-8"));
        // Any document without the StartX-config marker is rejected before anything is imported.
        if (!"StartX-config".equals(root.optString("format"))) {
            throw new Exception("不是吉+配置文件");
        }
        prefs.importConfig(root);
        // optJSONArray yields null when functions is missing, and that null is passed on to
        // importList as is.
        store.importList(root.optJSONArray("functions"));
    }

    public static void writeConfig(final OutputStream out,
                                   final DeviceRepository prefs,
                                   final FunctionCatalog store) throws Exception {
        OutputStream stream = out;
        // Encoded as UTF-8, the same charset readConfig decodes with.
        byte[] bytes = toConfigJson(prefs, store).getBytes(Charset.forName("UTF-8"));
        try {
            stream.write(bytes);
            stream.flush();
        } finally {
            stream.close();
        }
    }

    private ConfigIo() {
    }
}
