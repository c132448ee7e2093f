/*
 * Works out the vehicle VIN and device serial number, reporting each as a JSON entry with value,
 * status, source and reason. getVehicleIdentity takes the live VIN first, then the locally stored
 * VIN, and calls AdbIdentityProbe only for the fields still empty. The serial comes from
 * getDeviceSerial, which tries the Android build serial, then the getprop values read by
 * readSystemProperty. That serial result, success or failure, is cached in static state for five
 * minutes. Every value read passes through sanitizeId, so placeholder or malformed IDs count as
 * absent.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import org.json.JSONObject;

final class DeviceIdentity2 {
    /**
     * Cache lifetime of five minutes in milliseconds, compared against SystemClock.elapsedRealtime
     * differences so wall-clock changes do not affect expiry.
     */
    private static final long CACHE_TTL = 5 * 60 * 1000L;
    private static JSONObject cachedDeviceInfo;
    /**
     * Starting at minus the TTL makes the age check fail for any non-negative elapsed time, so the
     * first call always reads fresh even apart from the null check.
     */
    private static long cacheTimeMillis = -CACHE_TTL;

    private DeviceIdentity2() {
    }

    /**
     * Builds the four-key shape shared by the vin and sn entries; the throws clause comes from
     * JSONObject.put declaring JSONException.
     */
    static JSONObject buildEntry(String value, String status, String source, String reason)
            throws Exception {
        return new JSONObject()
                .put("value", value)
                .put("status", status)
                .put("source", source)
                .put("reason", reason);
    }

    /**
     * Returns the trimmed ID, or "" when it is empty, longer than 128 characters, has characters
     * outside letters, digits and ._:- or is a placeholder; for example " ABC123\n" gives
     * "ABC123", while "0000", "Unknown" and "null" all give "".
     */
    static String sanitizeId(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (!value.matches("[A-Za-z0-9._:-]{1,128}") ||
                value.equalsIgnoreCase("unknown") ||
                value.equalsIgnoreCase("null") ||
                value.matches("0+") ||
                value.equalsIgnoreCase("not_available")) {
            return "";
        }
        return value;
    }

    /**
     * Runs getprop, polls exitValue every 20 ms for up to 400 ms, then reads stdout byte by byte;
     * a timeout, non-zero exit, any exception or more than 256 bytes of output all yield "". The
     * trailing newline getprop prints is left for sanitizeId to trim.
     */
    private static String readSystemProperty(String key) {
        Process process = null;
        try {
            process = new ProcessBuilder("/system/bin/getprop", key).start();
            long deadline = SystemClock.elapsedRealtime() + 400L;
            while (true) {
                try {
                    if (process.exitValue() != 0) return "";
                    break;
                } catch (IllegalThreadStateException waiting) {
                    if (SystemClock.elapsedRealtime() >= deadline) return "";
                    Thread.sleep(20L);
                }
            }
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            while (true) {
                int value = process.getInputStream().read();
                if (value == -1) {
                    return new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
                }
                if (output.size() >= 256) return "";
                output.write(value);
            }
        } catch (Exception ignored) {
            return "";
        } finally {
            closeProcess(process);
        }
    }

    /**
     * Destroys the process and closes all three streams; close failures are ignored because the
     * result has already been decided.
     */
    private static void closeProcess(Process process) {
        if (process == null) return;
        process.destroy();
        try {
            process.getInputStream().close();
            process.getErrorStream().close();
            process.getOutputStream().close();
        } catch (Exception ignored) {
        }
    }

    /**
     * The live VIN wins; otherwise the probe is asked only for what is missing, and the stored VIN
     * is used only when the probe found none and did not report a conflict.
     */
    static JSONObject getVehicleIdentity(Context context) throws Exception {
        String vin = VinChecker.normalizeVin(
                LicenseManager.getInstance(context).getAutoVin());
        // 当前状态和历史缓存必须分开；缓存只在实时 EVCC 未返回有效 VIN 时使用。
        String cachedVin = VinChecker.normalizeVin(new DeviceRepository(context).getVehicleVin());
        JSONObject vinEntry = !vin.isEmpty()
                ? buildEntry(vin, "available", "evcc", "confirmed_read")
                : !cachedVin.isEmpty()
                ? buildEntry(cachedVin, "cached", "local_cache",
                "historical_value_not_rechecked")
                : buildEntry("", "not_ready", "none", "no_confirmed_vin");
        JSONObject snEntry = getDeviceSerial();
        if (vin.isEmpty() || snEntry.optString("value").isEmpty()) {
            JSONObject discovered = AdbIdentityProbe.readIdentity(context,
                    vin.isEmpty(), snEntry.optString("value").isEmpty());
            if (vin.isEmpty()) {
                vinEntry = discovered.getJSONObject("vin");
                // 状态为 conflict 时不回退到缓存。
                if (vinEntry.optString("value").isEmpty() &&
                        !"conflict".equals(vinEntry.optString("status")) &&
                        !cachedVin.isEmpty()) {
                    // Keeps the probe's reason, so a cached entry records why the live lookups
                    // failed rather than a fixed text.
                    vinEntry = buildEntry(cachedVin, "cached", "local_cache",
                            vinEntry.getString("reason"));
                }
            }
            if (snEntry.optString("value").isEmpty()) snEntry = discovered.getJSONObject("sn");
        }
        return new JSONObject().put("vin", vinEntry).put("sn", snEntry);
    }

    /**
     * Synchronized so concurrent callers share one read and one cache update; unavailable and
     * permission-denied results are cached too, so a failed read is not retried for five minutes.
     */
    static synchronized JSONObject getDeviceSerial() throws Exception {
        long currentTime = SystemClock.elapsedRealtime();
        if (cachedDeviceInfo != null && currentTime - cacheTimeMillis < CACHE_TTL) {
            // Returns a re-parsed copy so callers that modify the entry cannot change the cached
            // object.
            return new JSONObject(cachedDeviceInfo.toString());
        }

        String serialNumber = "";
        boolean permissionDenied = false;
        try {
            // Build.getSerial is used from API 26 and can throw SecurityException without
            // permission, which is remembered to pick the status if the property fallback also
            // finds nothing.
            serialNumber = sanitizeId(Build.VERSION.SDK_INT >= 26 ? Build.getSerial() : Build.SERIAL);
        } catch (SecurityException ignored) {
            permissionDenied = true;
        } catch (Exception ignored) {
        }

        JSONObject entry;
        if (!serialNumber.isEmpty()) {
            entry = buildEntry(serialNumber, "available", "android", "read_success");
        } else {
            // ro.serialno is tried first; ro.boot.serialno is read only when the first gives no
            // valid ID.
            String systemValue = sanitizeId(readSystemProperty("ro.serialno"));
            if (systemValue.isEmpty()) systemValue = sanitizeId(readSystemProperty("ro.boot.serialno"));
            entry = !systemValue.isEmpty()
                    ? buildEntry(systemValue, "available", "system_property", "read_success")
                    : buildEntry("", permissionDenied ? "permission_denied" : "unavailable",
                    "none", permissionDenied ? "android_serial_permission_denied" :
                            "system_serial_unavailable");
        }

        cachedDeviceInfo = entry;
        cacheTimeMillis = currentTime;
        return new JSONObject(cachedDeviceInfo.toString());
    }
}
