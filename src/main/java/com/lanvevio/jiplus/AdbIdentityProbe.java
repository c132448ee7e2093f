/*
 * Reads the vehicle VIN and serial number by opening a local ADB session and running a helper
 * entry point of this app's own package through app_process, one property per shell command.
 * readIdentity drives the flow: it checks consent and a stored key, snapshots the ADB
 * configuration and car model, arms an 18-second deadline that closes the session, then queries
 * and merges the results. parseResponse checks each helper reply, and mergeVin combines the VIN
 * sources. A failure gives each field a not_ready entry whose reason names the cause.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class AdbIdentityProbe {
    static JSONObject readIdentity(Context context, boolean needVin, boolean needSn) throws Exception {
        // Fields that were not requested keep this adb_not_configured entry, because only the
        // requested keys are overwritten below.
        JSONObject out = buildFallbackIdentity("not_ready", "adb_not_configured");
        if (!AdbPrefs.isAdbConsent(context)) {
            return out;
        }
        File key = new File(context.getNoBackupFilesDir(), "startup-adb-key");
        if (!key.isFile()) {
            return buildFallbackIdentity("not_ready", "adb_key_unavailable");
        }
        // The configuration value and car model are captured before connecting. checkConfiguration
        // compares against them after each step, and a mismatch throws an IOException that the
        // outer catch reports as adb_configuration_changed.
        long config = AdbPrefs.getAdbConfiguration(context);
        String carKey = CarModels.getCurrent().id;
        AdbKeyStore creds;
        try {
            creds = AdbKeyStore.loadExisting(context);
        } catch (Exception e) {
            return buildFallbackIdentity("not_ready", "adb_key_unavailable");
        }
        AtomicBoolean timedOut = new AtomicBoolean(false);
        ScheduledExecutorService deadline = Executors.newSingleThreadScheduledExecutor(r -> newDaemonThread(r));
        try (AdbSession adb = new AdbSession(context)) {
            // This is scheduled after the session exists because the timeout closes it. Closing
            // makes blocked calls fail, and timedOut lets classifyError and queryProperty report
            // adb_timeout instead of a connection error.
            deadline.schedule(() -> cancelProbe(timedOut, adb), 18, TimeUnit.SECONDS);
            try {
                adb.connectLocal(creds, 5_000);
            } catch (Exception e) {
                if (!isConfigurationUnchanged(context, config, carKey)) {
                    return buildFallbackIdentity("not_ready", "adb_configuration_changed");
                }
                return buildFallbackIdentity("not_ready", classifyError(e, timedOut.get()));
            }
            checkConfiguration(context, config, carKey);
            if (needSn) {
                out.put("sn", queryProperty(adb, context, "sn", timedOut));
            }
            if (needVin) {
                JSONObject capi = queryProperty(adb, context, "vin-capi", timedOut);
                checkConfiguration(context, config, carKey);
                // capi is queried first and wins when only it has a value. If both sources report
                // different values, the merge yields a conflict.
                JSONObject chosen = mergeVin(capi, queryProperty(adb, context, "vin-vhal", timedOut));
                // Only these two models have a third VIN source. A conflict from the earlier merge
                // is kept, because mergeVin returns a conflicted primary unchanged.
                if ("geely-galaxy-l6-2024".equals(carKey) || "geely-galaxy-l7".equals(carKey)) {
                    checkConfiguration(context, config, carKey);
                    chosen = mergeVin(chosen, queryProperty(adb, context, "vin-galaxy-aidl", timedOut));
                }
                out.put("vin", chosen);
            }
            checkConfiguration(context, config, carKey);
        } catch (Exception e) {
            if (!isConfigurationUnchanged(context, config, carKey)) {
                return buildFallbackIdentity("not_ready", "adb_configuration_changed");
            }
            return buildFallbackIdentity("not_ready", classifyError(e, timedOut.get()));
        } finally {
            // Cancels the pending deadline so it cannot close the session after the probe has
            // finished; the session itself is closed by try-with-resources.
            deadline.shutdownNow();
        }
        return out;
    }

    /**
     * Precedence runs as follows: an existing conflict first, then differing non-empty values
     * become a new conflict, then whichever value is non-empty, then permission_denied. Last comes
     * the primary, but only when the secondary is not_supported; otherwise the secondary. For
     * example, with both values empty, primary unavailable and secondary not_supported yields
     * primary, while secondary unavailable yields secondary.
     */
    static JSONObject mergeVin(JSONObject primary, JSONObject secondary) throws Exception {
        if ("conflict".equals(primary.optString("status"))) return primary;
        String first = primary.optString("value");
        String second = secondary.optString("value");
        if (!first.isEmpty() && !second.isEmpty() && !first.equals(second)) {
            return makeResult("", "conflict", "adb_vin_sources_conflict");
        }
        if (!first.isEmpty()) return primary;
        if (!second.isEmpty()) return secondary;
        if ("permission_denied".equals(primary.optString("status"))) return primary;
        if ("permission_denied".equals(secondary.optString("status"))) return secondary;
        return "not_supported".equals(secondary.optString("status")) ? primary : secondary;
    }

    /**
     * Exactly one line must start with the marker. A second marker line, or one over 2048
     * characters, throws IllegalArgumentException, and bad JSON throws JSONException;
     * queryProperty maps both to adb_invalid_response. substring(18) drops the 18-character marker
     * including its trailing space.
     */
    static JSONObject parseResponse(String output, boolean sn) throws Exception {
        JSONObject response = null;
        for (String line : output.split("\\r?\\n")) {
            if (line.startsWith("JIPLUS_IDENTITY_1 ")) {
                if (response != null || line.length() > 2048) {
                    throw new IllegalArgumentException("identity response");
                }
                response = new JSONObject(line.substring(18));
            }
        }
        // No marker line at all means the helper produced no answer.
        if (response == null) return makeResult("", "unavailable", "adb_helper_failed");
        String value = response.optString("value");
        String status = response.optString("status");
        String reason = response.optString("reason");
        String clean = sn ? DeviceIdentity2.sanitizeId(value) : VinChecker.normalizeVin(value);
        // An available value must be non-empty and already in normalized form, so normalization
        // leaves it unchanged. Any other status must carry an empty value.
        boolean valueOk = "available".equals(status) ? !clean.isEmpty() && clean.equals(value)
                : value.isEmpty();
        if (!"adb".equals(response.optString("source"))
                || !reason.matches("adb_[a-z_]{1,59}")
                || (!"available".equals(status) && !"permission_denied".equals(status)
                && !"unavailable".equals(status) && !"not_supported".equals(status))
                || !valueOk) {
            return makeResult("", "unavailable", "adb_invalid_response");
        }
        return makeResult(value, status, reason);
    }

    private static JSONObject queryProperty(AdbSession adb, Context context, String property,
            AtomicBoolean timedOut) throws Exception {
        try {
            // Once the deadline has fired, the remaining properties are skipped rather than run on
            // a closed session.
            if (timedOut.get()) return makeResult("", "unavailable", "adb_timeout");
            String command = "env CLASSPATH=" + ShellRunner.quote(
                    context.getPackageCodePath())
                    + " /system/bin/app_process /system/bin --nice-name=jiplus-identity com.lanvevio.jiplus.InstallationIdentityAgent "
                    + property;
            AdbClient.ShellOutput shell = adb.execute(command);
            // Exit code 124 is reported as adb_timeout, and any other non-zero code as a helper
            // failure.
            if (shell.exitCode == 124) return makeResult("", "unavailable", "adb_timeout");
            if (shell.exitCode != 0) return makeResult("", "unavailable", "adb_helper_failed");
            return parseResponse(shell.output, "sn".equals(property));
        } catch (JSONException | IllegalArgumentException e) {
            return makeResult("", "unavailable", "adb_invalid_response");
        } catch (Exception e) {
            return makeResult("", "unavailable", classifyError(e, timedOut.get()));
        }
    }

    private static JSONObject makeResult(String value, String status, String reason)
            throws Exception {
        return DeviceIdentity2.buildEntry(value, status, "adb", reason);
    }

    private static JSONObject buildFallbackIdentity(String status, String reason) throws Exception {
        return new JSONObject()
                .put("vin", makeResult("", status, reason))
                .put("sn", makeResult("", status, reason));
    }

    /**
     * Either the deadline flag or a socket timeout gives adb_timeout. A setup-required exception
     * becomes adb_not_authorized only when its message contains the checked marker text.
     * Everything else is adb_connection_failed.
     */
    private static String classifyError(Exception error, boolean timedOut) {
        if (timedOut || error instanceof SocketTimeoutException) return "adb_timeout";
        String message = error.getMessage();
        if (error instanceof AdbClient.AdbSetupRequiredException
                && message != null && message.contains("授权")) return "adb_not_authorized";
        return "adb_connection_failed";
    }

    /**
     * True only if consent is still given and both the configuration value and the current car
     * model match the snapshot.
     */
    private static boolean isConfigurationUnchanged(Context context, long config, String carKey) {
        return AdbPrefs.isAdbConsent(context)
                && config == AdbPrefs.getAdbConfiguration(context)
                && carKey.equals(CarModels.getCurrent().id);
    }

    private static void checkConfiguration(Context context, long config, String carKey)
            throws Exception {
        if (!isConfigurationUnchanged(context, config, carKey)) throw new IOException(
                "identity configuration changed");
    }

    private static void cancelProbe(AtomicBoolean timedOut, AdbSession adb) {
        timedOut.set(true);
        adb.close();
    }

    /**
     * A daemon thread, so the deadline thread does not keep the process from exiting.
     */
    private static Thread newDaemonThread(Runnable command) {
        Thread thread = new Thread(command, "jiplus-identity-deadline");
        thread.setDaemon(true);
        return thread;
    }

    private AdbIdentityProbe() {}
}
