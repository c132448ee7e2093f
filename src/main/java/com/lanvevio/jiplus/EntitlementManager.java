/*
 * Keeps the signed theme entitlements for this install and answers which card, car, adjust and
 * base theme products may be used on the licensed vehicle. Server responses from EntitlementClient
 * pass through verifySignedPayload and applyVerifiedEntitlement. Those check the signature, nonce,
 * vehicle hash and revision, then write each record to its own atomic file and into the in-memory
 * map. At startup, loadStoredEntitlements rebuilds the map from those files and from revocation
 * receipts kept in preferences. Every exchange except the catalog read shares one busy flag, runs
 * on its own thread, and posts its callback result to the main thread. Trial records carry an
 * unsigned clock anchor, which trialClockNow turns into an estimated server time that decides
 * whether a trial is still valid.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verifies every server entitlement cryptographically before changing theme state. */
final class EntitlementManager {
    /**
     * Random for each class load, so it differs after every process restart; it serves as the boot
     * id when no boot count can be read.
     */
    private static final String processInstanceId = "process-" + UUID.randomUUID().toString();

    /**
     * Must equal the signed "product" claim, or verifySignedPayload rejects the record.
     */
    static final String ENTITLEMENT_PRODUCT_NAME = "com.lanvevio.jiplus.theme-entitlement";
    static final String BASE_PRODUCT_ID = "theme3d_base";
    static final String ADJUST_PRODUCT_ID = "theme.adjust";
    static final String ADJUST_CONTROLS_KEY = "adjust_controls";
    static final String DEFAULT_PRODUCT_NAME = "夜航高级";
    /**
     * 3 × 24 × 60 × 60 = 259200 seconds; a trial's signed expiresAt minus issuedAt must equal
     * exactly this.
     */
    private static final long TRIAL_PERIOD_SECONDS = 3L * 24L * 60L * 60L;
    private static EntitlementManager instance;
    private final Context context;
    private final File entitlementDir;
    private final SharedPreferences prefs;
    /**
     * Stored in each trial clock anchor and passed back to TimeMath.advanceOffset together with
     * the anchor's own boot id.
     */
    private final String bootId;
    /**
     * Stays null if the bundled key cannot be parsed; the constructor then leaves no entitlements
     * loaded.
     */
    private PublicKey publicKey;

    /**
     * Keyed by entitlementId and guarded by the instance lock. It holds at most one record per id,
     * the newest by revision and then by server time.
     */
    private final Map<String, EntitlementRecord> entitlements = new HashMap<>();
    /**
     * elapsedRealtime at which the last refresh began; 0 means never, which is why refreshIfDue
     * stores at least 1.
     */
    private long lastRefreshTime;
    /**
     * Set while one network exchange is in flight; it is set and cleared under the instance lock
     * by every operation except the catalog read.
     */
    private boolean busy;

    /**
     * Pairs the whole signed response as saved on disk, which may also carry credential and clock
     * fields outside the signature, with the claims decoded from its verified payload.
     */
    private static final class EntitlementRecord {
        final JSONObject signedRecord;
        final JSONObject claims;

        EntitlementRecord(JSONObject signedRecord, JSONObject claims) {
            this.signedRecord = signedRecord;
            this.claims = claims;
        }
    }

    /**
     * In every callback a null status means success; otherwise it is a message to show.
     */
    interface MessageCallback { void onMessage(String status); }
    interface SessionCallback { void onSessionReady(String status, String session, String activateUrl, long expiresAt); }
    interface CatalogCallback { void onCatalogLoaded(String status, JSONObject catalog); }

    /**
     * Strips the PEM armor lines and all whitespace from the bundled key, base64-decodes the rest
     * as an X.509 RSA public key, then loads stored entitlements. Any failure leaves the map empty
     * instead of failing construction.
     */
    EntitlementManager(Context app) {
        context = app;
        entitlementDir = new File(app.getNoBackupFilesDir(), "theme-entitlements");
        prefs = app.getSharedPreferences("theme_entitlement_state", Context.MODE_PRIVATE);
        bootId = resolveBootId(app);
        try {
            byte[] der = LicenseManager.readLimited(app.getResources().openRawResource(R.raw.license_public));
            String pem = new String(der, StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            publicKey = java.security.KeyFactory.getInstance("RSA")
                .generatePublic(new java.security.spec.X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)));
            loadStoredEntitlements();
        } catch (Exception e) {
            entitlements.clear();
        }
    }

    static synchronized EntitlementManager getInstance(Context context) {
        // Keeps only the application context, so the singleton does not hold the caller's activity
        // or service.
        if (instance == null) instance = new EntitlementManager(context.getApplicationContext());
        return instance;
    }

    /** Identifies the current boot, falling back to an id of this process. */
    private static String resolveBootId(Context context) {
        // Settings.Global.BOOT_COUNT exists from API 24. An unreadable or negative count falls
        // back to the per-process id, so each new process then reports a different boot id.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            try {
                int countedBoot = android.provider.Settings.Global.getInt(
                    context.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT);
                if (countedBoot >= 0) return "boot-" + countedBoot;
            } catch (Exception ignored) {
                // Falls back to the process id below.
            }
        }
        return processInstanceId;
    }

    /** Reads the product catalog from the server. */
    private void loadCatalog(CatalogCallback callback) {
        JSONObject catalog = null;
        String error = null;
        // Does not touch the busy flag, so a catalog read can overlap another exchange. Only
        // EntitlementClient errors keep their own message; any other failure becomes the network
        // hint.
        try { catalog = EntitlementClient.postEntitlement(context, "catalog", new JSONObject()); }
        catch (Exception e) { error = errorMessageOrFallback(e,
                    "暂时无法读取主题商品，请检查网络后重试。"); }
        final String status = error;
        final JSONObject result = catalog;
        // The catalog is null on failure; the callback always runs on the main thread.
        runOnMainThread(() -> { if (callback != null) callback.onCatalogLoaded(status, result); });
    }

    void fetchCatalog(CatalogCallback callback) {
        new Thread(() -> loadCatalog(callback), "theme-catalog").start();
    }

    /** Claims a trial through the server. */
    void claimTrial(MessageCallback callback) {
        // Goes through runExchange, which expects the whole response to be one signed record.
        startServerTask("claim-trial", null, null, callback);
    }

    void requestSession(SessionCallback callback) {
        // An empty expected product means no "expectedProduct" field is sent.
        requestSessionFor("", callback);
    }

    /** Requests a session for entering a code on a phone. */
    void requestSessionFor(String expectedProductId, SessionCallback callback) {
        JSONObject body;
        // The busy check, body build and busy flag happen under one lock, so two callers cannot
        // both start. A rejection or build error reaches the callback synchronously on the
        // caller's thread, not on the main thread.
        synchronized (this) {
            if (busy) {
                if (callback != null) callback.onSessionReady("正在处理，请稍候", null, null, 0L);
                return;
            }
            try {
                body = buildRequestBody(UUID.randomUUID().toString().replace("-", ""));
                if (expectedProductId != null && !expectedProductId.isEmpty()) {
                    body.put("expectedProduct", expectedProductId);
                }
            }
            catch (Exception e) {
                if (callback != null) callback.onSessionReady(e.getMessage(), null, null, 0L);
                return;
            }
            busy = true;
        }
        // requestPhoneSession clears busy when it finishes.
        new Thread(() -> requestPhoneSession(body, callback), "theme-phone-session").start();
    }

    /** Claims the entitlement bound to a phone session. */
    void claimPhone(String session, MessageCallback callback) {
        claimPhoneWithCode(session, "", callback);
    }

    /** Claims the entitlement bound to a phone session, expecting one product. */
    void claimPhoneWithCode(String sessionCode, String expectedProductId, MessageCallback callback) {
        // Uses the "phone-claim" body, which carries the install id, nonce and session but no
        // license credentials.
        startTask("phone-claim", null, sessionCode, expectedProductId, callback);
    }

    /** Redeems a code (卡密). */
    void redeemCode(String code, MessageCallback callback) {
        startServerTask("redeem", code, null, callback);
    }

    /** Redeems a code that must yield the expected product. */
    void redeemCodeFor(String code, String expectedProductId, MessageCallback callback) {
        // applyVerifiedEntitlement rejects the response, without saving anything, when its
        // entitlementProduct differs from expectedProductId.
        startTask("redeem", code, null, expectedProductId, callback);
    }

    private void startServerTask(String op, String code, String session,
                                 MessageCallback callback) {
        startTask(op, code, session, "", callback);
    }

    private void startTask(String op, String code, String session, String expectedProductId,
                           MessageCallback callback) {
        // The nonce must come back inside the signed claims, which ties the verified response to
        // this request.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // Captured before the request, so a trial's clock anchor pairs the server time with a
        // device time no later than the response.
        final long requestStartedElapsed = SystemClock.elapsedRealtime();
        JSONObject body;
        synchronized (this) {
            if (busy) {
                if (callback != null) callback.onMessage("正在处理，请稍候");
                return;
            }
            try {
                // Every op other than phone-claim uses buildRequestBody, which throws when the app
                // license or its credential pair is missing.
                body = "phone-claim".equals(op)
                    ? new JSONObject().put("installId", AppInfo.getInstallId(context))
                    .put("nonce", nonce).put("session", session)
                    : buildRequestBody(nonce);
                // The code is trimmed; a null code adds no field.
                if (code != null) body.put("code", code.trim());
                if (expectedProductId != null && !expectedProductId.isEmpty()) {
                    body.put("expectedProduct", expectedProductId);
                }
            }
            catch (Exception e) {
                if (callback != null) callback.onMessage(e.getMessage());
                return;
            }
            busy = true;
        }
        // The thread name is "theme-" plus the op, for example "theme-redeem".
        new Thread(() -> runExchange(op, body, nonce, requestStartedElapsed, expectedProductId, callback),
                "theme-" + op).start();
    }

    private void runExchange(String op, JSONObject body, String nonce, long requestStartedElapsed,
                             String expectedProductId, MessageCallback callback) {
        String error;
        try {
            // The whole response is verified and stored as one record.
            applyVerifiedEntitlement(EntitlementClient.postEntitlement(context, op, body), nonce,
                requestStartedElapsed, expectedProductId);
            error = null;
        } catch (Exception e) {
            error = errorMessageOrFallback(e,
                    "暂时无法完成增值权益校验；已有主题配置和本地凭证已保留。");
        }
        // Busy is cleared before the callback is posted, so the callback may start the next
        // operation.
        synchronized (this) { busy = false; }
        final String status = error;
        runOnMainThread(() -> { if (callback != null) callback.onMessage(status); });
    }

    private void requestPhoneSession(JSONObject body, SessionCallback callback) {
        JSONObject response;
        String status = null;
        String session = null;
        String activateUrl = null;
        long expiresAt = 0L;
        try {
            response = EntitlementClient.postEntitlement(context, "phone-session", body);
            session = response.getString("session");
            activateUrl = response.getString("activateUrl");
            expiresAt = response.getLong("expiresAt");
            // Accepts the session only as 32 lowercase hex characters and the page only over
            // https. Values may already be assigned when a check fails, so callers must treat a
            // non-null status as failure whatever the other arguments hold.
            if (!session.matches("[a-f0-9]{32}") || !activateUrl.startsWith("https://")) {
                throw new IOException("session");
            }
        } catch (Exception e) { status = errorMessageOrFallback(e,
                    "暂时无法生成增值权益手机输码二维码。"); }
        final String result = status;
        final String url = activateUrl;
        final String sessionCode = session;
        final long expiration = expiresAt;
        synchronized (this) { busy = false; }
        runOnMainThread(() -> { if (callback != null) callback.onSessionReady(result, sessionCode, url, expiration); });
    }

    /** Restores this car's entitlements from the server. */
    void restorePurchases(MessageCallback callback) {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        final long requestStartedElapsed = SystemClock.elapsedRealtime();
        JSONObject body;
        // Same guard as startTask: busy check, body build and busy flag under one lock.
        synchronized (this) {
            if (busy) {
                if (callback != null) callback.onMessage("正在处理，请稍候");
                return;
            }
            try { body = buildRequestBody(nonce); }
            catch (Exception e) {
                if (callback != null) callback.onMessage(e.getMessage());
                return;
            }
            busy = true;
        }
        new Thread(() -> restoreItems(body, nonce, requestStartedElapsed, callback), "theme-restore").start();
    }

    private void restoreItems(JSONObject body, String nonce, long requestStartedElapsed,
                              MessageCallback callback) {
        String error;
        try {
            // Items are verified and stored in order. The first bad item ends the loop with an
            // error, while items before it stay saved.
            JSONArray items = EntitlementClient.postEntitlement(context, "restore", body).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // applyResponse passes no expected product, so any product in the list is
                // accepted.
                applyResponse(items.getJSONObject(i), nonce, requestStartedElapsed);
            }
            error = null;
        } catch (Exception e) {
            error = errorMessageOrFallback(e,
                    "暂时无法恢复本车主题权益；已有配置不会删除。");
        }
        synchronized (this) { busy = false; }
        final String status = error;
        runOnMainThread(() -> { if (callback != null) callback.onMessage(status); });
    }

    void refreshIfDue() {
        List<EntitlementRecord> batch;
        synchronized (this) {
            // Nothing is sent when busy, when there are no entitlements, or when the last refresh
            // began less than the interval ago. The interval is 5 minutes (300000 ms) while any
            // trial record exists, and 6 hours (21600000 ms) otherwise. Example with a trial:
            // lastRefreshTime 1000000 makes a call at 1200000 return (200000 < 300000), while one
            // at 1300000 proceeds.
            final long now = SystemClock.elapsedRealtime();
            boolean hasTrial = false;
            for (EntitlementRecord candidate : entitlements.values()) {
                if ("trial".equals(candidate.claims.optString("kind"))) { hasTrial = true; break; }
            }
            long minInterval = hasTrial ? 5L * 60L * 1000L : 6L * 60L * 60L * 1000L;
            if (busy || entitlements.isEmpty()
                || (lastRefreshTime != 0L && now - lastRefreshTime < minInterval)) return;
            busy = true;
            // Math.max keeps 0 as the never-refreshed mark even if elapsedRealtime were 0.
            lastRefreshTime = Math.max(1L, now);
            // A snapshot copy lets the worker iterate without the lock while applyResponse
            // replaces map entries.
            batch = new ArrayList<>(entitlements.values());
        }
        new Thread(() -> {
            for (EntitlementRecord record : batch) {
                try {
                    String nonce = UUID.randomUUID().toString().replace("-", "");
                    // A refresh sends the record's stored credential and entitlement id instead of
                    // the license credential pair.
                    JSONObject body = new JSONObject()
                        .put("installId", AppInfo.getInstallId(context))
                        .put("nonce", nonce)
                        .put("entitlementId", record.claims.getString("entitlementId"))
                        .put("credential", record.signedRecord.getString("credential"));
                    long requestStartedElapsed = SystemClock.elapsedRealtime();
                    JSONObject response = EntitlementClient.postEntitlement(context, "refresh", body);
                    // A failure for one record is ignored so the others are still refreshed; busy
                    // is cleared only after the whole batch.
                    applyResponse(response, nonce, requestStartedElapsed);
                } catch (Exception ignored) {}
            }
            // Inside the lambda, this is the manager, so this is the same lock used everywhere
            // else.
            synchronized (this) { busy = false; }
        }, "theme-refresh").start();
    }

    synchronized boolean hasEntitlementFor(String productId) {
        // True when findUsableEntitlement returns an expired trial, of the product or of the base
        // package, that leaves the product unavailable. It is false whenever the product is
        // active.
        return findUsableEntitlement(productId) != null;
    }

    synchronized boolean hasUsableProduct(String productId) {
        // Requires the product to be active, and then either covered by a lifetime base or having
        // a best current record that is not a trial. A product available only through a trial
        // gives false.
        if (!isProductActive(productId)) return false;
        if (ownsLifetimeBaseFor(productId)) return true;
        EntitlementRecord affected = findActiveEntitlement(productId, true);
        return affected != null && !"trial".equals(affected.claims.optString("kind"));
    }

    synchronized boolean canUseEntitlement(String productId, String entitlementId) {
        // Checks one specific record. Its product must equal productId, or it must be a base
        // record while a lifetime base covers productId. That record must also be currently valid,
        // and the product active overall.
        EntitlementRecord record = entitlements.get(entitlementId);
        if (record == null) return false;
        String entitled = record.claims.optString("entitlementProduct");
        if (!productId.equals(entitled)
            && !(BASE_PRODUCT_ID.equals(entitled) && ownsLifetimeBaseFor(productId))) return false;
        if (!isCurrentlyValid(record, SystemClock.elapsedRealtime())) return false;
        return isProductActive(productId);
    }

    synchronized boolean isProductActive(String productId) {
        // Example: a theme record with requiresBase absent (default true) is active only while a
        // valid base record also exists; with requiresBase false, its own record is enough. The
        // base product needs only its own valid record.
        if (productId == null || productId.isEmpty()) return false;
        if (ownsLifetimeBaseFor(productId)) return true;
        EntitlementRecord affected = findActiveEntitlement(productId, true);
        if (affected == null) return false;
        if (BASE_PRODUCT_ID.equals(productId)) return true;
        return !affected.claims.optBoolean("requiresBase", true)
            || findActiveEntitlement(BASE_PRODUCT_ID, true) != null;
    }

    private boolean ownsLifetimeBaseFor(String productId) {
        // A currently valid lifetime base record unlocks exactly the four listed ids without
        // records of their own.
        EntitlementRecord base = findActiveEntitlement(BASE_PRODUCT_ID, true);
        return base != null
            && "lifetime".equals(base.claims.optString("kind"))
            && ("theme.card.classic".equals(productId)
                || "theme.car.lynk08".equals(productId)
                || "theme.car.laferrari".equals(productId)
                || "theme.car.aventador".equals(productId));
    }

    private EntitlementRecord findActiveEntitlement(String productId, boolean requireCurrentClock) {
        // Among this vehicle's records for the product, returns the one with the lowest
        // statusRank; ties keep the first seen in HashMap order. With requireCurrentClock false,
        // expired or revoked records can also be returned.
        long now = SystemClock.elapsedRealtime();
        String vinHash = LicenseManager.getInstance(context).getVinHash();
        EntitlementRecord selected = null;
        for (EntitlementRecord record : entitlements.values()) {
            if (!productId.equals(record.claims.optString("entitlementProduct"))) continue;
            if (!vinHash.equals(record.claims.optString("vinHash"))) continue;
            if (requireCurrentClock && !isCurrentlyValid(record, now)) continue;
            if (selected == null || statusRank(record, now) < statusRank(selected, now)) {
                selected = record;
            }
        }
        return selected;
    }

    /** Finds the expired trial, of the product or of the base package, that makes a product unavailable. */
    private EntitlementRecord findUsableEntitlement(String productId) {
        if (productId == null || productId.isEmpty()) return null;
        if (!LicenseManager.isLicensed(context)) return null;
        if (isProductActive(productId)) return null;
        long now = SystemClock.elapsedRealtime();
        String vinHash = LicenseManager.getInstance(context).getVinHash();
        // Reached when the product has its own valid record yet is inactive, which only happens
        // while it still requires base, so the blocker is the base trial.
        if (findActiveEntitlement(productId, true) != null) {
            return findExpiredBaseTrial(now, vinHash);
        }

        boolean dependsOnBase = false;
        for (EntitlementRecord record : entitlements.values()) {
            if (!productId.equals(record.claims.optString("entitlementProduct"))
                || !vinHash.equals(record.claims.optString("vinHash"))) continue;
            if (!record.claims.optBoolean("active", false)) continue;
            // Only active trials whose estimated server time has reached expiresAt × 1000 ms
            // count. A trial with an unknown clock (−1) is not treated as expired here.
            if ("trial".equals(record.claims.optString("kind"))
                && trialClockNow(record, now) >= record.claims.optLong("expiresAt") * 1000L) {
                return record;
            }
            // An active record of the product that still needs base sends the search on to the
            // base trial.
            if (record.claims.optBoolean("requiresBase", true)) dependsOnBase = true;
        }
        if (dependsOnBase && !BASE_PRODUCT_ID.equals(productId)) {
            return findExpiredBaseTrial(now, vinHash);
        }
        return null;
    }

    private EntitlementRecord findExpiredBaseTrial(long now, String vinHash) {
        // Returns nothing while any valid base record exists.
        if (findActiveEntitlement(BASE_PRODUCT_ID, true) != null) return null;
        for (EntitlementRecord record : entitlements.values()) {
            if (BASE_PRODUCT_ID.equals(record.claims.optString("entitlementProduct"))
                && vinHash.equals(record.claims.optString("vinHash"))
                && record.claims.optBoolean("active", false)
                && "trial".equals(record.claims.optString("kind"))
                && trialClockNow(record, now) >= record.claims.optLong("expiresAt") * 1000L) {
                return record;
            }
        }
        return null;
    }

    private int statusRank(EntitlementRecord record, long now) {
        // Ranks are 0 for a valid lifetime record, 1 for another valid record, 2 for an active
        // record that is not currently valid (expired or unknown trial clock, unlicensed app), and
        // 3 for a revoked record.
        boolean valid = isCurrentlyValid(record, now);
        if (valid && "lifetime".equals(record.claims.optString("kind"))) return 0;
        if (valid) return 1;
        if (!record.claims.optBoolean("active", true)) return 3;
        return 2;
    }

    /** Claims trials for the selected card and car. */
    void claimTrialItems(String cardId, String carId, MessageCallback callback) {
        JSONObject body;
        String nonce = UUID.randomUUID().toString().replace("-", "");
        final long requestStartedElapsed = SystemClock.elapsedRealtime();
        synchronized (this) {
            if (busy) {
                if (callback != null) callback.onMessage("正在处理，请稍候");
                return;
            }
            try {
                // Unknown card or car ids map to "" and are sent as empty strings.
                body = buildRequestBody(nonce).put("trialCardProduct", themeIdForCard(cardId))
                    .put("trialCarProduct", themeIdForCar(carId));
            }
            catch (Exception e) {
                if (callback != null) callback.onMessage(e.getMessage());
                return;
            }
            busy = true;
        }
        new Thread(() -> runTrialClaim(body, nonce, requestStartedElapsed, callback),
                    "theme-selected-trial").start();
    }

    private void runTrialClaim(JSONObject body, String nonce, long requestStartedElapsed,
                               MessageCallback callback) {
        String error;
        try {
            // Here "claim-trial" returns an items array, unlike claimTrial, whose response is
            // applied as one record.
            JSONArray items = EntitlementClient.postEntitlement(context, "claim-trial", body).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                applyResponse(items.getJSONObject(i), nonce, requestStartedElapsed);
            }
            error = null;
        } catch (Exception e) {
            error = errorMessageOrFallback(e,
                    "领取失败，请重试或恢复本车权益；不会重新计时。");
        }
        synchronized (this) { busy = false; }
        final String status = error;
        runOnMainThread(() -> { if (callback != null) callback.onMessage(status); });
    }

    private boolean isCurrentlyValid(EntitlementRecord record, long now) {
        // Requires an active record, a licensed app and a matching vehicle hash; lifetime records
        // then pass. A trial also needs a known estimated time (≥ 0) below expiresAt in
        // milliseconds, for example below 500000 ms when expiresAt is 500 s.
        if (!record.claims.optBoolean("active", false)) return false;
        if (!LicenseManager.isLicensed(context)) return false;
        if (!LicenseManager.getInstance(context).getVinHash()
            .equals(record.claims.optString("vinHash", ""))) return false;
        if (!"trial".equals(record.claims.optString("kind"))) return true;
        long trialNow = trialClockNow(record, now);
        return trialNow >= 0 && trialNow < record.claims.optLong("expiresAt") * 1000L;
    }

    synchronized boolean hasCardEntitlementFor(String cardId) {
        // Unknown ids map to "", and isProductActive("") returns false.
        return isProductActive(themeIdForCard(cardId));
    }

    synchronized boolean hasCarEntitlementFor(String carId) {
        return isProductActive(themeIdForCar(carId));
    }

    synchronized boolean hasAnyCardEntitlement() {
        for (String id : DeviceRepository.THEME_IDS) if (hasCardEntitlementFor(id)) return true;
        return false;
    }

    synchronized boolean hasAnyCarEntitlement() {
        for (String id : DeviceRepository.CAR_SKIN_IDS) if (hasCarEntitlementFor(id)) return true;
        return false;
    }

    synchronized boolean hasAdjustOption(String option) {
        // An option is usable through its own adjust theme id; only night_pro is also usable
        // through the whole adjust product.
        if (isProductActive(adjustThemeIdFor(option))) return true;
        return "night_pro".equals(DeviceRepository.normalizeSkin(option))
            && isProductActive(ADJUST_PRODUCT_ID);
    }

    synchronized boolean hasNightPro() {
        return hasAdjustOption("night_pro");
    }

    static boolean isAdjustTheme(String productId) {
        // Matches "theme.adjust" itself and any id under "theme.adjust.".
        return productId != null && (ADJUST_PRODUCT_ID.equals(productId)
            || productId.startsWith(ADJUST_PRODUCT_ID + "."));
    }

    static String adjustThemeIdFor(String styleId) {
        // A style whose normalized id is night_pro gives "theme.adjust.night_pro".
        return ADJUST_PRODUCT_ID + "." + DeviceRepository.normalizeSkin(styleId);
    }

    static boolean hasBaseEntitlement(Context context) {
        // Any runtime failure, including one during construction, is reported as no base
        // entitlement.
        try { return getInstance(context).isProductActive(BASE_PRODUCT_ID); }
        catch (RuntimeException ignored) { return false; }
    }

    /** Encodes card, car and adjust entitlements as a string of '0' and '1' flags. */
    synchronized String buildStateSignature() {
        // One character per id, in list order: cards, then cars, then skins. With lists of 2, 1
        // and 1 ids, "1001" means the first card and the single skin option are usable.
        StringBuilder state = new StringBuilder();
        for (String id : DeviceRepository.THEME_IDS) state.append(hasCardEntitlementFor(id) ? '1' : '0');
        for (String id : DeviceRepository.CAR_SKIN_IDS) state.append(hasCarEntitlementFor(id) ? '1' : '0');
        for (String id : DeviceRepository.SKINS) state.append(hasAdjustOption(id) ? '1' : '0');
        return state.toString();
    }

    /** Maps a style, card or car id to its theme product id. */
    static String themeIdFor(String productId) {
        // Checked in order: pro style, adjust controls key, card id, car id; the result is "" when
        // nothing matches.
        if (DeviceRepository.isProStyle(productId)) return adjustThemeIdFor(productId);
        if (ADJUST_CONTROLS_KEY.equals(productId)) return ADJUST_PRODUCT_ID;
        String card = themeIdForCard(productId);
        return card.isEmpty() ? themeIdForCar(productId) : card;
    }

    static String themeIdForCard(String cardId) {
        for (String id : DeviceRepository.THEME_IDS) if (id.equals(cardId)) return "theme.card." + id;
        return "";
    }

    static String themeIdForCar(String carId) {
        // Two long ids are rewritten to their short forms before the lookup; unknown ids return
        // "".
        if ("lamborghini_aventador".equals(carId)) carId = "aventador";
        if ("bugatti_bolide".equals(carId)) carId = "bugatti";
        for (String id : DeviceRepository.CAR_SKIN_IDS) if (id.equals(carId)) return "theme.car." + id;
        return "";
    }

    private void loadStoredEntitlements() {
        entitlements.clear();
        if (entitlementDir.isDirectory()) {
            // Only names of 24 lowercase hex digits plus ".json" are read, matching the
            // entitlementId format. Unreadable, unsigned or mismatched files, including ones for
            // another install id, are skipped silently.
            File[] files = entitlementDir.listFiles((dir, name) -> name.matches("[a-f0-9]{24}\\.json"));
            if (files != null) {
                for (File file : files) {
                    try {
                        JSONObject record = new JSONObject(new String(
                            LicenseManager.readLimited(new AtomicFile(file).openRead()),
                            StandardCharsets.UTF_8));
                        storeEntitlement(record, verifySignedPayload(record));
                    } catch (Exception ignored) {}
                }
            }
        }
        // Revocation receipts are then reapplied. Only those whose verified claims are inactive
        // are stored, and storeEntitlement keeps them only if they are at least as new as the file
        // copy.
        for (Map.Entry<String, ?> preference : prefs.getAll().entrySet()) {
            if (!preference.getKey().startsWith("revoked:")
                || !(preference.getValue() instanceof String)) continue;
            try {
                JSONObject receipt = new JSONObject((String) preference.getValue());
                JSONObject claims = verifySignedPayload(receipt);
                if (!claims.getBoolean("active")) storeEntitlement(receipt, claims);
            } catch (Exception ignored) {}
        }
    }

    private String errorMessageOrFallback(Exception error, String fallback) {
        // Only EntitlementClient's own exceptions show their message; local checks such as
        // signature or nonce failures show the fallback text.
        return error instanceof EntitlementClient.EntitlementException
            ? error.getMessage() : fallback;
    }

    private void runOnMainThread(Runnable action) {
        // Every worker result reaches its callback through this main-looper Handler.
        new Handler(Looper.getMainLooper()).post(action);
    }

    private JSONObject buildRequestBody(String nonce) throws Exception {
        LicenseManager permission = LicenseManager.getInstance(context);
        // Throws IOException with a user-facing message when the app license is invalid or its
        // credential pair is missing; callers pass that message straight to the callback.
        if (!LicenseManager.isLicensed(context)) {
            throw new IOException("请先恢复本车有效授权并完成当前版本运行资格核对");
        }
        JSONObject credentials = permission.getCredentialPair();
        if (credentials == null) {
            throw new IOException("吉+本体授权凭据不完整，请先联网恢复");
        }
        return new JSONObject()
            .put("installId", AppInfo.getInstallId(context))
            .put("nonce", nonce)
            .put("licenseId", credentials.getString("licenseId"))
            .put("licenseCredential", credentials.getString("credential"));
    }

    private synchronized void applyResponse(JSONObject response, String expectedNonce,
                                            long requestStartedElapsed) throws Exception {
        // An empty expected product accepts whatever product the signed record names.
        applyVerifiedEntitlement(response, expectedNonce, requestStartedElapsed, "");
    }

    private synchronized void applyVerifiedEntitlement(JSONObject response, String expectedNonce,
                                                       long requestStartedElapsed,
                                                       String expectedProductId) throws Exception {
        // Checks run in this order before anything is written: signature and claim format,
        // expected product, nonce, vehicle hash, then revision.
        JSONObject claims = verifySignedPayload(response);
        if (expectedProductId != null && !expectedProductId.isEmpty()
            && !expectedProductId.equals(claims.getString("entitlementProduct"))) {
            throw new IOException("返回权益与当前选择的商品不一致，未保存；请恢复本车权益或联系售后");
        }
        if (!expectedNonce.equals(claims.getString("nonce"))) throw new IOException("请求校验失败");
        String currentVin = LicenseManager.getInstance(context).getVinHash();
        // An empty current hash also fails, so nothing is saved while the vehicle is unknown.
        if (currentVin.isEmpty() || !currentVin.equals(claims.getString("vinHash"))) {
            throw new IOException("增值权益与当前吉+授权车辆不一致");
        }
        String entitlementId = claims.getString("entitlementId");
        EntitlementRecord existing = entitlements.get(entitlementId);
        if (existing != null) {
            // Example: with revision 3 stored, a response at revision 2 is rejected, and one at
            // revision 3 with an older serverTime is rejected too.
            if (claims.getLong("revision") < existing.claims.getLong("revision")
                || (claims.getLong("revision") == existing.claims.getLong("revision")
                    && claims.getLong("serverTime") < existing.claims.getLong("serverTime"))) {
                throw new IOException("权益响应版本过旧");
            }
        }
        // Trial responses get an unsigned clock anchor. It holds the value TimeMath.nextRetryTime
        // derives from the signed serverTime and the existing record's estimated time (−1 when
        // none), plus the request start and boot id. Verification uses only payload and signature,
        // so the anchor does not break it on reload.
        if ("trial".equals(claims.getString("kind"))) {
            long baseline = existing == null ? -1 : trialClockNow(existing, requestStartedElapsed);
            long visibleServerTime = TimeMath.nextRetryTime(
                claims.getLong("serverTime"), baseline);
            response.put("clock", new JSONObject()
                .put("serverMillis", visibleServerTime)
                .put("elapsed", requestStartedElapsed)
                .put("boot", bootId));
        }
        // A response may omit the credential; the existing one is carried over so the stored
        // record keeps it.
        if (!response.has("credential") && existing != null) {
            response.put("credential", existing.signedRecord.optString("credential", ""));
        }
        String credential = response.optString("credential", "");
        // The credential must be 64 lowercase hex characters, or nothing is stored.
        if (!credential.matches("[a-f0-9]{64}")) throw new IOException("权益凭据不完整");

        // Revocations are also kept in preferences, which are reloaded at startup.
        if (!claims.getBoolean("active")) {
            // A revoked record enters the map first, and then its receipt is committed
            // synchronously; a commit returning false aborts before the file write.
            storeEntitlement(response, claims);
            if (!prefs.edit().putString("revoked:" + claims.getString("entitlementId"),
                response.toString()).commit()) {
                throw new IOException("作废状态保存失败");
            }
        }

        // The directory is created on first write.
        if (!entitlementDir.isDirectory() && !entitlementDir.mkdirs()) {
            throw new IOException("directory");
        }
        AtomicFile destination = entitlementFile(claims.getString("entitlementId"));
        FileOutputStream out = null;
        try {
            // AtomicFile writes a new copy, finishWrite swaps it in, and failWrite discards the
            // partial write so the previous file stays readable.
            out = destination.startWrite();
            out.write(response.toString().getBytes(StandardCharsets.UTF_8));
            destination.finishWrite(out);
        } catch (Exception e) {
            if (out != null) destination.failWrite(out);
            throw e;
        }
        // The map is updated here only after the file write succeeded.
        storeEntitlement(response, claims);
    }

    private AtomicFile entitlementFile(String entitlementId) {
        return new AtomicFile(new File(entitlementDir, entitlementId + ".json"));
    }

    private JSONObject verifySignedPayload(JSONObject signedRecord) throws Exception {
        // SHA256withRSA is checked over the base64-decoded payload bytes against the base64
        // "signature" field.
        byte[] payloadBytes = Base64.decode(signedRecord.getString("payload"), Base64.DEFAULT);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(payloadBytes);
        if (!signature.verify(Base64.decode(signedRecord.getString("signature"), Base64.DEFAULT))) {
            throw new IOException("signature");
        }
        JSONObject claims = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        // Requires schema 2, this product name and install id, and a 24-hex entitlement id. The
        // product must be the base id or "theme." plus 2 to 63 lowercase letters, digits, dots,
        // underscores or hyphens. Also required: kind lifetime or trial, a 64-hex vehicle hash,
        // and revision at least 1.
        if (claims.getInt("schema") != 2
            || !ENTITLEMENT_PRODUCT_NAME.equals(claims.getString("product"))
            || !AppInfo.getInstallId(context).equals(claims.getString("installId"))
            || !claims.getString("entitlementId").matches("[a-f0-9]{24}")
            || !claims.getString("entitlementProduct").matches("(?:" + BASE_PRODUCT_ID + "|theme\\."
                + "[a-z0-9][a-z0-9._-]{1,62})")
            || !("base".equals(claims.getString("productKind"))
                || "theme".equals(claims.getString("productKind")))
            || !("lifetime".equals(claims.getString("kind"))
                || "trial".equals(claims.getString("kind")))
            || !claims.getString("vinHash").matches("[a-f0-9]{64}")
            || claims.getLong("revision") < 1) {
            throw new IOException("subject");
        }
        // Throws when the active flag is missing.
        claims.getBoolean("active");
        long serverTime = claims.getLong("serverTime");
        // Rejects a serverTime that is zero, negative, or at or above the fixed upper bound.
        if (serverTime <= 0 || serverTime >= 9223372036854774L) {
            throw new IOException("time");
        }
        if ("trial".equals(claims.getString("kind"))) {
            long issuedAt = claims.getLong("issuedAt");
            long expiresAt = claims.getLong("expiresAt");
            // Keeping expiresAt below Long.MAX_VALUE / 1000 keeps expiresAt × 1000 inside long
            // range in the later millisecond comparisons. For example, issuedAt 1000 requires
            // expiresAt of exactly 260200.
            if (issuedAt <= 0
                || expiresAt - issuedAt != TRIAL_PERIOD_SECONDS
                || expiresAt >= Long.MAX_VALUE / 1000L) {
                throw new IOException("trial deadline");
            }
        }
        boolean base = "base".equals(claims.getString("productKind"));
        boolean baseProduct = BASE_PRODUCT_ID.equals(claims.getString("entitlementProduct"));
        // productKind "base" must go with the base product id, and "theme" with every other id.
        if (base != baseProduct) throw new IOException("base product");
        return claims;
    }

    /** Returns the server-issued start, in seconds, of the earliest trial, or 0. */
    synchronized long trialStartedAt() {
        // Earliest by issuedAt among this vehicle's trial records, whether active, expired or
        // revoked.
        EntitlementRecord trial = findEarliestTrial();
        return trial == null || !"trial".equals(trial.claims.optString("kind")) ? 0L
            : trial.claims.optLong("issuedAt");
    }

    synchronized long trialExpiresAt() {
        // Same record as trialStartedAt; expiresAt is in seconds, and 0 means no trial record.
        EntitlementRecord trial = findEarliestTrial();
        return trial == null || !"trial".equals(trial.claims.optString("kind")) ? 0L
            : trial.claims.optLong("expiresAt");
    }

    synchronized boolean hasTrialCardOrCar() {
        // Counts any trial record for this vehicle whose product starts with "theme.card." or
        // "theme.car.", regardless of validity or revocation.
        String vinHash = LicenseManager.getInstance(context).getVinHash();
        for (EntitlementRecord record : entitlements.values()) {
            String product = record.claims.optString("entitlementProduct");
            if (vinHash.equals(record.claims.optString("vinHash"))
                && "trial".equals(record.claims.optString("kind"))
                && (product.startsWith("theme.card.") || product.startsWith("theme.car."))) {
                return true;
            }
        }
        return false;
    }

    /** Builds a notice for expired trials, showing each expiry only once. */
    synchronized String buildExpiryNotice(String... productIds) {
        // The LinkedHashMap keeps productIds order and merges duplicates: two themes blocked by
        // the same expired base trial produce one key and one line.
        java.util.LinkedHashMap<String, String> pending = new java.util.LinkedHashMap<>();
        for (String productId : productIds) {
            EntitlementRecord record = findUsableEntitlement(productId);
            if (record == null) continue;
            JSONObject claims = record.claims;
            // The key includes the expiry, so a later trial with a different expiresAt is
            // announced again.
            String key = "expiry-noticed:" + claims.optString("vinHash") + ":"
                + claims.optString("entitlementProduct") + ":"
                + claims.optString("entitlementId") + ":" + claims.optLong("expiresAt");
            if (!prefs.getString(key, "").isEmpty()) continue;
            pending.put(key, "「" + productDisplayName(claims) + "」试用已到期，"
                + (BASE_PRODUCT_ID.equals(claims.optString("entitlementProduct"))
                ? "依赖它的外观已回退普通样式" : "对应外观已回退普通样式"));
        }
        if (pending.isEmpty()) return "";
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : pending.keySet()) editor.putString(key, "shown");
        // The shown marks are committed before the text is returned; if the commit fails, "" is
        // returned and the same expiries are tried again on the next call.
        if (!editor.commit()) return "";
        StringBuilder message = new StringBuilder();
        for (String item : pending.values()) {
            if (message.length() > 0) message.append("；");
            message.append(item);
        }
        return message.append("。其他有效主题不受影响").toString();
    }

    /** Describes the entitlement state of a product for display. */
    synchronized String describeStatus(String productId) {
        // Uses the best record even when it is expired or revoked, so the text can explain why the
        // product is unavailable. Checks run in order: license, revocation, trial time, then the
        // base requirement.
        if (ownsLifetimeBaseFor(productId)) return "原基础包长期权益有效";
        EntitlementRecord record = findActiveEntitlement(productId, false);
        if (record == null) {
            return BASE_PRODUCT_ID.equals(productId) ? "需要 3D 基础包" : "尚未激活此单品";
        }
        if (!LicenseManager.isLicensed(context)) return "吉+本体授权不可用，主题配置已保留";
        if (!record.claims.optBoolean("active", false)) return "权益已作废，主题配置已保留";
        if ("trial".equals(record.claims.optString("kind"))) {
            long trialNow = trialClockNow(record, SystemClock.elapsedRealtime());
            if (trialNow < 0L) return "等待联网确认试用时间，主题配置已保留";
            long expiresAt = record.claims.optLong("expiresAt");
            if (trialNow >= expiresAt * 1000L) {
                return "3D 试用已到期，请激活卡密或购买长期权益；主题配置已保留";
            }
            // Remaining time rounded up to whole minutes.
            long minutes = Math.max(1L, (expiresAt * 1000L - trialNow + 59999L) / 60000L);
            // Example: 90001 ms left gives (90001 + 59999) / 60000 = 2 minutes, and 125 minutes is
            // shown as 2 hours and 5 minutes.
            return "3D 试用中 · 剩余 " + (minutes >= 60L ? minutes / 60L + " 小时 " : "")
                + minutes % 60L + " 分钟";
        }
        if (!BASE_PRODUCT_ID.equals(productId) && record.claims.optBoolean("requiresBase", true)
            && findActiveEntitlement(BASE_PRODUCT_ID, true) == null) {
            return "此主题需要有效的 3D 基础包";
        }
        return record.claims.optString("productName", "主题") + " · 长期权益有效";
    }

    synchronized long trialRemainingMillis() {
        // Considers only the earliest trial by issuedAt. Returns −1 when there is none, it is
        // revoked, or its clock is unknown; otherwise the milliseconds left, never below 0.
        EntitlementRecord trial = findEarliestTrial();
        if (trial == null || !trial.claims.optBoolean("active", false)) return -1L;
        long trialNow = trialClockNow(trial, SystemClock.elapsedRealtime());
        if (trialNow < 0) return -1L;
        return Math.max(0L, trial.claims.optLong("expiresAt") * 1000L - trialNow);
    }

    private EntitlementRecord findEarliestTrial() {
        String vinHash = LicenseManager.getInstance(context).getVinHash();
        EntitlementRecord selected = null;
        for (EntitlementRecord record : entitlements.values()) {
            if (!vinHash.equals(record.claims.optString("vinHash"))
                || !"trial".equals(record.claims.optString("kind"))) continue;
            // On equal issuedAt the first record seen stays selected.
            if (selected == null || record.claims.optLong("issuedAt")
                < selected.claims.optLong("issuedAt")) selected = record;
        }
        return selected;
    }

    /** Estimates the current server time from the stored clock anchor; -1 when unknown. */
    private long trialClockNow(EntitlementRecord record, long now) {
        // Only trial records receive an anchor, so any other record gives −1.
        JSONObject clock = record.signedRecord.optJSONObject("clock");
        return clock == null ? -1 : TimeMath.advanceOffset(
            clock.optLong("serverMillis", -1), clock.optLong("elapsed", -1),
            clock.optString("boot", ""), now, bootId);
    }

    /** Keeps the record with the newest revision, then the newest server time. */
    private void storeEntitlement(JSONObject response, JSONObject claims) {
        String entitlementId = claims.optString("entitlementId", "");
        EntitlementRecord current = entitlements.get(entitlementId);
        // Equal revision and equal server time also replace the current record, so a later load
        // wins. This is how a revocation receipt overrides the file copy of the same version.
        if (current == null || claims.optLong("revision") > current.claims.optLong("revision")
            || (claims.optLong("revision") == current.claims.optLong("revision")
                && claims.optLong("serverTime") >= current.claims.optLong("serverTime"))) {
            entitlements.put(entitlementId, new EntitlementRecord(response, claims));
        }
    }

    private String productDisplayName(JSONObject claims) {
        // Fixed name for base; productName claim for adjust products; card or car labels;
        // otherwise productName or a default.
        String product = claims.optString("entitlementProduct");
        if (BASE_PRODUCT_ID.equals(product)) return "3D 基础包";
        if (ADJUST_PRODUCT_ID.equals(product)) {
            return claims.optString("productName", DEFAULT_PRODUCT_NAME);
        }
        if (isAdjustTheme(product)) {
            // substring(13) drops the 13-character "theme.adjust." prefix, so
            // "theme.adjust.night_pro" gives "night_pro".
            return claims.optString("productName", DeviceRepository.getSkinName(product.substring(13)));
        }
        for (String id : DeviceRepository.THEME_IDS) if (themeIdForCard(id).equals(product)) {
            return DeviceRepository.getCardLabel(id) + "卡片";
        }
        for (String id : DeviceRepository.CAR_SKIN_IDS) if (themeIdForCar(id).equals(product)) {
            return DeviceRepository.getCarSkinLabel(id) + "车模";
        }
        return claims.optString("productName", "定制主题");
    }

    synchronized boolean isBusy() {
        // Reads, under the instance lock, the same flag every exchange sets.
        return busy;
    }
}
