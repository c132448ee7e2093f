/*
 * Holds the Mijia account session and runs every cloud call for it: QR login, token refresh,
 * device listing, spec lookup, diagnostics, status reads, control commands and beacon-key signing.
 * Each public async method records the current session number, runs a Task on a bounded
 * single-purpose executor, and posts the result or a user-facing error to the main thread through
 * a Callback. A logout or new login bumps the session number, so late results are refused or
 * replaced with an error. Specs are cached for a day and shared by reads, polling and diagnostics.
 * Control commands record a short-lived per-device marker that status checks consult.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.valrivex.evcc.evccapi.EvccPropertyRecord;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceSession {
    /**
     * Work run off the main thread; any exception it throws becomes the error text passed to the
     * callback.
     */
    interface Task<T> {
        T run() throws Exception;
    }

    /**
     * Always invoked on the main thread; exactly one of result and error is meaningful, and result
     * is null whenever error is set.
     */
    interface Callback<T> {
        void onResult(T result, String error);
    }

    /**
     * Process-wide singleton created lazily under the class lock; it keeps only the application
     * context, so an Activity passed in is not retained.
     */
    private static DeviceSession instance;

    static synchronized DeviceSession getInstance(Context context) {
        if (instance == null) instance = new DeviceSession(context.getApplicationContext());
        // Runs on every call, not only the first, so the API base URL is re-read each time a
        // caller obtains the session.
        MijiaApi.useBaseUrl(context);
        return instance;
    }

    /**
     * Wraps one device action as a catalog function entry whose label joins device name and action
     * label, whose URI comes from the action item, and which is tagged as a Mijia entry under the
     * given owner and origin.
     */
    static FunctionCatalog.Binding buildActionEntry(FunctionCatalog catalog, MeshDeviceModel.DeviceInfo device,
                                                MeshDeviceModel.ActionItem binding,
                                                String owner, String origin) {
        FunctionCatalog.Binding entry = new FunctionCatalog.Binding(catalog.newFunctionId(),
                device.name + " · " + binding.label, binding.toMijiaUri(), 0, 0,
                "MIJIA", "", "1", "direct", "", "");
        entry.contributorNickname = owner;
        entry.menuCategory = "米家设备";
        entry.capabilityName = "米家设备";
        entry.deviceJson = device.toJson();
        entry.fromMijia = true;
        entry.catalogOrigin = origin;
        return entry;
    }

    private final EncryptedAccountStore store;
    /**
     * Every callback and every main-thread check in waitOnMain goes through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * API, control and diagnostic work each get one worker with at most 8 queued tasks; a ninth
     * pending submission is rejected and reported as busy instead of growing the queue.
     */
    private final ThreadPoolExecutor apiExecutor =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
    private final ThreadPoolExecutor controlExecutor =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
    private final ThreadPoolExecutor diagExecutor =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
    /**
     * Spec reads and diagnostics share one worker but may queue up to 128 tasks, so listing many
     * devices does not hit the busy path.
     */
    private final ThreadPoolExecutor readExecutor =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128));
    /**
     * Keyed by spec type; concurrent because it is read from the read, poll, API and diagnostic
     * threads, and from the main thread in schedulePolling.
     */
    private final Map<String, CachedSpec> specCache = new ConcurrentHashMap<>();
    /**
     * Two workers so that schedulePolling can keep two spec batches in flight at once.
     */
    private final ThreadPoolExecutor pollExecutor =
            new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
    /**
     * Current login as stored on disk; null means logged out. Read and replaced only under the
     * instance lock.
     */
    private JSONObject loginInfo;
    /**
     * Generation counter: only logout increments it, and every task compares the value it captured
     * at submission against it before saving or returning.
     */
    private int session;
    private String errorText = "";
    private List<MeshDeviceModel.DeviceInfo> devices = Collections.emptyList();
    /**
     * Maps "account/did" to the epoch millisecond until which status reads for that device should
     * be skipped after a command.
     */
    private final Map<String, Long> recentCommands = new HashMap<>();

    private DeviceSession(Context context) {
        store = new EncryptedAccountStore(context);
        // A store that cannot be read leaves the session logged out and keeps the message for
        // getErrorText rather than failing construction.
        try { loginInfo = store.read(); } catch (Exception e) { errorText = "本机米家登录无法恢复，请重新扫码"; }
    }

    /**
     * Fails unless the caller's captured generation is still current and a login exists.
     */
    private synchronized JSONObject getSession(int expectedSession) throws Exception {
        if (session != expectedSession || loginInfo == null) throw new Exception("请先登录米家");
        // Round-trips through text so callers get a copy and cannot alter the shared loginInfo
        // from a worker thread.
        return new JSONObject(loginInfo.toString());
    }

    synchronized int sessionId() { return session; }

    synchronized boolean isCurrentSession(int expectedSession) { return session == expectedSession; }
    synchronized boolean hasSession() { return loginInfo != null; }
    synchronized String getErrorText() { return errorText; }

    /**
     * Returns a copy so callers can iterate while loadDevices swaps the list; the DeviceInfo
     * objects themselves are shared.
     */
    synchronized List<MeshDeviceModel.DeviceInfo> getDevices() { return new ArrayList<>(devices); }

    /**
     * Returns the hashed user id used as the account key in action URIs and status configs, or an
     * empty string when logged out.
     */
    synchronized String getUserId() throws Exception {
        return loginInfo == null ? "" : MeshDeviceModel.sha256Base64(loginInfo.getString("userId"));
    }

    /**
     * Bumping the generation first invalidates any task still running, so its saveSession or
     * session checks fail instead of restoring the old login.
     */
    synchronized void logout() {
        session++; loginInfo = null; devices = Collections.emptyList(); store.delete(); errorText = "";
    }

    /**
     * Refuses to persist a login obtained under an older generation, so a refresh finishing after
     * logout cannot log the user back in.
     */
    private synchronized void saveSession(int expectedSession, JSONObject next) throws Exception {
        if (session != expectedSession) throw new Exception("米家登录已改变，请重新选择");
        store.write(next); loginInfo = next; errorText = "";
    }

    /**
     * Refreshes the token when it is 12 hours old or more (43,200,000 ms) or when refreshedAt lies
     * in the future, e.g. after a clock change; a missing refreshedAt reads as 0, so the age is
     * huge and forces a refresh.
     */
    JSONObject ensureFreshSession(int expectedSession) throws Exception {
        JSONObject current = getSession(expectedSession);
        long age = System.currentTimeMillis() - current.optLong("refreshedAt");
        if (age < 0 || age >= 12 * 60 * 60 * 1000L) {
            JSONObject next = MijiaApi.loginWithToken(current);
            saveSession(expectedSession, next);
            return next;
        }
        return current;
    }

    /**
     * Cache entry stamped with the time it was stored; getSpec and schedulePolling treat it as
     * valid for 24 hours.
     */
    private static final class CachedSpec {
        final JSONObject spec; final long cachedAt = EnergyCheck.nowMillis();
        CachedSpec(JSONObject value) { spec = value; }
    }

    /**
     * Returns the cached spec when it is younger than 86,400,000 ms (one day), otherwise fetches,
     * validates and caches it; concurrent misses may both fetch, and the last put wins.
     */
    private JSONObject getSpec(String specType) throws Exception {
        CachedSpec cached = specCache.get(specType);
        if (cached != null && EnergyCheck.nowMillis() - cached.cachedAt < 86_400_000L) {
            return cached.spec;
        }
        JSONObject spec = MijiaApi.fetchSpecDefinition(specType);
        // A reply for a different type, or one without a services array, is rejected and not
        // cached, so a bad reply is retried on the next call.
        if (!specType.equals(spec.optString("type"))) throw new Exception("米家设备规格不一致");
        if (spec.optJSONArray("services") == null) throw new Exception("米家设备规格内容不完整，请重试");
        // Crude size bound: the map is emptied only when it already holds more than 256 entries,
        // so it peaks at 257 before the next insert clears it down to 1.
        if (specCache.size() > 256) specCache.clear();
        specCache.put(specType, new CachedSpec(spec));
        return spec;
    }

    <T> void runOnApi(Task<T> task, Callback<T> callback) {
        runOn(apiExecutor, task, callback);
    }

    <T> void runOn(ThreadPoolExecutor executor, Task<T> task, Callback<T> callback) {
        // Submission failure is the only path that reports busy; the busy message is still posted
        // so callers always get their callback asynchronously on the main thread.
        try {
            executor.execute(() -> runTask(task, callback));
        } catch (RejectedExecutionException busy) {
            mainHandler.post(() -> reportBusy(callback));
        }
    }

    /**
     * The cast is safe because a busy report always carries a null result.
     */
    private static void reportBusy(Callback<?> callback) {
        ((Callback<Object>) callback).onResult(null, "米家正在处理其他操作，请稍后重试");
    }

    /**
     * Catches every Exception from the task and converts it to text, so exactly one callback is
     * posted per accepted task.
     */
    private void runTask(Task<?> task, Callback<?> callback) {
        Object result = null;
        String error = null;
        try {
            result = task.run();
        } catch (Exception e) {
            error = errorMessage(e);
        }
        Object finalResult = result;
        String finalError = error;
        // Delivery always happens on the main thread, even when the task itself failed.
        mainHandler.post(() -> deliverOnMain((Callback<Object>) callback, finalResult, finalError));
    }

    private static void deliverOnMain(Callback<Object> callback, Object result, String error) {
        callback.onResult(result, error);
    }

    /**
     * Turns any exception into user-facing text: auth expiry, timeout and unknown host get fixed
     * messages; other messages pass through only if they start with one of the app's own prefixes,
     * so library text never reaches the user.
     */
    static String errorMessage(Exception error) {
        if (error instanceof MijiaApi.AuthExpiredException) return "米家登录已失效，请退出后重新扫码";
        if (error instanceof SocketTimeoutException) return "米家连接超时，请检查网络后重试；已发送的操作请核对设备";
        if (error instanceof UnknownHostException) return "无法连接米家，请检查网络";
        String message = error.getMessage();
        // For example "设备离线，本次未执行" passes unchanged, while a JSON parse message or a null message
        // becomes the generic retry hint.
        return message == null || (
                !message.startsWith("米家") && !message.startsWith("设备") && !message.startsWith("此设备")
                        && !message.startsWith("请先") && !message.startsWith("家庭") && !message.startsWith("操作")
                        && !message.startsWith("车型")
        ) ? "米家操作未完成，请检查网络或刷新设备后重试" : message;
    }

    /**
     * Refreshes from the caller's snapshot of the login; saveSession rejects the result if the
     * generation moved while the request was out.
     */
    void refreshSessionAsync(JSONObject expectedLogin, int expectedSession, Callback<Boolean> callback) {
        runOnApi(() -> {
            saveSession(expectedSession, MijiaApi.loginWithToken(expectedLogin));
            return true;
        }, callback);
    }

    /**
     * Fetches a signed beacon key for pairing; expectedRun is checked on the main thread both
     * before the request and after it, and again at delivery.
     */
    void signAndDeliver(String timestamp, String nonce, String did, String iv,
                        BooleanSupplier expectedRun, Callback<String> callback) {
        // Captured on the calling thread so that a logout before the task starts still makes the
        // task fail.
        int expectedSession = sessionId();
        runOnApi(() -> signRequest(expectedRun, expectedSession, timestamp, nonce, did, iv),
                (signature, error) -> deliverResult(expectedRun, expectedSession, callback, signature, error));
    }

    void signAndDeliver(String timestamp, String nonce,
                        BooleanSupplier expectedRun, Callback<String> callback) {
        signAndDeliver(timestamp, nonce, "", "", expectedRun, callback);
    }

    /**
     * Runs on the API thread; a pairing cancelled while the request was out is caught by the
     * second check, so a stale signature is never returned.
     */
    private String signRequest(BooleanSupplier expectedRun, int expectedSession,
                               String timestamp, String nonce, String did,
                               String iv) throws Exception {
        if (!waitOnMain(expectedRun)) throw new Exception("操作已取消，请重新配对");
        JSONObject current = ensureFreshSession(expectedSession);
        String signature = MijiaApi.fetchBeaconKey(current, timestamp, nonce, did, iv);
        if (!isCurrentSession(expectedSession) || !waitOnMain(expectedRun))
            throw new Exception("米家登录或配对状态已改变，请重新配对");
        return signature;
    }

    /**
     * If the pairing run is no longer active the callback is dropped silently; a changed login
     * instead gets an explicit error, even when the task succeeded.
     */
    private void deliverResult(BooleanSupplier expectedRun, int expectedSession,
                               Callback<String> callback, String signature, String error) {
        if (!BoolUtils.evaluate(expectedRun)) return;
        if (!isCurrentSession(expectedSession)) {
            callback.onResult(null, "米家登录已改变，请重新配对");
            return;
        }
        callback.onResult(signature, error);
    }

    /**
     * Evaluates check on the main thread and blocks the worker until it has run, returning false
     * if the check throws a RuntimeException or does not finish within 5 seconds.
     */
    private boolean waitOnMain(BooleanSupplier check) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        boolean[] allowed = new boolean[]{false};
        mainHandler.post(() -> {
            try { allowed[0] = BoolUtils.evaluate(check); }
            catch (RuntimeException e) { allowed[0] = false; }
            finally { done.countDown(); }
        });
        // Reading allowed[0] after await is safe because countDown happens-before a successful
        // await returns.
        return done.await(5, TimeUnit.SECONDS) && allowed[0];
    }

    /**
     * Polls the QR login at loginUrl until the phone confirms it or timeoutMs passes, then turns
     * the confirmed token into a Mijia login and stores it. A logout or another login meanwhile
     * makes saveSession refuse the result. The returned stop ends the poll before its next
     * round, as schedulePolling's stop does, so a closed login frees the API executor.
     */
    Runnable completeQrLoginAsync(String loginUrl, long timeoutMs, Callback<Boolean> callback) {
        // The generation is captured before the task is queued, so a logout while the login waits
        // in the queue also makes saveSession refuse it.
        int expectedSession = sessionId();
        java.util.concurrent.atomic.AtomicBoolean stopped = new java.util.concurrent.atomic.AtomicBoolean();
        runOnApi(() -> {
            long deadline = SystemClock.elapsedRealtime() + timeoutMs;
            JSONObject token = null;
            // Each round is given only the time left until the shared deadline; the stop flag is
            // checked between rounds, not during one.
            while (token == null && !stopped.get()) {
                token = MijiaApi.pollLoginResult(loginUrl, deadline - SystemClock.elapsedRealtime());
            }
            // A stop that arrives after a token has been obtained still discards that token.
            if (stopped.get()) throw new Exception("米家登录未完成，请刷新二维码");
            saveSession(expectedSession, MijiaApi.loginWithToken(token));
            return true;
        }, callback);
        // The stop only sets a flag; a poll already in progress finishes its current request
        // first.
        return () -> stopped.set(true);
    }

    void loadDevicesAsync(Callback<List<MeshDeviceModel.DeviceInfo>> callback) {
        int expectedSession = sessionId();
        runOnApi(() -> loadDevices(expectedSession), callback);
    }

    /**
     * Fetches the homes' devices, then swaps the list under the lock so the generation check and
     * the replacement happen atomically with respect to logout.
     */
    private List<MeshDeviceModel.DeviceInfo> loadDevices(int expectedSession) throws Exception {
        List<MeshDeviceModel.DeviceInfo> next =
                MijiaApi.listHomes(ensureFreshSession(expectedSession));
        synchronized (this) {
            if (!isCurrentSession(expectedSession)) throw new Exception("米家账号已改变");
            java.util.Map<String, MeshDeviceModel.DeviceInfo> previous = new java.util.HashMap<>();
            for (MeshDeviceModel.DeviceInfo device : devices) previous.put(device.did, device);
            for (MeshDeviceModel.DeviceInfo device : next) {
                MeshDeviceModel.DeviceInfo old = previous.get(device.did);
                // Flags carry over only when the did, spec type and model all match, so a device
                // that changed model is reloaded by schedulePolling instead of showing stale
                // capability flags.
                if (old != null && device.specType.equals(old.specType)
                        && device.model.equals(old.model)) {
                    device.loaded = old.loaded;
                    device.fetched = old.fetched;
                    device.syncing = old.syncing;
                }
            }
            // The new list replaces the old even if it is empty; devices no longer listed simply
            // drop out.
            devices = next;
        }
        return next;
    }

    /**
     * Spec read for one device on the read executor; the returned spec is a copy, so callers may
     * edit it without touching the cache.
     */
    void fetchSpecAsync(MeshDeviceModel.DeviceInfo device, Callback<JSONObject> callback) {
        int expectedSession = sessionId();
        runOn(readExecutor, () -> {
            JSONObject spec = getSpec(device.specType);
            if (!isCurrentSession(expectedSession) || !hasSession())
                throw new Exception("米家账号已改变");
            return new JSONObject(spec.toString());
        }, callback);
    }

    /**
     * Builds a readable report about one device on the read executor; spec failures go into the
     * report text, and only a changed account becomes an error.
     */
    void diagnoseAsync(MeshDeviceModel.DeviceInfo device, Callback<String> callback) {
        int expectedSession = sessionId();
        runOn(readExecutor, () -> diagnose(device, expectedSession), callback);
    }

    private String diagnose(MeshDeviceModel.DeviceInfo device,
                            int expectedSession) throws Exception {
        StringBuilder report = new StringBuilder();
        report.append("型号：").append(device.model).append('\n');
        report.append("规格：").append(device.specType.isEmpty() ? "设备未提供" : device.specType)
                .append('\n');
        report.append("设备列表状态：").append(device.online ? "在线" : "离线").append('\n');
        try {
            // Drops the cached entry so diagnostics always reflect a freshly fetched spec, which
            // also repopulates the cache.
            specCache.remove(device.specType);
            JSONObject spec = getSpec(device.specType);
            List<MeshDeviceModel.ActionItem> properties =
                    MeshDeviceModel.buildActionItems("diagnostic", device, spec);
            List<AutomationStore.PropertyRef> statusConditions =
                    EnergyCheck.buildProperties("diagnostic", device, spec);
            // Checked before writing the flags so a report for an old account does not change the
            // shared DeviceInfo.
            if (!isCurrentSession(expectedSession)) throw new Exception("米家账号已改变");
            device.loaded = true;
            device.fetched = !properties.isEmpty();
            device.syncing = !statusConditions.isEmpty();
            report.append("规格读取成功；控制项 ")
                    .append(properties.size())
                    .append("；可读状态 ")
                    .append(statusConditions.size())
                    .append('\n');
            if (MeshDeviceModel.isSecurityDevice(device.specType)) {
                report.append("本类设备不提供远程写入；可读状态按规格列出。摄像头视频尚未接入。\n");
            }
            if (properties.isEmpty()) {
                report.append("当前规格未匹配到可用控制项；不是依据设备名称判断。\n");
            }
            // Lists every service with its properties and actions; services whose type is outside
            // SUPPORTED_TYPES are marked as not open for control.
            for (int i = 0; i < MeshDeviceModel.optArray(spec, "services").length(); i++) {
                JSONObject service = spec.getJSONArray("services").getJSONObject(i);
                String type = MeshDeviceModel.getSpecType(service.optString("type"));
                report.append("服务 ")
                        .append(TextFormatter.typeLabel(service))
                        .append(" · ").append(type).append(MeshDeviceModel.SUPPORTED_TYPES.contains(type)
                                ? "" : "（未开放控制）").append('\n');
                for (int j = 0; j < MeshDeviceModel.optArray(service, "properties").length(); j++) {
                    JSONObject property = service.getJSONArray("properties").getJSONObject(j);
                    report.append("  ").append(MeshDeviceModel.getDisplayName(property))
                            .append(" · ").append(property.optString("format"))
                            .append(" · ").append(MeshDeviceModel.optArray(property, "access"));
                    if (property.has("value-range")) {
                        report.append(" · 范围 ").append(property.opt("value-range"));
                    }
                    if (property.has("value-list")) {
                        report.append(" · 枚举 ")
                                .append(MeshDeviceModel.optArray(property, "value-list").length())
                                .append(" 项");
                    }
                    report.append('\n');
                }
                // An action is shown as usable only if it has an "in" array and that array is
                // empty; a missing "in" or one with parameters is marked as not yet open.
                for (int j = 0; j < MeshDeviceModel.optArray(service, "actions").length(); j++) {
                    JSONObject action = service.getJSONArray("actions").getJSONObject(j);
                    report.append("  动作 ").append(TextFormatter.actionLabel(action))
                            .append(action.optJSONArray("in") != null
                                    && MeshDeviceModel.optArray(action, "in").length() <= 0
                                    ? "" : "（需参数或规格不完整，暂未开放）")
                            .append('\n');
                }
            }
        } catch (Exception e) {
            // Fetch or parse failures keep the header lines already written and add the mapped
            // error, so the user still gets a partial report.
            report.append("规格读取失败：").append(errorMessage(e)).append('\n')
                    .append("请检查网络后重试；缺少规格不能猜测控制地址。");
        }
        // The account is checked again at the end because the spec fetch may have outlasted a
        // logout.
        if (!isCurrentSession(expectedSession)) throw new Exception("米家账号已改变");
        return report.toString();
    }

    /**
     * Builds the control items for a device under the hashed account id, so each item's URI is
     * tied to the current account.
     */
    void listPropertiesAsync(MeshDeviceModel.DeviceInfo device,
                             Callback<List<MeshDeviceModel.ActionItem>> callback) {
        int expectedSession = sessionId();
        runOnApi(() -> {
            String accountId = getUserId();
            JSONObject spec = getSpec(device.specType);
            if (!isCurrentSession(expectedSession) || accountId.isEmpty())
                throw new Exception("米家账号已改变");
            return MeshDeviceModel.buildActionItems(accountId, device, spec);
        }, callback);
    }

    /**
     * Same as listPropertiesAsync but builds readable status properties; an empty account id is
     * reported as not logged in.
     */
    void listCapabilitiesAsync(MeshDeviceModel.DeviceInfo device,
                               Callback<List<AutomationStore.PropertyRef>> callback) {
        int expectedSession = sessionId();
        runOnApi(() -> {
            String accountId = getUserId();
            JSONObject spec = getSpec(device.specType);
            if (!isCurrentSession(expectedSession) || accountId.isEmpty())
                throw new Exception("请先登录米家");
            return EnergyCheck.buildProperties(accountId, device, spec);
        }, callback);
    }

    /**
     * Reads current values for a list of stored status conditions; each returned record reports
     * either a value or its own error.
     */
    void fetchStatusAsync(List<AutomationStore.PropertyRef> statuses,
                          Callback<List<EvccPropertyRecord>> callback) {
        int expectedSession = sessionId();
        long startedAt = EnergyCheck.nowMillis();
        // Copies each condition through its JSON form so the worker never shares objects the
        // caller may change; a copy failure is answered at once on the calling thread without
        // queuing anything.
        List<AutomationStore.PropertyRef> snapshot = new ArrayList<>();
        try {
            for (AutomationStore.PropertyRef status : statuses) {
                snapshot.add(AutomationStore.PropertyRef.parse(status.toJson()));
            }
        } catch (Exception error) {
            callback.onResult(null, "米家状态配置无效，请重新选择");
            return;
        }
        // Runs on the diagnostic executor so status reads do not queue behind logins or device
        // listing on the API executor.
        runOn(
                diagExecutor,
                () -> readStatuses(snapshot, startedAt, expectedSession),
                (readings, error) -> deliverStatuses(expectedSession, callback,
                        readings, error)
        );
    }

    /**
     * Replaces the readings with a login-changed error if the generation moved while they were
     * being read.
     */
    private void deliverStatuses(int expectedSession,
                                 Callback<List<EvccPropertyRecord>> callback,
                                 List<EvccPropertyRecord> readings, String error) {
        if (!isCurrentSession(expectedSession)) {
            callback.onResult(null, "米家登录已改变，请重新读取状态");
            return;
        }
        callback.onResult(readings, error);
    }

    /**
     * Returns one record per input status in the same order; it reads from the cloud only when all
     * reads can finish within 8 seconds of startedAt.
     */
    private List<EvccPropertyRecord> readStatuses(List<AutomationStore.PropertyRef> statuses,
                                                  long startedAt, int expectedSession) throws Exception {
        // Pre-fills a "not read" record per status so every index exists for the set calls below,
        // whatever path the method takes.
        List<EvccPropertyRecord> readings = new ArrayList<>();
        for (AutomationStore.PropertyRef status : statuses) {
            readings.add(EnergyCheck.buildRecord(status, null, startedAt, "米家状态未读取"));
        }
        try {
            // Requests that waited 8 seconds or more in the queue are abandoned before any network
            // call.
            if (EnergyCheck.nowMillis() - startedAt >= 8_000L) {
                throw new Exception("米家状态读取等待超时");
            }
            JSONObject current = ensureFreshSession(expectedSession);
            String accountId = MeshDeviceModel.sha256Base64(current.getString("userId"));
            // Collects each distinct did once for listAllDevices; any status belonging to another
            // account aborts the whole batch here.
            JSONArray siids = new JSONArray();
            Set<String> seen = new HashSet<>();
            for (AutomationStore.PropertyRef status : statuses) {
                JSONObject config = EnergyCheck.parseConfig(status);
                if (!accountId.equals(config.getString("account"))) {
                    throw new Exception("米家账号与此条件不一致，请重新选择设备");
                }
                if (seen.add(config.getString("did"))) siids.put(config.getString("did"));
            }
            // Indexes the listed devices by did so a status whose device is gone or unshared is
            // detected per status.
            Map<String, MeshDeviceModel.DeviceInfo> byDid = new HashMap<>();
            for (MeshDeviceModel.DeviceInfo device : MijiaApi.listAllDevices(current, siids)) {
                byDid.put(device.did, device);
            }
            // Builds each device's canonical properties once from its spec; a status is queried
            // only if its mijia string still matches one of them, which catches spec changes since
            // it was chosen.
            Map<String, List<AutomationStore.PropertyRef>> canonicalByDid = new HashMap<>();
            JSONArray params = new JSONArray();
            Set<String> queriedKeys = new HashSet<>();
            List<Integer> waiting = new ArrayList<>();
            for (int index = 0; index < statuses.size(); index++) {
                AutomationStore.PropertyRef status = statuses.get(index);
                // A failing status only marks its own reading; the rest are still queried.
                try {
                    JSONObject config = EnergyCheck.parseConfig(status);
                    if (!accountId.equals(config.getString("account"))) {
                        throw new Exception("米家账号与此条件不一致，请重新选择设备");
                    }
                    MeshDeviceModel.DeviceInfo device = byDid.get(config.getString("did"));
                    if (device == null) throw new Exception("米家设备已移除或取消共享");
                    if (!device.online) throw new Exception("米家设备离线，无法判断状态");
                    if (EnergyCheck.nowMillis() - startedAt >= 8_000L) {
                        throw new Exception("米家状态读取超时");
                    }
                    if (!canonicalByDid.containsKey(device.did)) {
                        canonicalByDid.put(device.did,
                                EnergyCheck.buildProperties(
                                        accountId,
                                        device,
                                        getSpec(device.specType)));
                    }
                    boolean isCanonical = false;
                    for (AutomationStore.PropertyRef canonical : canonicalByDid.get(device.did)) {
                        isCanonical |= canonical.mijia.equals(status.mijia);
                    }
                    if (!isCanonical) throw new Exception("米家设备状态规格已变化，请重新选择");
                    // Statuses sharing the same mijia string send a single parameter, yet each is
                    // still added to waiting and reads the same reply item.
                    if (queriedKeys.add(status.mijia)) params.put(new JSONObject()
                            .put("did", config.getString("did"))
                            .put("siid", config.getInt("siid"))
                            .put("piid", config.getInt("piid")));
                    waiting.add(index);
                } catch (Exception statusError) {
                    readings.set(index, EnergyCheck.buildRecord(status, null, startedAt,
                            errorMessage(statusError)));
                }
            }
            // One batched property read covers every status that passed validation; the generation
            // and the 8-second budget are checked again just before it.
            if (!waiting.isEmpty()) {
                if (!isCurrentSession(expectedSession)
                        || EnergyCheck.nowMillis() - startedAt >= 8_000L) {
                    throw new Exception("米家登录已改变或状态读取超时");
                }
                JSONArray response = MijiaApi.callCloudApi(current, "/miotspec/prop/get",
                        new JSONObject().put("params", params)).getJSONArray("result");
                for (int index : waiting) {
                    AutomationStore.PropertyRef status = statuses.get(index);
                    JSONObject config = EnergyCheck.parseConfig(status);
                    Object value = null;
                    int matchedCount = 0;
                    JSONObject matched = null;
                    // Matches reply items by did, siid and piid; a value is accepted only when
                    // exactly one item matches and its code is 0, so a duplicated or failed item
                    // leaves the "not returned" error.
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject item = response.getJSONObject(i);
                        if (config.getString("did").equals(item.optString("did"))
                                && config.getInt("siid") == item.optInt("siid")
                                && config.getInt("piid") == item.optInt("piid")) {
                            matchedCount++;
                            matched = item;
                        }
                    }
                    String currentError = "米家未返回这项设备状态";
                    if (matchedCount == 1 && matched.optInt("code", -1) == 0) {
                        value = matched.opt("value");
                        currentError = null;
                    }
                    readings.set(index, EnergyCheck.buildRecord(status, value, startedAt, currentError));
                }
            }
            // A logout or budget overrun after the read throws, and the catch below then
            // overwrites even successful readings.
            if (!isCurrentSession(expectedSession)
                    || EnergyCheck.nowMillis() - startedAt >= 8_000L) {
                throw new Exception("米家登录已改变或本次状态已过期");
            }
            return readings;
        } catch (Exception error) {
            // Any batch-level failure, such as token refresh, device listing or the cloud call,
            // replaces every reading with the same mapped error.
            for (int index = 0; index < statuses.size(); index++) {
                readings.set(index, EnergyCheck.buildRecord(statuses.get(index), null, startedAt,
                        errorMessage(error)));
            }
        }
        return readings;
    }

    /**
     * Loads specs for listed devices in background batches to set their loaded, fetched and
     * syncing flags, calling notifyChange on the main thread when any flag changes; the returned
     * Runnable stops further batches.
     */
    Runnable schedulePolling(List<MeshDeviceModel.DeviceInfo> list,
                             BooleanSupplier expectedRun, Runnable notifyChange) {
        Map<String, List<MeshDeviceModel.DeviceInfo>> bySpec =
                new LinkedHashMap<>();
        for (MeshDeviceModel.DeviceInfo device : list) {
            CachedSpec cached = specCache.get(device.specType);
            // Skips devices already loaded whose spec is still cached and fresh; the rest are
            // grouped by spec type so each spec is fetched once per batch.
            if (device.loaded && cached != null
                    && EnergyCheck.nowMillis() - cached.cachedAt < 86_400_000L) continue;
            bySpec.computeIfAbsent(device.specType, ignored -> new ArrayList<>())
                    .add(device);
        }
        int expectedSession = sessionId();
        Iterator<List<MeshDeviceModel.DeviceInfo>> iterator = bySpec.values().iterator();
        // Runs two chains over one shared iterator: each finished batch schedules the next, so at
        // most two batches are in flight, matching the two pollExecutor workers.
        class Poller {
            volatile boolean stopped;
            /**
             * Polling continues only while not stopped, the generation is unchanged and the
             * caller's run condition holds.
             */
            boolean isRunning() {
                return !stopped && isCurrentSession(expectedSession)
                        && BoolUtils.evaluate(expectedRun);
            }
            /**
             * Called from the constructing thread and then only from main-thread callbacks, which
             * keeps the shared iterator confined to those calls.
             */
            void scheduleNext() {
                if (!isRunning() || !iterator.hasNext()) return;
                List<MeshDeviceModel.DeviceInfo> batch = iterator.next();
                runOn(pollExecutor, () -> {
                    // A stop seen on the worker returns null without fetching; isRunning in the
                    // callback then prevents flag changes.
                    if (stopped || !isCurrentSession(expectedSession)) return null;
                    JSONObject spec = getSpec(batch.get(0).specType);
                    List<boolean[]> results = new ArrayList<>();
                    for (MeshDeviceModel.DeviceInfo device : batch) {
                        results.add(new boolean[]{
                                !MeshDeviceModel.buildActionItems("capability", device, spec)
                                        .isEmpty(),
                                !EnergyCheck.buildProperties("capability", device, spec)
                                        .isEmpty()
                        });
                    }
                    return results;
                }, (results, error) -> {
                    // Results for a stopped or outdated run are ignored, and the chain ends here.
                    if (!isRunning()) return;
                    boolean changed = false;
                    for (int i = 0; i < batch.size(); i++) {
                        MeshDeviceModel.DeviceInfo device = batch.get(i);
                        // A failed or busy batch marks each of its devices as not loaded with no
                        // capabilities, and the chain still moves on to the next spec type.
                        boolean nextLoaded = error == null && results != null;
                        boolean nextFetched = nextLoaded && results.get(i)[0];
                        boolean nextSyncing = nextLoaded && results.get(i)[1];
                        changed |= device.loaded != nextLoaded || device.fetched != nextFetched
                                || device.syncing != nextSyncing;
                        device.loaded = nextLoaded;
                        device.fetched = nextFetched;
                        device.syncing = nextSyncing;
                    }
                    if (changed) notifyChange.run();
                    scheduleNext();
                });
            }
        }
        Poller poller = new Poller();
        poller.scheduleNext();
        // The second call starts the second chain; with a single spec-type group it returns
        // immediately because the iterator is empty.
        poller.scheduleNext();
        // Setting the flag does not cancel a running batch; its result is dropped by isRunning.
        return () -> poller.stopped = true;
    }

    /**
     * True while a control command sent to the same account and device within the last 60 seconds
     * is still marked, so conditions do not read state the command may be changing.
     */
    synchronized boolean shouldSkipStatus(AutomationStore.PropertyRef status) {
        try {
            JSONObject record = EnergyCheck.parseConfig(status);
            return EnergyCheck.nowMillis()
                    < recentCommands.getOrDefault(
                            record.getString("account") + '/' + record.getString("did"),
                            0L);
        } catch (Exception error) {
            // A status whose config cannot be parsed is always skipped rather than read.
            return true;
        }
    }

    /**
     * Sends one control command after checking run state, account, device presence, online state
     * and spec match; the command must start within 30 seconds of this call.
     */
    void controlAsync(String mijia, BooleanSupplier expectedRun,
                      Callback<String> callback) {
        int expectedSession = sessionId();
        long startedAt = SystemClock.elapsedRealtime();
        long deadline = startedAt + 30_000L;
        runOn(controlExecutor, () -> {
            // Covers time spent waiting in the control queue behind earlier commands.
            if (SystemClock.elapsedRealtime() > deadline) {
                throw new Exception("操作等待时间过长，已取消，请重试");
            }
            // The run condition is evaluated on the main thread, where callers update it.
            if (!waitOnMain(expectedRun)) throw new Exception("操作已取消或运行条件已改变");
            JSONObject target = MeshDeviceModel.parseAction(mijia);
            JSONObject current = ensureFreshSession(expectedSession);
            // The action URI carries the hashed account id; a command saved under another account
            // is refused before the device list is fetched.
            if (!MeshDeviceModel.sha256Base64(current.getString("userId"))
                    .equals(target.getString("account")))
                throw new Exception("米家账号与此功能不一致，请重新选择设备");
            JSONArray siids = new JSONArray();
            siids.put(target.getString("did"));
            MeshDeviceModel.DeviceInfo device = null;
            for (MeshDeviceModel.DeviceInfo candidate : MijiaApi.listAllDevices(current, siids)) {
                if (candidate.did.equals(target.getString("did"))) {
                    device = candidate;
                    break;
                }
            }
            if (device == null) throw new Exception("设备已移除或取消共享，请重新选择");
            if (!device.online) throw new Exception("设备离线，本次未执行");
            // Fetches the spec directly rather than from the cache, so the match uses the device's
            // current definition.
            if (!MeshDeviceModel.matchesAction(
                    device, MijiaApi.fetchSpecDefinition(device.specType), target)) {
                throw new Exception("设备能力已变化，请重新选择米家操作");
            }
            // Checked again because the token refresh, device listing and spec fetch may have used
            // up the 30-second budget.
            if (SystemClock.elapsedRealtime() > deadline) {
                throw new Exception("操作等待时间过长，已取消，请重试");
            }
            // The command is marked recent on the main thread together with the final
            // run-condition check, so shouldSkipStatus sees it before the command is sent.
            if (!isCurrentSession(expectedSession)
                    || !waitOnMain(() -> markRecent(expectedRun, target))) {
                throw new Exception("操作已取消或运行条件已改变");
            }
            // The invocation's result is passed back as the callback value; a failure here leaves
            // the recent marker in place.
            return MijiaApi.invokeSpecOperation(current, target);
        }, callback);
    }

    /**
     * Marks the device only if the run is still active, so a cancelled run leaves no marker.
     */
    private boolean markRecent(BooleanSupplier expectedRun, JSONObject target) {
        if (!BoolUtils.evaluate(expectedRun)) return false;
        recordRecent(target);
        return true;
    }

    /**
     * Stores a 60,000 ms skip window under "account/did"; another command to the same device
     * restarts the window.
     */
    private synchronized void recordRecent(JSONObject target) {
        long now = EnergyCheck.nowMillis();
        // Expired entries are pruned on each new command, so the map holds only devices commanded
        // within the last minute.
        recentCommands.entrySet().removeIf(item -> item.getValue() <= now);
        recentCommands.put(target.optString("account") + '/' + target.optString("did"),
                now + 60_000L);
    }
}
