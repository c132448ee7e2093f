/*
 * Command-line entry point that takes one source name, reads the device serial or a VIN once and
 * prints one JSON result line. A watchdog ends the process with code 124 after 4 seconds.
 * Otherwise main prints the line and halts with 0. The car framework jars that exist on disk are
 * put on a PathClassLoader set as the thread's context loader before any reader runs. Any thrown
 * error is mapped to permission_denied, not_supported or unavailable, together with a matching
 * reason, and the identity is left empty.
 */
package com.lanvevio.jiplus;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** 只读身份读取入口；执行完成后硬退出，不留下长驻进程。 */
public final class InstallationIdentityAgent {
    /**
     * Callers find the result by this prefix; the JSON text follows the space.
     */
    static final String OUTPUT_PREFIX = "JIPLUS_IDENTITY_1 ";

    private InstallationIdentityAgent() {
    }

    static boolean isIdentitySource(String source) {
        return "sn".equals(source)
                || "vin-capi".equals(source)
                || "vin-vhal".equals(source)
                || "vin-galaxy-aidl".equals(source);
    }

    public static void main(String[] arguments) throws Exception {
        // An unknown or missing argument returns before the watchdog starts and prints nothing.
        if (arguments.length != 1 || !isIdentitySource(arguments[0])) {
            return;
        }
        // 超时看门狗：4 秒内未完成则以 124 退出
        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();
        // halt skips shutdown hooks and finally blocks, so a read that hangs cannot keep the
        // process alive.
        watchdog.schedule(InstallationIdentityAgent::forceHalt, 4, TimeUnit.SECONDS);
        JSONObject result;
        try {
            // Only jars that exist are joined, separated by colons. If none exist the path is
            // empty, and classes come only from the parent loader.
            StringBuilder classPath = new StringBuilder();
            for (String candidate : new String[]{
                    "/system/framework/android.car.jar",
                    "/system/framework/ecarx.car.jar",
                    "/system/framework/ecarx.jar",
                    "/system/framework/ecarx-api.jar",
            }) {
                if (new File(candidate).isFile()) {
                    if (classPath.length() > 0) {
                        classPath.append(':');
                    }
                    classPath.append(candidate);
                }
            }
            Thread.currentThread().setContextClassLoader(
                    new PathClassLoader(classPath.toString(), InstallationIdentityAgent.class.getClassLoader()));
            if ("sn".equals(arguments[0])) {
                JSONObject received = DeviceIdentity2.getDeviceSerial();
                String value = received.optString("value");
                // An empty value with status "permission_denied" gives
                // adb_serial_permission_denied. Any other empty value gives
                // adb_serial_unavailable.
                result = buildResult(
                        value,
                        received.optString("status"),
                        value.isEmpty()
                                ? ("permission_denied".equals(received.optString("status"))
                                ? "adb_serial_permission_denied"
                                : "adb_serial_unavailable")
                                : "adb_serial_read_success");
            } else {
                JSONObject received;
                if ("vin-capi".equals(arguments[0])) {
                    // try-with-resources closes the reader even when readVin throws.
                    try (NativeService services = new NativeService()) {
                        received = services.readVin();
                    }
                } else if ("vin-vhal".equals(arguments[0])) {
                    received = new VhalNativeAdapter().readVin();
                } else {
                    try (VehicleAidlAdapter galaxy = new VehicleAidlAdapter()) {
                        received = galaxy.readVin();
                    }
                }
                // A missing "value" or "raw" key throws JSONException, which the catch reports as
                // unavailable. An empty normalized VIN is reported as invalid.
                String vin = VinChecker.normalizeVin(
                        received.getJSONObject("value").getString("raw"));
                result = buildResult(
                        vin,
                        vin.isEmpty() ? "unavailable" : "available",
                        vin.isEmpty()
                                ? "adb_vin_invalid"
                                : "adb_" + arguments[0].substring(4).replace('-', '_') + "_vin_read_success");
            }
        } catch (Throwable error) {
            // Peels off every nested InvocationTargetException so that the checks below see the
            // underlying error.
            Throwable cause = error;
            while (cause instanceof InvocationTargetException
                    && cause.getCause() != null) {
                cause = cause.getCause();
            }
            boolean denied = cause instanceof SecurityException;
            boolean unsupported = cause instanceof UnsupportedOperationException
                    || cause instanceof ClassNotFoundException
                    || cause instanceof NoClassDefFoundError
                    || cause instanceof NoSuchMethodException;
            boolean serial = "sn".equals(arguments[0]);
            String failureStatus = denied ? "permission_denied"
                    : unsupported ? "not_supported" : "unavailable";
            String failureReason = serial
                    ? (denied ? "adb_serial_permission_denied" : "adb_serial_unavailable")
                    : denied ? "adb_vin_permission_denied"
                    : unsupported ? "adb_vin_unsupported" : "adb_vin_unavailable";
            result = buildResult("", failureStatus, failureReason);
        }
        System.out.println(OUTPUT_PREFIX + result.toString());
        System.out.flush();
        // halt ends the process at once, so the watchdog's pending task never runs.
        Runtime.getRuntime().halt(0);
    }

    private static JSONObject buildResult(String identity, String status, String reason)
            throws Exception {
        return DeviceIdentity2.buildEntry(
                identity, status, "adb", reason);
    }

    private static void forceHalt() {
        Runtime.getRuntime().halt(124);
    }
}
