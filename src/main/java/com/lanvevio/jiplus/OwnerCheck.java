/*
 * Gates non-public builds on a signed owner grant. The release audience is read once from manifest
 * metadata and cached, and isAccessAllowed returns true for a public build. For other builds the
 * singleton loads an RSA public key from a raw resource and restores the newest valid grant from
 * two files. requestAccess starts a worker thread that posts the install id, a fresh nonce and the
 * version code to the license service. The signed reply is checked against the key, the nonce and
 * this installation, then stored. Callbacks are posted to the main thread, and grant, requesting
 * and statusMessage are guarded by the instance lock.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

final class OwnerCheck {
    /**
     * Receives null on success, or when no grant is needed, and a user-facing message otherwise.
     * Every call goes through mainHandler, so it runs on the main thread.
     */
    interface ResultCallback {
        void onResult(String failureMessage);
    }

    private static OwnerCheck instance;

    /**
     * Null until first computed. After that the value is reused for the rest of the process and is
     * never reset.
     */
    private static Boolean nonPublicBuild;

    static OwnerCheck getInstance(Context context) {
        // The class-level lock means concurrent first calls create only one instance. The
        // application context is stored, so the singleton does not keep the caller's activity
        // alive.
        synchronized (OwnerCheck.class) {
            if (instance == null) {
                instance = new OwnerCheck(context.getApplicationContext());
            }
            return instance;
        }
    }

    static boolean isNonPublicBuild(Context context) {
        synchronized (OwnerCheck.class) {
            if (nonPublicBuild != null) {
                return nonPublicBuild;
            }
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = info.metaData;
                // Only the exact value "public" marks a public build. Missing metadata, a missing
                // key, any other value or a failed lookup all count as non-public.
                nonPublicBuild = !"public".equals(metaData == null
                        ? "" : metaData.getString("com.lanvevio.jiplus.RELEASE_AUDIENCE", ""));
            } catch (Exception error) {
                nonPublicBuild = true;
            }
            return nonPublicBuild;
        }
    }

    static boolean isAccessAllowed(Context context) {
        // Public builds return here without creating the singleton.
        return !isNonPublicBuild(context)
                || getInstance(context).isUsable();
    }
    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Grants live under the no-backup files directory, so they are left out of device backups and
     * restores.
     */
    private final File grantDir;
    private PublicKey publicKey;
    /**
     * Holds the verified payload, not the raw signed response that is written to disk. A non-null
     * value is what makes a non-public build usable.
     */
    private JSONObject grant;
    private boolean requesting;
    /**
     * Shown by getStatus only while grant is null. The constructor, loadStoredGrant, requestGrant
     * and acceptGrant overwrite it.
     */
    private String statusMessage = "正在核对 Owner 内测资格";

    private OwnerCheck(Context context) {
        appContext = context;
        grantDir = new File(context.getNoBackupFilesDir(), "owner-access");
        // A public build returns before loading a key, so publicKey stays null. isUsable and
        // requestAccess check the audience first, so they never need it.
        if (!isNonPublicBuild(context)) {
            statusMessage = "公开版本无需 Owner 内测资格";
            return;
        }
        try {
            byte[] publicPem;
            try (InputStream input = context.getResources()
                    .openRawResource(R.raw.license_public)) {
                // The key resource is subject to the same 32768-byte cap as stored grants.
                publicPem = readAllCapped(input);
            }
            // Strip the PEM armour and whitespace, leaving the Base64 DER body
            String base64 = new String(publicPem, StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
            loadStoredGrant();
        } catch (Exception error) {
            statusMessage = "Owner 内测凭证暂不可读，请重试或联系管理员";
        }
    }

    synchronized boolean isRequesting() {
        return requesting;
    }

    synchronized boolean isUsable() {
        return !isNonPublicBuild(appContext) || grant != null;
    }

    /**
     * There are three early exits, each posting a result immediately: no grant needed (null),
     * already granted (null), or a request already in flight (a wait message). Otherwise
     * requesting is set under the lock before the thread starts, so a second call during the
     * network round trip gets the wait message instead of sending a duplicate request.
     */
    void requestAccess(ResultCallback callback) {
        if (!isNonPublicBuild(appContext)) {
            if (callback != null) {
                mainHandler.post(() -> notifyNotRequired(callback));
            }
            return;
        }
        synchronized (this) {
            if (grant != null) {
                if (callback != null) {
                    mainHandler.post(() -> notifyAlreadyGranted(callback));
                }
                return;
            }
            if (requesting) {
                if (callback != null) {
                    mainHandler.post(() -> notifyChecking(callback));
                }
                return;
            }
            requesting = true;
            statusMessage = "正在联网核对安装标识与 Owner 白名单…";
        }
        new Thread(() -> requestGrant(callback), "owner-access-grant").start();
    }

    private static void notifyNotRequired(ResultCallback callback) {
        callback.onResult(null);
    }

    private static void notifyAlreadyGranted(ResultCallback callback) {
        callback.onResult(null);
    }

    private static void notifyChecking(ResultCallback callback) {
        callback.onResult("正在核对，请稍候");
    }

    synchronized String getStatus() {
        return grant == null ? statusMessage : "Owner 内测资格已保存，本版本可长期离线使用";
    }

    /**
     * Runs on the worker thread. failureMessage stays null on success, so the callback then
     * receives null.
     */
    private void requestGrant(ResultCallback callback) {
        String failureMessage = null;
        try {
            String nonce = newNonce();
            JSONObject request = new JSONObject().put("installId", AppInfo.getInstallId(appContext))
                    .put("nonce", nonce).put("versionCode", AppInfo.getVersionCode(appContext));
            JSONObject response = LicenseApi.postLicense(appContext, "owner-grant", request);
            acceptGrant(response, nonce);
        } catch (Exception error) {
            String message = error.getMessage() == null ? "" : error.getMessage().trim();
            // Only show server or Chinese messages of reasonable length; otherwise a generic hint
            boolean friendly = error instanceof LicenseApi.LicenseException
                    || message.matches(".*[\\u4e00-\\u9fa5].*");
            // The raw text is shown only if it is friendly and 1 to 179 characters long. For
            // example, a 200-character server message, or an English IOException message not
            // thrown as a LicenseException, both become the generic network hint.
            failureMessage = friendly && message.length() > 0 && message.length() < 180
                    ? message : "Owner 内测资格核对失败，请检查网络后重试";
            synchronized (this) {
                statusMessage = failureMessage;
            }
        } finally {
            // requesting is cleared in finally, so a failed attempt can be retried. The callback
            // is posted only after the flag is cleared, so a retry started from the callback is
            // not rejected as in flight.
            synchronized (this) {
                requesting = false;
            }
            String finishedMessage = failureMessage;
            if (callback != null) {
                mainHandler.post(() -> deliverResult(callback, finishedMessage));
            }
        }
    }

    private static void deliverResult(ResultCallback callback, String message) {
        callback.onResult(message);
    }

    /**
     * Matching the nonce ties the reply to this particular request. The primary copy is written
     * before grant is set, so a failed primary write throws and leaves the in-memory grant
     * unchanged. A failed reserve write is ignored because the primary copy already holds the
     * response.
     */
    private synchronized void acceptGrant(JSONObject response, String expectedNonce) throws Exception {
        JSONObject verified = verifySignedPayload(response);
        if (!expectedNonce.equals(verified.getString("nonce"))) {
            throw new IOException("Owner 内测响应校验失败，请重试");
        }
        saveJson("primary.json", response);
        grant = verified;
        try {
            saveJson("reserve.json", response);
        } catch (Exception ignored) {
        }
        statusMessage = "Owner 内测资格已保存，本版本可长期离线使用";
    }

    /**
     * A missing, oversized, unverifiable or mismatched file is skipped. Because the comparison is
     * strictly greater, a tie keeps the primary copy. For example, primary serverTime 100 and
     * reserve serverTime 200 selects the reserve copy. If neither file verifies, grant becomes
     * null.
     */
    private synchronized void loadStoredGrant() {
        JSONObject best = null;
        // Keep the valid copy with the newest server time
        for (String name : new String[]{"primary.json", "reserve.json"}) {
            try {
                AtomicFile file = new AtomicFile(new File(grantDir, name));
                JSONObject candidate;
                try (InputStream input = file.openRead()) {
                    byte[] raw = readAllCapped(input);
                    candidate = verifySignedPayload(new JSONObject(new String(raw, StandardCharsets.UTF_8)));
                }
                if (best == null
                        || candidate.getLong("serverTime") > best.getLong("serverTime")) {
                    best = candidate;
                }
            } catch (Exception ignored) {
            }
        }
        grant = best;
        statusMessage = best == null
                ? "此安装尚未取得 Owner 内测资格，正在等待联网核对"
                : "Owner 内测资格已保存，本版本可长期离线使用";
    }

    /**
     * Produces 16 random bytes as 32 lowercase hex characters, which satisfies the nonce pattern
     * that verifySignedPayload requires.
     */
    private static String newNonce() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte value : bytes) {
            // Masking with 0xff keeps negative bytes to two digits, so the byte -1 becomes "ff"
            // rather than a sign-extended value.
            hex.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return hex.toString();
    }

    private static byte[] readAllCapped(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // The size is checked after each chunk is appended. Exactly 32768 bytes are accepted, and
        // the first chunk that pushes the total past that throws.
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
            if (output.size() > 32768) {
                throw new IOException("Owner 凭证过大");
            }
        }
        return output.toByteArray();
    }

    /**
     * The signature is checked over the decoded payload bytes before they are parsed as JSON. The
     * payload must then match this product, installation and version code, be active, and have
     * serverTime no earlier than issuedAt. A missing field makes the getter throw, which also
     * rejects the grant.
     */
    private JSONObject verifySignedPayload(JSONObject response) throws Exception {
        if (publicKey == null) {
            throw new IOException("Owner 内测签名根不可用");
        }
        byte[] payload = Base64.decode(response.getString("payload"), Base64.DEFAULT);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(payload);
        if (!verifier.verify(Base64.decode(response.getString("signature"), Base64.DEFAULT))) {
            throw new IOException("Owner 内测签名无效");
        }
        JSONObject verified = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (verified.getInt("schema") != 1
                || !"owner-audience-v1".equals(verified.getString("purpose"))
                || !"com.lanvevio.jiplus".equals(verified.getString("product"))
                || !AppInfo.getInstallId(appContext).equals(verified.getString("installId"))
                || verified.getInt("versionCode") != AppInfo.getVersionCode(appContext)
                || !verified.getString("apkSha256").matches("[a-f0-9]{64}")
                || !verified.getBoolean("active")
                || verified.getLong("issuedAt") <= 0
                || verified.getLong("serverTime") < verified.getLong("issuedAt")
                || !verified.getString("nonce").matches("[a-f0-9]{32,64}")) {
            throw new IOException("Owner 内测凭证与当前安装不匹配");
        }
        String installationKey = verified.getString("installationKey");
        if (!installationKey.matches("[a-f0-9]{64}")) {
            throw new IOException("Owner 安装密钥无效");
        }
        // The installation key is handed to InstallKeyManager.verifyInstallKey, and the payload is
        // returned only if that call completes without throwing.
        InstallKeyManager.verifyInstallKey(appContext, installationKey);
        return verified;
    }

    private void saveJson(String name, JSONObject value) throws Exception {
        // isDirectory is tested first, so mkdirs runs only when the directory is missing, and a
        // false result from it then means failure.
        if (!grantDir.isDirectory() && !grantDir.mkdirs()) {
            throw new IOException("Owner 凭证目录不可写");
        }
        AtomicFile file = new AtomicFile(new File(grantDir, name));
        FileOutputStream output = null;
        try {
            // AtomicFile writes to a side file that finishWrite commits. failWrite discards it, so
            // an earlier copy under the same name stays intact if writing fails.
            output = file.startWrite();
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception error) {
            if (output != null) {
                file.failWrite(output);
            }
            throw error;
        }
    }
}
