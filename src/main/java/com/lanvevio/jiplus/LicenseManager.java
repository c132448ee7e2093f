/*
 * Keeps the app's license state: it loads signed license records from two atomic files and a
 * revoked copy in preferences, verifies them against an RSA public key read from a raw resource,
 * and answers activity, trial and status questions from the verified payload. It tracks the
 * vehicle VIN from two sources: an automatic read that must repeat before it is trusted, and a
 * manual entry that expires after thirty minutes. The start methods check their input under the
 * object lock, set a shared busy flag, and then run the server call on a new thread; the result is
 * reported on the main looper. Every server answer passes through applyLicenseResponse, which
 * checks nonce, VIN, license id, revision and trial time before anything is saved. An active
 * license with no installation key may afterwards be migrated to a key-bound credential.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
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
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One instance per process, handed out by getInstance; mutable fields are guarded by the instance
 * monitor, while network calls run outside it so the lock is not held during I/O.
 */
final class LicenseManager {

    /**
     * A null error means success. Callers should test error first, because a failed call can still
     * carry a session, URL and expiry that were read before the failure.
     */
    interface ActivationCallback {
        void onResult(String error, String session, String activateUrl, long expiresAt);
    }

    /**
     * A null message means the operation succeeded; any other value is text to show the user.
     */
    interface MessageCallback {
        void onMessage(String message);
    }

    /**
     * 30 × 60 × 1000 = 1,800,000 ms: how long a manual VIN stays usable while no confirmed
     * automatic read is available.
     */
    private static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000L;
    /**
     * verifyLicense accepts this value only on a revoked payload.
     */
    static final String enforcementSelf = "uninstall_self";
    /**
     * verifyLicense accepts this value only on an active payload.
     */
    static final String enforcementLegacyStartx = "uninstall_legacy_startx";
    /**
     * A random value per process start, used as the boot id when the system boot count cannot be
     * read.
     */
    private static final String processId = "process-" + UUID.randomUUID();
    private static LicenseManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final File licenseDir;
    /**
     * Stored with each trial clock so a saved elapsed-time mark can be matched to the boot it was
     * taken in.
     */
    private final String bootId;

    /**
     * Stays null if the key resource cannot be read; signature checks then fail and no license
     * loads.
     */
    private PublicKey publicKey;
    /**
     * Decoded payload of the record in storedLicense, set only after a signature check; the two
     * fields are always assigned together.
     */
    private JSONObject licensePayload;
    /**
     * The full record: payload, signature, plain credential, vinSource and, for trials, the local
     * clock.
     */
    private JSONObject storedLicense;
    /**
     * Latest normalized VIN seen but not yet confirmed; candidateVinTime is when it was first
     * seen.
     */
    private String autoVin = "";
    private long vinReadTime;
    private long candidateVinTime;
    /**
     * The confirmed VIN, valid for 60 s after vinReadTime.
     */
    private String autoVinRead = "";
    private String manualVin = "";
    private long vinSetTime;
    /**
     * Set when a confirmed automatic read differs from the manual VIN.
     */
    private boolean vinConflict;
    /**
     * Becomes true after the first probe or read, even a failed one; manual entry waits for it.
     */
    private boolean evccReady;
    /**
     * Set by the start methods once their checks pass and cleared by the worker thread when it
     * finishes.
     */
    private boolean busy;
    private boolean probeInFlight;
    private long probeStartTime;
    /**
     * Zero means no background refresh has run yet.
     */
    private long lastRefreshTime;
    private String statusText = "尚未激活";

    /**
     * The application context is stored, so the singleton holds no reference to the caller's
     * context.
     */
    static synchronized LicenseManager getInstance(Context context) {
        if (instance == null) {
            instance = new LicenseManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * If the key cannot be loaded, loadStoredLicenses is skipped entirely and the status text
     * reports an unreadable credential.
     */
    LicenseManager(Context context) {
        this.context = context;
        bootId = currentBootId(context);
        prefs = context.getSharedPreferences("license_state", Context.MODE_PRIVATE);
        licenseDir = new File(context.getNoBackupFilesDir(), "license");
        try {
            // The key file is limited to 32 KiB; PEM armour lines and all whitespace are stripped
            // to leave the Base64 body of an X.509 key.
            byte[] keyBytes = readLimited(context.getResources().openRawResource(R.raw.license_public));
            String keyText = new String(keyBytes, StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            KeyFactory factory = KeyFactory.getInstance("RSA");
            publicKey = factory.generatePublic(new X509EncodedKeySpec(Base64.decode(keyText, Base64.DEFAULT)));
            loadStoredLicenses();
        } catch (Exception ignored) {
            statusText = "授权凭证暂不可读，请联系发卡人恢复";
        }
    }

    /**
     * Empty when nothing is loaded; otherwise one of the values written by applyLicenseResponse,
     * falling back to unknown.
     */
    synchronized String getVinSource() {
        return storedLicense == null ? "" : storedLicense.optString("vinSource", "unknown");
    }

    synchronized boolean hasLicense() {
        return licensePayload != null;
    }

    /**
     * All conditions must hold: the payload is active, no stored VIN mismatch, the legacy app is
     * absent, and for trials the deadline has not passed and a server-time estimate exists, which
     * needs a clock saved for this record.
     */
    synchronized boolean isActive() {
        return licensePayload != null && licensePayload.optBoolean("active", false)
            && !prefs.getBoolean("mismatch", false)
            && !LegacyStartXDetector.isStartXInstalled(context)
            && (!isTrial() || (!isTrialExpired() && estimateServerMillis(SystemClock.elapsedRealtime()) >= 0));
    }

    synchronized boolean isTrial() {
        return licensePayload != null && "trial".equals(licensePayload.optString("kind"));
    }

    synchronized boolean isBusy() {
        return busy;
    }

    /**
     * A confirmed read expires 60 s after it was taken, so probes must repeat to keep it fresh.
     */
    synchronized String getAutoVin() {
        return SystemClock.elapsedRealtime() - vinReadTime <= 60000L ? autoVinRead : "";
    }

    synchronized String getVinHash() {
        return licensePayload == null ? "" : licensePayload.optString("vinHash", "");
    }

    synchronized String getVinTail() {
        return licensePayload == null ? "" : licensePayload.optString("vinTail");
    }

    /**
     * Empty unless a self-uninstall is due, so callers get an id only with a live command.
     */
    synchronized String getEnforcementId() {
        return isSelfUninstallDue() ? licensePayload.optString("enforcementId", "") : "";
    }

    /** True when a revoked license carries the self-uninstall command. */
    synchronized boolean isSelfUninstallDue() {
        // The default of true means a payload lacking the active flag is not treated as revoked
        // here.
        return licensePayload != null && !licensePayload.optBoolean("active", true)
            && LicenseManager.enforcementSelf.equals(licensePayload.optString("enforcement", ""));
    }

    synchronized boolean isLegacyStartxEnforced() {
        return licensePayload != null && licensePayload.optBoolean("active", false)
            && LicenseManager.enforcementLegacyStartx.equals(
                licensePayload.optString("enforcement", ""));
    }

    /**
     * A manual VIN yields nothing on any conflict or stored mismatch, must equal a fresh automatic
     * read when there is one, and otherwise lasts 30 minutes: set at elapsed 0, it is returned at
     * minute 29 and gives an empty string at minute 31.
     */
    synchronized String getCurrentVin() {
        if (!manualVin.isEmpty()) {
            if (vinConflict || prefs.getBoolean("mismatch", false)
                || (!autoVin.isEmpty() && !manualVin.equals(autoVin))) return "";
            String read = getAutoVin();
            if (!read.isEmpty()) return manualVin.equals(read) ? read : "";
            return SystemClock.elapsedRealtime() - vinSetTime <= SESSION_TIMEOUT_MS ? manualVin : "";
        }
        return getAutoVin();
    }

    /**
     * True only while the manual VIN is the value actually in use, with no fresh automatic read
     * behind it.
     */
    synchronized boolean isManualEntry() {
        return !manualVin.isEmpty() && getAutoVin().isEmpty() && !getCurrentVin().isEmpty();
    }

    /**
     * Manual entry needs a completed probe with no fresh automatic read, no running exchange and
     * no stored mismatch.
     */
    synchronized boolean canEditVin() {
        return evccReady && getAutoVin().isEmpty() && !busy
            && !prefs.getBoolean("mismatch", false);
    }

    /**
     * Refused while busy, because a running exchange compares its captured VIN with getCurrentVin
     * when applying its result.
     */
    synchronized boolean clearManualVin() {
        if (busy) return false;
        manualVin = "";
        vinConflict = false;
        return true;
    }

    /**
     * Returns null on success or a message naming the first failed check; the checks run in the
     * order shown.
     */
    synchronized String setManualVin(String vin) {
        if (!canEditVin()) return "请先重新自动读取；已识别车辆或存在授权冲突时不能手动替换";
        String normalized = VinChecker.normalizeVin(vin);
        if (normalized.isEmpty()) return "请输入本车完整的 17 位 VIN（不含 I、O、Q），不要填写空值或 0";
        if (!autoVin.isEmpty() && !normalized.equals(autoVin)) return "与正在自动读取的 VIN 不一致，请重新检测后核对";
        // With a license loaded, the entered VIN must hash to the bound vinHash, so manual entry
        // cannot move a license to another vehicle.
        if (licensePayload != null && !VinChecker.sha256Hex(normalized).equals(
            licensePayload.optString("vinHash"))) return "与已绑定的授权车辆不一致，请核对或联系发卡人；原授权已保留";
        manualVin = normalized;
        vinSetTime = SystemClock.elapsedRealtime();
        vinConflict = false;
        return null;
    }

    /**
     * The conflict case is checked first, then an expired or blocked manual VIN, then the source
     * of the VIN in use.
     */
    synchronized String getVinStatusMessage() {
        if (vinConflict || (!manualVin.isEmpty() && !autoVin.isEmpty()
            && !manualVin.equals(autoVin))) {
            return "自动读取与手填 VIN 不一致，请返回核对；不会自动覆盖或换绑";
        }
        if (!manualVin.isEmpty() && getCurrentVin().isEmpty() && getAutoVin().isEmpty()) {
            return "手填 VIN 已超时或存在授权冲突，请返回核对并重新确认";
        }
        return isManualEntry() ? "手动填写 · 未自动验证" : "EVCC 自动读取";
    }

    synchronized String getStatusMessage() {
        // The legacy app warning takes precedence over every other status.
        if (LegacyStartXDetector.isStartXInstalled(context)) {
            return LegacyStartXDetector.getLegacyWarning();
        }
        if (prefs.getBoolean("mismatch", false) && licensePayload != null) {
            return "车辆与授权不一致，请联系发卡人";
        }
        // isTrial being true also guarantees licensePayload is non-null below.
        if (isTrial() && licensePayload.optBoolean("active")) {
            if (isTrialExpired()) return "试用已到期 · 配置已保留，可输入长期码升级";
            long now = estimateServerMillis(SystemClock.elapsedRealtime());
            if (now < 0) return "等待联网确认试用 · 授权和配置已保留";
            // expiresAt is in seconds and now in milliseconds; adding 59,999 before dividing
            // rounds up to whole minutes, so 90,001 ms left gives 150,000 / 60,000 = 2 minutes,
            // never less than 1.
            long remaining = Math.max(1, (licensePayload.optLong("expiresAt") * 1000L - now
                + 59_999L) / 60_000L);
            // For 125 minutes this shows 2 hours 5 minutes; under 60 the hour part is omitted.
            return "试用有效 · 剩余 " + (remaining >= 60 ? remaining / 60 + " 小时 " : "")
                + remaining % 60 + " 分钟";
        }
        return statusText;
    }

    /**
     * At most one probe runs at a time, but one older than 15 s is considered stalled and a new
     * probe replaces it.
     */
    void probeVin(KnobService service) {
        final long startedAt;
        synchronized (this) {
            if (probeInFlight && SystemClock.elapsedRealtime() - probeStartTime < 15000L) return;
            // Without a ready command executor the probe ends at once with no automatic VIN, and
            // evccReady still opens the manual entry path.
            if (service == null || !service.isCommandExecutorReady()) {
                evccReady = true;
                autoVin = "";
                autoVinRead = "";
                return;
            }
            probeInFlight = true;
            // startedAt is captured for the callback; a later probe overwrites probeStartTime so a
            // stale callback is ignored.
            startedAt = probeStartTime = SystemClock.elapsedRealtime();
        }
        service.commandExecutor.readVin((vin, error) -> {
            synchronized (LicenseManager.this) {
                // Results from a replaced probe are dropped.
                if (startedAt != probeStartTime) return;
                probeInFlight = false;
                // An error, or an executor that went away meanwhile, counts as an empty read and
                // clears the automatic VIN.
                updateAutoVin(error != null || !service.isCommandExecutorReady() ? "" : vin,
                    SystemClock.elapsedRealtime());
            }
        });
    }

    /**
     * Trusts a VIN only once the same value has been read again at least two seconds after it was
     * first seen.
     */
    synchronized void updateAutoVin(String rawVin, long observedAt) {
        evccReady = true;
        // An empty normalized value means no valid VIN and clears both the candidate and the
        // confirmed read.
        String vin = VinChecker.normalizeVin(rawVin);
        if (vin.isEmpty()) {
            autoVin = "";
            autoVinRead = "";
            return;
        }
        // A different VIN restarts confirmation: seen at 1000 ms it becomes the candidate, a
        // repeat at 2500 ms is too early, and a repeat at 3200 ms is confirmed.
        if (!vin.equals(autoVin)) {
            autoVin = vin;
            candidateVinTime = observedAt;
            autoVinRead = "";
            return;
        }
        if (observedAt - candidateVinTime < 2000L) return;
        autoVinRead = vin;
        vinReadTime = observedAt;
        // A conflict is recorded only when a manual VIN exists; a matching read clears it.
        if (!manualVin.isEmpty()) vinConflict = !manualVin.equals(vin);
        if (licensePayload != null) {
            boolean mismatch = !VinChecker.sha256Hex(vin).equals(licensePayload.optString("vinHash"));
            // The mismatch flag is committed to preferences so it survives restarts and blocks
            // isActive until a matching read clears it.
            prefs.edit().putBoolean("mismatch", mismatch).commit();
            // A license bound through manual entry is relabelled as read automatically once a
            // matching read confirms it; write failures are ignored and the in-memory change
            // stays.
            if (!mismatch && storedLicense != null
                && "manual".equals(storedLicense.optString("vinSource"))) {
                try {
                    storedLicense.put("vinSource", "evcc");
                    saveLicenseFile("primary.json", storedLicense);
                    saveLicenseFile("reserve.json", storedLicense);
                } catch (Exception ignored) {}
            }
        }
    }

    /** Background refresh of the stored license, at most once per minute. */
    void refreshLicense() {
        // Without a stored license, during another exchange, or within 60 s of the last refresh,
        // nothing is sent.
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            if (storedLicense == null || busy || (lastRefreshTime > 0
                && now - lastRefreshTime < 60000L)) return;
            // Math.max keeps the mark above zero so a refresh at elapsed time 0 still counts as
            // having run.
            lastRefreshTime = Math.max(1L, now);
        }
        // A null code selects the refresh path; startExchange repeats the busy check under the
        // lock.
        startExchange(null, null);
    }

    synchronized void enforceUninstallIfDue() {
        // Passes the enforcement id and license id to the receipt store whenever the loaded
        // payload carries a self-uninstall command.
        if (isSelfUninstallDue()) {
            EnforcementReceiptStore.getInstance(context).onCommandReceived(getEnforcementId(),
                licensePayload.optString("licenseId"));
        }
    }

    /**
     * Returns null unless the license id is 24 lowercase hex characters and the credential 64, so
     * callers get only well-formed pairs.
     */
    synchronized JSONObject getCredentialPair() {
        if (licensePayload == null || storedLicense == null) return null;
        String id = licensePayload.optString("licenseId", "");
        String credential = storedLicense.optString("credential", "");
        if (!id.matches("[a-f0-9]{24}") || !credential.matches("[a-f0-9]{64}")) return null;
        try {
            return new JSONObject().put("licenseId", id).put("credential", credential);
        } catch (Exception error) {
            return null;
        }
    }

    void startPhoneClaim(final String session, final MessageCallback callback) {
        // A fresh 32-character hex nonce, echoed in the signed payload so the answer can be tied
        // to this request.
        final String nonce = UUID.randomUUID().toString().replace("-", "");
        // The elapsed time when the request was built, used to anchor a trial's server clock.
        final long nonceMark = SystemClock.elapsedRealtime();
        final String vin;
        final JSONObject request;
        synchronized (this) {
            if (busy) {
                if (callback != null) callback.onMessage("正在处理，请稍候");
                return;
            }
            vin = getCurrentVin();
            if (vin.isEmpty()) {
                if (callback != null) callback.onMessage("请先自动获取或手动确认本车 VIN");
                return;
            }
            // A session must be exactly 32 lowercase hex characters, the form createPhoneSession
            // accepts from the server.
            if (session == null || !session.matches("[a-f0-9]{32}")) {
                if (callback != null) callback.onMessage("激活会话无效，请重新生成二维码");
                return;
            }
            try {
                request = new JSONObject().put("installId", AppInfo.getInstallId(context))
                    .put("nonce", nonce).put("session", session);
            } catch (Exception error) {
                if (callback != null) callback.onMessage("无法领取手机激活结果");
                return;
            }
            // busy is set only after every check passes, so the early returns leave it clear.
            busy = true;
        }
        new Thread(() -> claimPhoneActivation(request, nonce, vin, nonceMark, callback),
            "license-phone-claim").start();
    }

    private void claimPhoneActivation(JSONObject request, String nonce, String vin,
                                             long nonceMark, MessageCallback callback) {
        String message = null;
        try {
            // Runs on the worker thread; applyLicenseResponse is called with manual set, so the
            // answer must match the captured VIN and that VIN must still be current.
            JSONObject response = LicenseApi.postLicense(context, "phone-claim", request);
            applyLicenseResponse(response, nonce, vin, true, nonceMark);
            // Migration after a claim is best effort; its failure does not undo the applied
            // license.
            try {
                migrateLicense(null);
            } catch (Exception ignored) {
            }
        } catch (Exception error) {
            // Server-side license errors are shown as sent; any other failure gets a generic
            // network message.
            message = error instanceof LicenseApi.LicenseException ? error.getMessage()
                : "暂时无法领取授权，请检查网络后重试。已有本地授权已保留。";
        }
        // busy is cleared before the callback is posted, so the callback may start another
        // operation.
        synchronized (this) {
            busy = false;
        }
        if (callback != null) {
            final String finalMessage = message;
            // Callbacks always run on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> callback.onMessage(finalMessage));
        }
    }

    /**
     * Sends the VIN in use to the server; no nonce is needed because the license itself arrives
     * later through startPhoneClaim.
     */
    void startPhoneSession(final ActivationCallback callback) {
        final String vin;
        final JSONObject request;
        synchronized (this) {
            if (busy) {
                if (callback != null) callback.onResult("正在处理，请稍候", null, null, 0);
                return;
            }
            vin = getCurrentVin();
            if (vin.isEmpty()) {
                if (callback != null) {
                    callback.onResult("请先自动获取或手动确认本车 VIN", null, null, 0);
                }
                return;
            }
            try {
                request = new JSONObject().put("installId", AppInfo.getInstallId(context))
                    .put("vin", vin);
            } catch (Exception error) {
                if (callback != null) callback.onResult("无法创建手机激活会话", null, null, 0);
                return;
            }
            busy = true;
        }
        new Thread(() -> createPhoneSession(request, vin, callback), "license-phone-session").start();
    }

    private void createPhoneSession(JSONObject request, String vin,
                                           ActivationCallback callback) {
        String message = null;
        String session = null;
        String url = null;
        long expiresAt = 0;
        try {
            JSONObject response = LicenseApi.postLicense(context, "phone-session", request);
            session = response.getString("session");
            url = response.getString("activateUrl");
            expiresAt = response.getLong("expiresAt");
            // A session that is not 32 hex characters or a URL without https is treated as a
            // failed call.
            if (!session.matches("[a-f0-9]{32}") || !url.startsWith("https://")) {
                throw new IOException("session");
            }
        } catch (Exception error) {
            message = error instanceof LicenseApi.LicenseException ? error.getMessage()
                : "暂时无法生成手机激活二维码，请检查网络后重试。";
        }
        synchronized (this) {
            // The VIN may have changed while the request was in flight; the session is then
            // reported as an error but its values are still passed on.
            if (message == null && !vin.equals(getCurrentVin())) {
                message = "车辆信息已变化，请返回核对后重新生成二维码";
            }
            busy = false;
        }
        if (callback != null) {
            final String finalMessage = message;
            final String finalSession = session;
            final String finalUrl = url;
            final long finalExpiresAt = expiresAt;
            new Handler(Looper.getMainLooper()).post(() ->
                callback.onResult(finalMessage, finalSession, finalUrl, finalExpiresAt));
        }
    }

    /** 在互斥保护下捕获 VIN 与凭证；传入卡密时兑换，否则刷新已有授权。 */
    void startExchange(final String redemptionResponse, final MessageCallback callback) {
        final String nonce = UUID.randomUUID().toString().replace("-", "");
        // A non-null code selects redemption; null selects a refresh of the stored license.
        final boolean purchaseCode = redemptionResponse != null;
        final long nonceMark = SystemClock.elapsedRealtime();
        final String vin;
        final JSONObject request;
        synchronized (this) {
            if (busy) {
                if (callback != null) callback.onMessage("正在处理，请稍候");
                return;
            }
            // A card code is refused before it is sent unless it is a whole code: "JL" followed
            // by more characters and no whitespace inside.
            if (purchaseCode && !redemptionResponse.trim().matches("JL\\S+")) {
                if (callback != null) callback.onMessage("请粘贴完整卡密（JL 开头）");
                return;
            }
            // Captured once here and used again when the answer is applied; the refresh path may
            // proceed with an empty VIN.
            vin = getCurrentVin();
            if (purchaseCode && vin.isEmpty()) {
                if (callback != null) callback.onMessage("请先自动获取 VIN，获取不到时按指引手动填写并确认");
                return;
            }
            // A refresh without a stored license returns silently, without calling the callback.
            if (!purchaseCode && storedLicense == null) return;
            try {
                request = new JSONObject().put("installId", AppInfo.getInstallId(context))
                    .put("nonce", nonce).put("receiptProtocol", 1)
                    .put("clientVersion", AppInfo.getVersionName(context).split("-", 2)[0]);
                if (purchaseCode) {
                    request.put("code", redemptionResponse.trim()).put("vin", vin);
                } else {
                    // A missing license id or credential throws and produces the
                    // incomplete-credential message below.
                    request.put("licenseId", licensePayload.getString("licenseId"))
                        .put("credential", storedLicense.getString("credential"));
                }
            } catch (Exception error) {
                if (callback != null) callback.onMessage("授权凭据不完整，请输入原卡密恢复");
                return;
            }
            busy = true;
        }
        new Thread(() -> exchangeCredential(purchaseCode, request, nonce, vin, nonceMark,
            redemptionResponse, callback), "license-exchange").start();
    }

    private void exchangeCredential(boolean purchaseCode, JSONObject request,
                                           String nonce, String vin, long nonceMark,
                                           String redemptionResponse, MessageCallback callback) {
        String message = null;
        try {
            if (!purchaseCode) {
                // A migration may replace the stored credential, so it runs before the refresh is
                // sent.
                try {
                    migrateLicense(null);
                } catch (Exception ignored) {
                }
                // Re-read the credential under the lock, as the migration may have replaced it.
                synchronized (this) {
                    request.put("credential", storedLicense.getString("credential"));
                }
            }
            JSONObject response = LicenseApi.postLicense(context,
                purchaseCode ? "redeem" : "refresh", request);
            // purchaseCode doubles as the manual flag: a redemption must match the VIN, a refresh
            // must match the loaded license id.
            applyLicenseResponse(response, nonce, vin, purchaseCode, nonceMark);
            try {
                // With a code, migration may prepare a new key binding; without one it only
                // completes an already approved migration.
                migrateLicense(redemptionResponse);
            } catch (Exception ignored) {
            }
        } catch (Exception error) {
            message = error instanceof LicenseApi.LicenseException ? error.getMessage()
                : "暂时无法完成校验，请检查网络后重试。已有本地授权已保留。";
        }
        synchronized (this) {
            busy = false;
        }
        if (callback != null) {
            final String finalMessage = message;
            new Handler(Looper.getMainLooper()).post(() -> callback.onMessage(finalMessage));
        }
    }

    /**
     * Applies a response on the caller's thread with the current elapsed time as the clock anchor;
     * it does not check or set busy.
     */
    synchronized void applyLicenseNow(JSONObject licenseResponse, String nonce, String vin,
                                   boolean manual) throws Exception {
        applyLicenseResponse(licenseResponse, nonce, vin, manual, SystemClock.elapsedRealtime());
    }

    private synchronized void applyLicenseResponse(JSONObject response, String nonce, String vin, boolean manual,
                                      long nonceMark) throws Exception {
        // Every check below runs before any state changes, so a rejected response leaves the
        // loaded license untouched.
        JSONObject payload = verifyLicense(response);
        // The signed nonce must equal the one sent, tying the answer to this request.
        if (!nonce.equals(payload.getString("nonce"))) {
            throw new IOException("请求校验失败，原授权已保留");
        }
        // A VIN-bound answer must hash to the VIN that was sent, and that VIN must still be the
        // one in use.
        if (manual && (!payload.getString("vinHash").equals(VinChecker.sha256Hex(vin))
            || !vin.equals(getCurrentVin()))) {
            throw new IOException("车辆信息已变化，请重新读取后恢复");
        }
        // A refresh answer must belong to the license already loaded.
        if (!manual && (licensePayload == null
            || !licensePayload.getString("licenseId").equals(payload.getString("licenseId")))) {
            throw new IOException("授权响应已过期");
        }
        // The revision may not go backwards for the same license; an equal revision is accepted.
        if (licensePayload != null && licensePayload.optString("licenseId").equals(
            payload.getString("licenseId"))
            && payload.getLong("revision") < licensePayload.optLong("revision")) {
            throw new IOException("授权响应版本过旧");
        }
        // For the same license, kind and expiry may not change, and an active trial's server time
        // may not move backwards.
        if (licensePayload != null
            && licensePayload.optString("licenseId").equals(payload.getString("licenseId"))
            && (!licensePayload.optString("kind").equals(payload.getString("kind"))
            || licensePayload.optLong("expiresAt") != payload.optLong("expiresAt")
            || ("trial".equals(payload.getString("kind")) && payload.optBoolean("active")
            && payload.getLong("serverTime") < licensePayload.optLong("serverTime")))) {
            throw new IOException("授权期限或时间校验失败，原授权已保留");
        }
        // A trial for the same vehicle cannot replace an active lifetime license.
        if (licensePayload != null && "lifetime".equals(licensePayload.optString("kind"))
            && licensePayload.optBoolean("active")
            && licensePayload.optString("vinHash").equals(payload.getString("vinHash"))
            && "trial".equals(payload.getString("kind"))) {
            throw new IOException("已有长期授权，无需使用试用码");
        }
        if ("trial".equals(payload.getString("kind"))) {
            JSONObject sameLicense = licensePayload != null && licensePayload.optString("licenseId")
                .equals(payload.getString("licenseId"))
                ? licensePayload : null;
            // The trial clock anchors the signed server time to the moment the request was sent.
            long serverMillis = TimeMath.nextRetryTime(payload.getLong("serverTime"),
                sameLicense == null ? -1 : estimateServerMillis(nonceMark));
            // The clock lives in the unsigned outer record, holding the server-time estimate, the
            // elapsed mark at request time and the boot id that estimateServerMillis reads back.
            response.put("clock", new JSONObject().put("serverMillis", serverMillis)
                .put("elapsed", nonceMark).put("boot", bootId));
        }
        // An encrypted credential is accepted only when the payload names an installation key.
        if (response.has("credentialBox")) {
            if (payload.optString("installationKey", "").isEmpty()) {
                throw new IOException("安全凭据缺少安装绑定");
            }
            response.put("credential", InstallKeyManager.decryptCredential(context,
                response.getString("credentialBox")));
        } else if (!response.has("credential") && storedLicense != null) {
            response.put("credential", storedLicense.optString("credential"));
        }
        // Whatever the source, the credential must be 64 characters before anything is stored.
        if (response.optString("credential").length() != 64) {
            throw new IOException("授权凭据不完整");
        }
        // Redemption and phone claims record how the VIN was obtained; a refresh keeps the earlier
        // label.
        String source = manual ? (isManualEntry() ? "manual" : "evcc")
            : (storedLicense == null ? "unknown" : storedLicense.optString("vinSource", "unknown"));
        response.put("vinSource", source);
        // A revocation is applied in memory and reported to the receipt store before saving, then
        // committed to preferences; if that commit fails, the memory state is already revoked.
        if (!payload.getBoolean("active")) {
            storedLicense = response;
            licensePayload = payload;
            updateStatusText();
            EnforcementReceiptStore.getInstance(context).onCommandReceived(getEnforcementId(),
                payload.getString("licenseId"));
            EnforcementReceiptStore.getInstance(context).requestSync();
            if (!prefs.edit().putString("revoked", toStoredForm(response).toString()).commit()) {
                throw new IOException("作废状态保存失败");
            }
        }
        // A failed primary write throws before the installation key or memory state is updated.
        saveLicenseFile("primary.json", response);
        // Once stored, the installation key makes verifyLicense reject any payload with a
        // different or missing key.
        if (!payload.optString("installationKey", "").isEmpty()
            && !prefs.edit().putString("installation_key",
                payload.getString("installationKey")).commit()) {
            throw new IOException("授权保护状态保存未完成，请联网重试；安全凭据已保留");
        }
        storedLicense = response;
        licensePayload = payload;
        try {
            // The reserve copy is best effort; the primary file already holds the record.
            saveLicenseFile("reserve.json", response);
        } catch (Exception ignored) {
        }
        // A successful binding that matches a fresh automatic read clears the stored mismatch.
        if (manual && vin.equals(getAutoVin())) {
            prefs.edit().putBoolean("mismatch", false).commit();
        }
        updateStatusText();
    }

    /** 存储已解锁、授权有效且允许访问时才视为已授权。 */
    static boolean isLicensed(Context context) {
        // Locked storage counts as unlicensed; a runtime failure in the checks also yields false.
        if (!StorageUnlockCheck.isUserUnlocked(context)) return false;
        try {
            return LicenseManager.getInstance(context).isActive()
                && OwnerCheck.isAccessAllowed(context);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private long estimateServerMillis(long elapsedNow) {
        // Returns -1 without a record or without a saved clock; otherwise TimeMath works from the
        // saved anchor and the current boot id.
        if (storedLicense == null) return -1;
        JSONObject clock = storedLicense.optJSONObject("clock");
        return clock == null ? -1 : TimeMath.advanceOffset(clock.optLong("serverMillis", -1),
            clock.optLong("elapsed", -1), clock.optString("boot"), elapsedNow, bootId);
    }

    private static String currentBootId(Context context) {
        // From API 24 the system boot count gives an id that stays the same for one boot, for
        // example boot-12; otherwise the per-process id is used.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                int boots = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.BOOT_COUNT);
                if (boots >= 0) return "boot-" + boots;
            } catch (Exception ignored) {
            }
        }
        return processId;
    }

    /** Replaces the plain credential with a local encrypted box once the license has an installation key. */
    private JSONObject toStoredForm(JSONObject value) throws Exception {
        // Parsing the text form makes a separate copy, so removing the credential does not alter
        // the caller's object.
        JSONObject stored = new JSONObject(value.toString());
        JSONObject payload = new JSONObject(new String(Base64.decode(stored.getString("payload"),
            Base64.DEFAULT), StandardCharsets.UTF_8));
        // Only records bound to an installation key store the credential encrypted; others keep it
        // as plain text.
        if (!payload.optString("installationKey", "").isEmpty() && stored.has("credential")) {
            stored.put("localCredentialBox", InstallKeyManager.encryptCredential(context,
                stored.getString("credential")));
            stored.remove("credential");
        }
        return stored;
    }

    private void migrateLicense(String redemptionResponse) throws Exception {
        JSONObject pair;
        synchronized (this) {
            // Only an active license with no installation key is migrated.
            if (licensePayload == null || !licensePayload.optBoolean("active")
                || !licensePayload.optString("installationKey", "").isEmpty()) return;
            pair = getCredentialPair();
        }
        if (pair == null) return;
        JSONObject pending = InstallKeyManager.readMigrationConfig(context);
        JSONObject saved = null;
        // A saved record is used only if it still verifies against the current license and key.
        if (pending != null) try {
            saved = verifyMigrationResponse(pending);
        } catch (Exception ignored) {
            // An unreadable saved migration record is treated as absent.
        }
        // Without a code, migration continues only from a saved approved record.
        if (redemptionResponse == null
            && (saved == null || !"approved".equals(saved.optString("state")))) return;
        // A new prepare request is sent when there is no approved record, carrying the credential
        // pair, install id and this installation's public key.
        if (saved == null || !"approved".equals(saved.optString("state"))) {
            JSONObject prepare = new JSONObject(pair.toString())
                .put("installId", AppInfo.getInstallId(context))
                .put("publicKey", InstallKeyManager.getPublicKeyBase64(context));
            if (redemptionResponse != null) prepare.put("code", redemptionResponse);
            JSONObject response = LicenseApi.postLicense(context, "key-prepare", prepare);
            // The answer is verified before it is written, then read back and verified again, so
            // the record on disk is the one used.
            verifyMigrationResponse(response);
            // The verified record is stored locally before it is committed.
            InstallKeyManager.writeJsonFile(context, "migration.json", response);
            saved = verifyMigrationResponse(InstallKeyManager.readJsonFile(context, "migration.json"));
        }
        // A record that is not yet approved stays saved for a later attempt.
        if (!"approved".equals(saved.getString("state"))) return;
        String credential = InstallKeyManager.decryptCredential(context, saved.getString("credentialBox"));
        JSONObject commit = new JSONObject().put("installId", AppInfo.getInstallId(context))
            .put("licenseId", pair.getString("licenseId")).put("credential", credential);
        // The key binding is committed first, then a refresh with a new nonce fetches the
        // key-bound license, applied as a non-manual answer with an empty VIN.
        LicenseApi.postLicense(context, "key-commit", commit);
        String nonce = UUID.randomUUID().toString().replace("-", "");
        long nonceMark = SystemClock.elapsedRealtime();
        JSONObject refresh = LicenseApi.postLicense(context, "refresh",
            new JSONObject(commit.toString()).put("nonce", nonce));
        // The decrypted credential is added to the response so it is available when
        // applyLicenseResponse stores it.
        refresh.put("credential", credential);
        applyLicenseResponse(refresh, nonce, "", false, nonceMark);
    }

    /**
     * Accepts a migration record only if signed by the license key, for the migration purpose, and
     * for this install, license and key id.
     */
    private JSONObject verifyMigrationResponse(JSONObject saved) throws Exception {
        byte[] signed = Base64.decode(saved.getString("payload"), Base64.DEFAULT);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(signed);
        if (!signature.verify(Base64.decode(saved.getString("signature"), Base64.DEFAULT))) {
            throw new IOException("迁移响应签名无效");
        }
        JSONObject payload = new JSONObject(new String(signed, StandardCharsets.UTF_8));
        JSONObject pair = getCredentialPair();
        if (pair == null || !"installation-migration-v1".equals(payload.getString("purpose"))
            || !AppInfo.getInstallId(context).equals(payload.getString("installId"))
            || !pair.getString("licenseId").equals(payload.getString("licenseId"))
            || !InstallKeyManager.getKeyId(context).equals(payload.getString("keyId"))) {
            throw new IOException("迁移授权不一致");
        }
        return payload;
    }

    /**
     * Reads the whole stream and closes it, throwing once more than 32,768 bytes have arrived; the
     * check follows each chunk of up to 4096 bytes.
     */
    static byte[] readLimited(InputStream input) throws IOException {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = source.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                if (output.size() > 32 * 1024) throw new IOException("too large");
            }
            return output.toByteArray();
        }
    }

    private void loadStoredLicenses() {
        // Both files are read and the better one kept, so either can restore the license if the
        // other is damaged.
        for (String fileName : new String[]{"primary.json", "reserve.json"}) {
            try {
                JSONObject stored = new JSONObject(new String(readLimited(
                    licenseFile(fileName).openRead()), StandardCharsets.UTF_8));
                // A locally encrypted credential is decrypted so the in-memory record always holds
                // the plain value.
                JSONObject payload = verifyLicense(stored);
                if (stored.has("localCredentialBox")) {
                    stored.put("credential", InstallKeyManager.decryptCredential(context,
                        stored.getString("localCredentialBox")));
                }
                // Because && binds tighter than ||, a record wins with a later server time, or for
                // the same license with a higher revision.
                if (licensePayload == null || payload.getLong("serverTime")
                    > licensePayload.getLong("serverTime")
                    || payload.getString("licenseId").equals(licensePayload.getString("licenseId"))
                    && payload.getLong("revision") > licensePayload.getLong("revision")) {
                    storedLicense = stored;
                    licensePayload = payload;
                }
            } catch (Exception ignored) {
            }
        }
        try {
            // A stored revocation overrides the loaded license only for the same id with an equal
            // or higher revision; a missing or unreadable entry is skipped.
            JSONObject stored = new JSONObject(prefs.getString("revoked", ""));
            JSONObject payload = verifyLicense(stored);
            if (stored.has("localCredentialBox")) {
                stored.put("credential", InstallKeyManager.decryptCredential(context,
                    stored.getString("localCredentialBox")));
            }
            if (!payload.getBoolean("active") && licensePayload != null
                && payload.getString("licenseId").equals(licensePayload.getString("licenseId"))
                && payload.getLong("revision") >= licensePayload.getLong("revision")) {
                storedLicense = stored;
                licensePayload = payload;
            }
        } catch (Exception ignored) {
        }
        updateStatusText();
        // License files that exist but none of which verified get their own status, distinct from
        // never activated.
        if (licensePayload == null && licenseDir.isDirectory() && licenseDir.list() != null
            && licenseDir.list().length > 0) {
            statusText = "本地授权凭证暂不可读，请先备份配置并联系售后恢复，不要直接清除数据";
        }
    }

    private void updateStatusText() {
        // Trials also produce the lifetime text here; getStatusMessage replaces it with trial
        // details while the trial is active.
        statusText = licensePayload == null ? "尚未激活"
            : licensePayload.optBoolean("active", false)
            ? "长期授权有效 · 可离线使用" : "授权已被发卡人作废，请联系处理";
    }

    /**
     * Expiry is sticky: once recorded in preferences for this license id it stays true, even if
     * the clock later reads earlier.
     */
    private boolean isTrialExpired() {
        if (!isTrial()) return false;
        String id = licensePayload.optString("licenseId");
        if (id.equals(prefs.getString("expired", ""))) return true;
        // Uses the later of the estimated server time and the signed server time, both in
        // milliseconds, so a missing clock still counts the signed time.
        long time = Math.max(estimateServerMillis(SystemClock.elapsedRealtime()),
            licensePayload.optLong("serverTime") * 1000L);
        if (time >= licensePayload.optLong("expiresAt") * 1000L) {
            prefs.edit().putString("expired", id).commit();
            return true;
        }
        return false;
    }

    private JSONObject verifyLicense(JSONObject stored) throws Exception {
        // The signature covers the raw decoded payload bytes; the JSON is parsed only after it
        // verifies.
        byte[] payloadBytes = Base64.decode(stored.getString("payload"), Base64.DEFAULT);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(payloadBytes);
        if (!signature.verify(Base64.decode(stored.getString("signature"), Base64.DEFAULT))) {
            throw new IOException("signature");
        }
        JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        // The payload must match schema, product and this install, have a known kind, a 64-hex VIN
        // hash, a revision of at least 1 and a non-empty id.
        if (payload.getInt("schema") != 1 || !"com.lanvevio.jiplus".equals(payload.getString("product"))
            || !AppInfo.getInstallId(context).equals(payload.getString("installId"))
            || (!"lifetime".equals(payload.getString("kind"))
            && !"trial".equals(payload.getString("kind")))
            || !payload.getString("vinHash").matches("[a-f0-9]{64}")
            || payload.getLong("revision") < 1
            || payload.getString("licenseId").isEmpty()) {
            throw new IOException("subject");
        }
        String boundKey = payload.optString("installationKey", "");
        String storedKey = prefs.getString("installation_key", "");
        // Once an installation key is stored, payloads with no key or another key are refused.
        if (!storedKey.isEmpty() && !storedKey.equals(boundKey)) {
            throw new IOException("授权保护状态不可降级");
        }
        if (!boundKey.isEmpty()) InstallKeyManager.verifyInstallKey(context, boundKey);
        // Throws if the active flag is missing or not boolean.
        payload.getBoolean("active");
        String enforcement = payload.optString("enforcement", "");
        // An enforcement id is allowed only with the self-uninstall command and must be 64 hex
        // characters.
        if (payload.has("enforcementId")) {
            if (!LicenseManager.enforcementSelf.equals(enforcement)
                || !payload.optString("enforcementId").matches("[a-f0-9]{64}")) {
                throw new IOException("enforcement id");
            }
        }
        if (!enforcement.isEmpty()) {
            boolean active = payload.getBoolean("active");
            // Self-uninstall is only valid on a revoked license, the legacy StartX rule only on an active one.
            if ((!LicenseManager.enforcementSelf.equals(enforcement) || active)
                && (!LicenseManager.enforcementLegacyStartx.equals(enforcement) || !active)) {
                throw new IOException("enforcement");
            }
        }
        long serverTime = payload.getLong("serverTime");
        // The upper bound keeps serverTime × 1000 within a long, since Long.MAX_VALUE / 1000 is
        // 9,223,372,036,854,775.
        if (serverTime <= 0 || serverTime >= 9223372036854774L) {
            throw new IOException("time");
        }
        if ("trial".equals(payload.getString("kind"))) {
            long issuedAt = payload.getLong("issuedAt");
            long expiresAt = payload.getLong("expiresAt");
            // A trial must last exactly 3 × 24 × 3600 = 259,200 seconds from issue.
            if (issuedAt <= 0 || expiresAt <= issuedAt || expiresAt - issuedAt != 3 * 24 * 3600L
                || expiresAt >= 9223372036854775L) throw new IOException("trial deadline");
        }
        return payload;
    }

    /** 原子写入授权文件；失败时旧文件保持不变。 */
    private void saveLicenseFile(String fileName, JSONObject licenseResponse) throws Exception {
        // Converted to stored form first, so a key-bound credential is written only encrypted.
        JSONObject stored = toStoredForm(licenseResponse);
        if (!licenseDir.isDirectory() && !licenseDir.mkdirs()) throw new IOException("directory");
        AtomicFile file = licenseFile(fileName);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(stored.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception error) {
            // failWrite discards the partial write and leaves the previous file in place; the
            // error is rethrown.
            if (output != null) file.failWrite(output);
            throw error;
        }
    }

    private AtomicFile licenseFile(String fileName) {
        // Each call wraps the same path in a new AtomicFile, which is enough for one read or
        // write.
        return new AtomicFile(new File(licenseDir, fileName));
    }
}
