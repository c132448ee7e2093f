/*
 * Runs firmware upgrades of a connected robot through an EvaBridge. startUpgrade checks the
 * entries and builds a plan. For each step the code reads the installed version and skips entries
 * already at or past the target. Otherwise it checks the file and starts a local session on a
 * daemon thread, saves the pending target, and only then sends the install command. Versions are
 * read again after device callbacks, reconnects and the last step, and a generation counter makes
 * stale callbacks do nothing. Unconfirmed targets are saved per car model id, so restorePending
 * can check them after a restart.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongConsumer;

import org.json.JSONObject;

final class EvaUpgrader {
    /**
     * Each key in this preferences file is a car model id, and each value is a JSON object holding
     * sn, targets (kind mapped to target version) and startedAt.
     */
    private static final String PENDING_PREFS = "eva_upgrade_pending";

    /**
     * 240000 ms is four minutes. It is the per-step wait before onTimeout ends a run, and the
     * grace period restorePending allows before it calls an unmatched record unfinished.
     */
    private static final long COMMAND_TIMEOUT_MS = 240000L;

    private final Handler handler;
    private final EvaBridge bridge;
    private final SessionFactory sessionFactory;
    private final Set<Runnable> listeners = new LinkedHashSet<>();
    /**
     * Holds the checked entries sorted by kind, so a "fota" step always comes before a "sota"
     * step; stepIndex points into this list.
     */
    private final List<EvaFirmwareUtils.FirmwareEntry> plan = new ArrayList<>();
    /**
     * Maps each kind whose install was prepared but not yet confirmed to its target version, and
     * is the source of the persisted record; insertion order sets the order of the final checks.
     */
    private final Map<String, String> pendingTargets = new LinkedHashMap<>();
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the timeout that was posted.
     */
    private final Runnable timeoutTask;

    private final Context context;
    private UpgradeSession session;
    private ExecutorService executor;
    private String statusText = "连接 EVA 后检查在线固件，无需安装极+";
    private String robotSn = "";
    private String pendingKey = "";
    private long startedAt;
    private int stepIndex;
    private boolean active;
    private boolean hasPending;
    /**
     * True once the install command for the current step has been issued; readNextVersion resets
     * it.
     */
    private boolean sent;
    /**
     * True while a version confirmation is in flight; it blocks a second query and holds back
     * progress and accept messages.
     */
    private boolean querying;
    /**
     * Bumped at each step and at finish; a callback holding an older value is ignored by
     * isCurrentRun or queryNextTarget.
     */
    private long generation;

    EvaUpgrader(Context context, Handler handler, EvaBridge bridge) {
        // The default factory serves the firmware file through a FirmwareServer.
        this(context, handler, bridge, EvaUpgrader::openSession);
    }

    EvaUpgrader(Context context, Handler handler, EvaBridge bridge, SessionFactory sessionFactory) {
        timeoutTask = this::onTimeout;
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
        this.sessionFactory = sessionFactory;
    }

    /**
     * The listener runs at once so it can show the current statusText; adding it again leaves the
     * set unchanged but still runs it.
     */
    void addListener(Runnable listener) {
        listeners.add(listener);
        listener.run();
    }

    void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * Looks for a record left by an earlier run for the current car model, and checks it only when
     * the bridge is connected, no run is active, the stored sn equals the bridge identity and the
     * targets hold fota and/or sota. Malformed JSON is swallowed.
     */
    void restorePending() {
        if (context == null
                || !bridge.isConnected()
                || active) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(
                PENDING_PREFS,
                Context.MODE_PRIVATE
        );
        String allKey = CarModels.getCurrent().id;
        String pendingKey = allKey;
        String value = preferences.getString(pendingKey, "");
        if (value.isEmpty()) {
            return;
        }
        try {
            JSONObject pending;
            pending = new JSONObject(value);
            String identity;
            identity = bridge.identity();
            if (!identity.equals(pending.optString("sn"))) {
                return;
            }
            JSONObject targets;
            targets = pending.getJSONObject("targets");
            List<String> names;
            names = new ArrayList<>();
            // Checks in the fixed order fota then sota, which matches the plan's sort order.
            for (String name: new String[]{"fota", "sota"}) {
                if (targets.has(name)) {
                    names.add(name);
                }
            }
            if (names.isEmpty()) {
                return;
            }
            // Set before querying so that isBusy reports true during the check.
            hasPending = true;
            queryNextTarget(
                    preferences,
                    allKey,
                    value,
                    identity,
                    pending,
                    targets,
                    names,
                    0,
                    true,
                    generation
            );
        } catch (Exception ignored) {

        }
    }

    /**
     * Reads the installed versions one target at a time through chained callbacks. matched stays
     * true only while each version read equals its stored target. The chain stops quietly if a run
     * started, the generation moved, or the robot identity, model or stored record changed in the
     * meantime.
     */
    private void queryNextTarget(
            SharedPreferences preferences,
            String allKey,
            String value,
            String identity,
            JSONObject pending,
            JSONObject targets,
            List<String> names,
            int index,
            boolean matched,
            long runId
    ) {
        if (active
                || runId != generation
                || !identity.equals(bridge.identity())
                || !allKey.equals(CarModels.getCurrent().id)
                || !value.equals(preferences.getString(allKey, ""))) {
            return;
        }
        // Suppose startedAt was 60000 ms ago and a version differs: 60000 < 240000, so the record
        // is kept and the user is asked to check later. At 300000 ms the record is removed and
        // reported as incomplete. A missing startedAt gives an elapsed time near zero.
        if (index == names.size()) {
            long finished = System.currentTimeMillis() - pending.optLong(
                    "startedAt",
                    System.currentTimeMillis()
            );
            if (!matched && finished < COMMAND_TIMEOUT_MS) {
                notifyStatus("EVA 仍可能在安装，请保持供电，四分钟后再核对升级结果");
                return;
            }
            notifyStatus(matched
                    ? "上次升级已完成，全部版本已确认"
                    : "上次升级未全部完成；当前版本已读取，如需重试请重新确认升级");
            // The record is removed whether or not the versions matched; only the message differs.
            preferences.edit().remove(allKey).apply();
            hasPending = false;
            bridge.setHasPending(false);
            return;
        }
        String target = names.get(index);
        bridge.sendCommand(
                target,
                target.equals("fota")
                        ? "getFotaVersion"
                        : "getSotaVersion",
                EvaProtocol.jsonOf("sn", identity),
                (data, error) -> checkNextTarget(
                        target,
                        preferences,
                        allKey,
                        value,
                        identity,
                        pending,
                        targets,
                        names,
                        index,
                        matched,
                        runId,
                        data,
                        error
                )
        );
    }

    /**
     * An error, missing data or a version that cannot be parsed stops the chain and leaves the
     * record and hasPending as they were, so a later onConnectionChanged can try again.
     */
    private void checkNextTarget(
            String target,
            SharedPreferences preferences,
            String allKey,
            String value,
            String identity,
            JSONObject pending,
            JSONObject targets,
            List<String> names,
            int index,
            boolean matched,
            long runId,
            JSONObject data,
            String error
    ) {
        if (!error.isEmpty() || data == null) {
            return;
        }
        // Builds the key from the kind, for example "fotaVersion"; parseVersion throws when the
        // value cannot be parsed.
        String current = data.optString(target + "Version");
        try {
            EvaFirmwareUtils.parseVersion(current);
        } catch (Exception ignored) {
            return;
        }
        // matched is kept by exact string equality between the stored target and the version just
        // read.
        queryNextTarget(
                preferences,
                allKey,
                value,
                identity,
                pending,
                targets,
                names,
                index + 1,
                matched && targets.optString(target).equals(current),
                runId
        );
    }

    /**
     * Refuses when a run is active, the bridge is disconnected, or a saved record exists for this
     * model and robot. That last check keeps an install from being sent twice before the earlier
     * result is known.
     */
    void startUpgrade(List<EvaFirmwareUtils.FirmwareEntry> entries) {
        if (active) {
            notifyStatus("EVA 正在升级，请等待完成");
            return;
        }
        if (!bridge.isConnected()) {
            notifyStatus("请先连接 EVA 再升级");
            return;
        }
        if (hasPersistedUpgrade()) {
            hasPending = true;
            notifyStatus("上次升级结果尚未确认，请先核对升级结果；不会重复发送安装");
            return;
        }
        try {
            plan.clear();
            Set<String> kinds = new HashSet<>();
            // Each version must parse, each kind must be fota or sota, and a kind may appear at
            // most once; any breach aborts the whole start with one status message.
            for (EvaFirmwareUtils.FirmwareEntry entry : entries) {
                EvaFirmwareUtils.parseVersion(entry.version);
                if (!Arrays.asList("fota", "sota").contains(entry.kind)
                        || !kinds.add(entry.kind)) {
                    throw new IllegalArgumentException();
                }
                plan.add(entry);
            }
            // Sorting by the kind string puts "fota" before "sota".
            plan.sort(Comparator.comparing(EvaUpgrader::targetName));
        } catch (Exception exception) {
            notifyStatus("未能识别当前版本，未启动升级");
            return;
        }
        // An empty entries list ends here and reports that the robot is up to date.
        if (plan.isEmpty()) {
            notifyStatus("EVA 已是当前可用版本");
            return;
        }
        robotSn = bridge.identity();
        if (robotSn.isEmpty()) {
            notifyStatus("尚未确认机器人身份，未启动升级");
            return;
        }
        // The model id is fixed for the run; isCurrentRun compares it with the current model, so
        // switching models makes later callbacks do nothing.
        pendingKey = CarModels.getCurrent().id;
        pendingTargets.clear();
        hasPending = false;
        active = true;
        stepIndex = 0;
        generation++;
        // The bridge is marked pending before any command is sent.
        bridge.setHasPending(true);
        readNextVersion();
    }

    String getStatusText() {
        return statusText;
    }

    boolean isActive() {
        return active;
    }

    /**
     * Also true when only an unconfirmed record remains and no run is active.
     */
    boolean isBusy() {
        return active || hasPending;
    }

    /**
     * Only stops waiting. pendingTargets is kept, so a record for an install already sent survives
     * and hasPending stays true.
     */
    void cancelUpgrade() {
        if (!active) {
            return;
        }
        finishWithStatus(
                "已停止等待升级结果；已发出的安装不能撤回，请保持机器人供电",
                false,
                !sent
        );
    }

    /**
     * During a run, a change of identity aborts it. Otherwise versions are read again only once an
     * install was sent or every step is done; during the earlier version read, the pending
     * callback or the timeout moves things on. When no run is active, hasPending is refreshed from
     * storage and a restore is tried.
     */
    void onConnectionChanged() {
        if (active) {
            if (!robotSn.equals(bridge.identity())) {
                finishWithStatus(
                        "机器人身份已变化，升级已停止等待",
                        false,
                        false
                );
                return;
            }
            if (sent || stepIndex >= plan.size()) {
                confirmVersion();
            }
            return;
        }
        hasPending = hasPersistedUpgrade();
        restorePending();
    }

    void onDisconnect() {
        if (active) {
            // Only reports; the timeout keeps running, so a long disconnect still ends the run.
            notifyStatus("EVA 暂时断开，等待重连后核对升级结果；不会重复发送升级指令");
        }
    }

    /**
     * Handles pushed "callback" messages, but only during an active run after the install was
     * sent, and only for the kind of the current step.
     */
    void onCommandCallback(String target, String type, JSONObject payload) {
        if (!active || !sent || stepIndex >= plan.size()) {
            return;
        }
        if (!"callback".equals(type)
                || !plan.get(stepIndex).kind.equals(target)) {
            return;
        }
        String status = payload.optString("status");
        int result = payload.optInt("result", -1);
        // COMPLETE with result 0 or 1 moves to the next step but keeps the kind in pendingTargets;
        // awaitRestart confirms it once the robot reports the new version.
        if ("COMPLETE".equals(status) && (result == 0 || result == 1)) {
            stepIndex++;
            readNextVersion();
        } else if ("SUCCESS_NO_UPDATE".equals(status)) {
            // SUCCESS_NO_UPDATE reads the installed version before deciding whether the step is
            // done.
            confirmVersion();
        } else if (Arrays.asList(
                "DOWNLOAD_FAIL",
                "VERIFY_FAIL",
                "CONNECTION_ERROR",
                "FAIL",
                "FAILED"
        ).contains(status)) {
            // A listed failure drops the target and saves the change, which removes the record
            // when nothing else is pending. Statuses not listed here are ignored.
            pendingTargets.remove(target);
            persistPending();
            finishWithStatus(
                    "EVA 升级未完成：" + status + "。未自动重刷",
                    false,
                    true
            );
        }
    }

    /**
     * Starts each step fresh: it closes the previous session and executor, clears the flags, takes
     * a new generation and restarts the four-minute timeout. Once past the last step it hands over
     * to awaitRestart.
     */
    private void readNextVersion() {
        stopSession();
        querying = false;
        sent = false;
        long runId = ++generation;
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, COMMAND_TIMEOUT_MS);
        if (stepIndex >= plan.size()) {
            awaitRestart();
            return;
        }
        EvaFirmwareUtils.FirmwareEntry entry = plan.get(stepIndex);
        notifyStatus("正在读取 EVA 当前版本");
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, COMMAND_TIMEOUT_MS);
        bridge.sendCommand(
                entry.kind,
                entry.kind.equals("fota")
                        ? "getFotaVersion"
                        : "getSotaVersion",
                EvaProtocol.jsonOf("sn", robotSn),
                (data, error) -> onVersionRead(runId, entry, data, error)
        );
    }

    private void onVersionRead(
            long runId,
            EvaFirmwareUtils.FirmwareEntry entry,
            JSONObject data,
            String error
    ) {
        if (!isCurrentRun(runId)) {
            return;
        }
        try {
            if (!error.isEmpty()) {
                throw new IOException(error);
            }
            String key = entry.kind + "Version";
            String currentVersion = data.optString(key);
            // A non-empty label ties the entry to the robot serial and installed version (note) it
            // was checked against; any difference aborts the run.
            if (!entry.label.isEmpty()
                    && (!entry.label.equals(robotSn)
                    || !entry.note.equals(currentVersion))) {
                throw new IOException("机器人或版本已改变，请重新检查在线固件");
            }
            // When compareVersions of target against installed returns zero or less, the step is
            // skipped and nothing is sent.
            if (EvaFirmwareUtils.compareVersions(entry.version, currentVersion) <= 0) {
                stepIndex++;
                readNextVersion();
                return;
            }
            // Imported entries are built on a base version (source), so the robot must still
            // report that exact base.
            if (entry.imported && !entry.source.equals(currentVersion)) {
                throw new IOException("DIY 底包已与机器人版本不一致，请重新制作");
            }
            startVerify(entry, runId);
        } catch (Exception exception) {
            // Ends before any install was sent, and shows the exception message.
            finishWithStatus("未启动升级：" + exception.getMessage(), false, true);
        }
    }

    /**
     * A new single-thread executor is used for each step. shutdown lets the one task run but
     * accepts no more, and stopSession's shutdownNow interrupts it.
     */
    private void startVerify(EvaFirmwareUtils.FirmwareEntry entry, long runId) {
        notifyStatus("正在校验 " + entry.describe());
        executor = Executors.newSingleThreadExecutor(EvaUpgrader::newPrepareThread);
        executor.execute(() -> prepareFirmware(entry, runId));
        executor.shutdown();
    }

    /**
     * Runs on the prepare thread. Size, sha256, header and session start all happen under
     * EvaFirmwareUtils.lock, so they cannot interleave with other code holding that lock. The
     * outcome is posted to the handler, where runId is checked again.
     */
    private void prepareFirmware(EvaFirmwareUtils.FirmwareEntry entry, long runId) {
        UpgradeSession prepared = null;
        try {
            JSONObject emojiInfo;
            String hash;
            synchronized (EvaFirmwareUtils.lock) {
                if (entry.file.length() != entry.size
                        || !entry.sha256.equals(EvaFirmwareUtils.sha256File(entry.file))) {
                    throw new IOException("固件文件发生变化，已停止");
                }
                String[] header = EvaFirmwareUtils.readFirmwareHeader(entry.file);
                if (!entry.kind.equals(header[0]) || !entry.version.equals(header[1])) {
                    throw new IOException("固件类型或版本不一致");
                }
                emojiInfo = entry.kind.equals("sota")
                        ? EvaFirmwareUtils.readEmojiPackageInfo(entry.file)
                        : null;
                prepared = sessionFactory.createSession(
                        entry,
                        bridge.getDeviceId(),
                        totalSent -> postProgress(runId, entry, totalSent)
                );
                // The string returned here is sent as "url" in the install command.
                hash = prepared.start();
            }
            UpgradeSession ready = prepared;
            JSONObject finalEmojiInfo = emojiInfo;
            handler.post(() -> onSessionStarted(
                    runId,
                    ready,
                    entry,
                    finalEmojiInfo,
                    hash
            ));
        } catch (Exception exception) {
            // A session that was created but then failed is closed here, so it does not stay open.
            if (prepared != null) {
                prepared.close();
            }
            String message = exception.getMessage();
            handler.post(() -> onPrepareFailed(runId, message));
        }
    }

    private static Thread newPrepareThread(Runnable action) {
        Thread thread = new Thread(action, "eva-upgrade-prepare");
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Worked example: 3,500,000 bytes sent of 7,000,000 gives 50%, and min caps any overshoot at
     * 100. Updates are dropped for a stale run, a different step, or while a confirmation query
     * owns the status.
     */
    private void postProgress(
            long runId,
            EvaFirmwareUtils.FirmwareEntry entry,
            long totalSent
    ) {
        handler.post(() -> {
            if (!isCurrentRun(runId)
                    || plan.get(stepIndex) != entry
                    || querying) {
                return;
            }
            long percent = Math.min(
                    100L,
                    totalSent * 100L / entry.size
            );
            notifyStatus("正在传输 "
                    + entry.describe()
                    + " · "
                    + percent
                    + "%（传输进度）");
        });
    }

    /**
     * The order matters. The kind is added to pendingTargets and written with a synchronous commit
     * before sent is set and the install command goes out. A crash after sending therefore leaves
     * a record for restorePending, and a failed write rolls back without sending. A stale run only
     * closes the session.
     */
    private void onSessionStarted(
            long runId,
            UpgradeSession prepared,
            EvaFirmwareUtils.FirmwareEntry entry,
            JSONObject emojiInfo,
            String hash
    ) {
        if (!isCurrentRun(runId)) {
            prepared.close();
            return;
        }
        session = prepared;
        bridge.recordUpgrade(entry, emojiInfo);
        pendingTargets.put(entry.kind, entry.version);
        startedAt = System.currentTimeMillis();
        if (!persistPending()) {
            pendingTargets.remove(entry.kind);
            finishWithStatus("无法保存升级状态，未发送安装", false, true);
            return;
        }
        sent = true;
        notifyStatus("正在请求 EVA 安装 " + entry.describe());
        bridge.sendCommand(
                entry.kind,
                entry.kind.equals("fota")
                        ? "startFOTA"
                        : "startSOTA",
                EvaProtocol.jsonOf(
                        entry.kind + "Version",
                        entry.version,
                        "url",
                        hash,
                        "checksum",
                        entry.sha256,
                        "size",
                        entry.size
                ),
                (data, error) -> onStartResult(runId, data, error)
        );
    }

    /**
     * An error ends the run but keeps pendingTargets, already saved, so hasPending stays true.
     * Success only updates the message, unless a confirmation query owns it.
     */
    private void onStartResult(long runId, JSONObject data, String error) {
        if (!isCurrentRun(runId)) {
            return;
        }
        if (!error.isEmpty()) {
            finishWithStatus(
                    "启动升级未获确认：" + error,
                    false,
                    false
            );
        } else if (!querying) {
            notifyStatus("EVA 已接受升级，等待安装与版本确认");
        }
    }

    private void onPrepareFailed(long runId, String message) {
        if (isCurrentRun(runId)) {
            finishWithStatus(
                    message == null ? "固件准备失败" : message,
                    false,
                    !sent
            );
        }
    }

    /**
     * A callback counts only if the run is active, its generation is current and both the robot
     * identity and the car model are unchanged since the start.
     */
    private boolean isCurrentRun(long runId) {
        return active
                && runId == generation
                && robotSn.equals(bridge.identity())
                && pendingKey.equals(CarModels.getCurrent().id);
    }

    /**
     * Reads the version for the current step under the current generation without bumping it;
     * querying keeps parallel queries out.
     */
    private void confirmVersion() {
        if (!active || querying || !bridge.isConnected()) {
            return;
        }
        if (stepIndex >= plan.size()) {
            awaitRestart();
            return;
        }
        querying = true;
        EvaFirmwareUtils.FirmwareEntry entry = plan.get(stepIndex);
        long runId = generation;
        notifyStatus("正在确认 " + entry.describe() + " 的实际版本");
        bridge.sendCommand(
                entry.kind,
                entry.kind.equals("fota")
                        ? "getFotaVersion"
                        : "getSotaVersion",
                EvaProtocol.jsonOf("sn", bridge.identity()),
                (data, error) -> onVersionConfirmed(runId, entry, data, error)
        );
    }

    private void onVersionConfirmed(
            long runId,
            EvaFirmwareUtils.FirmwareEntry entry,
            JSONObject data,
            String error
    ) {
        if (!isCurrentRun(runId)) {
            return;
        }
        querying = false;
        // On a match the kind is removed and saved and the next step begins. On a mismatch
        // querying is cleared so a later reconnect can ask again.
        if (error.isEmpty()
                && data != null
                && entry.version.equals(data.optString(entry.kind + "Version"))) {
            pendingTargets.remove(entry.kind);
            persistPending();
            stepIndex++;
            readNextVersion();
        } else {
            notifyStatus("等待 EVA 重连并上报目标版本，尚未判定升级成功");
        }
    }

    /**
     * Called once every step is done. It checks a snapshot of pendingTargets, because
     * onRestartConfirmed removes entries while the checks are running.
     */
    private void awaitRestart() {
        if (!active || querying || !bridge.isConnected()) {
            return;
        }
        querying = true;
        notifyStatus("固件已发送，等待 EVA 重启后确认程序与表情版本");
        confirmTargets(new ArrayList<>(pendingTargets.entrySet()), 0, generation);
    }

    /**
     * Checks each target through chained callbacks. For example, {fota: 2.0, sota: 3.1} takes two
     * queries and then finishes as success. An empty snapshot, as when every step was skipped,
     * finishes at once.
     */
    private void confirmTargets(
            List<Map.Entry<String, String>> targets,
            int index,
            long runId
    ) {
        if (!isCurrentRun(runId)) {
            return;
        }
        if (index == targets.size()) {
            querying = false;
            finishWithStatus(
                    "EVA 升级完成，已重新读取并确认全部版本",
                    true,
                    true
            );
            return;
        }
        Map.Entry<String, String> target = targets.get(index);
        String kind = target.getKey();
        bridge.sendCommand(
                kind,
                kind.equals("fota")
                        ? "getFotaVersion"
                        : "getSotaVersion",
                EvaProtocol.jsonOf("sn", robotSn),
                (data, error) -> onRestartConfirmed(
                        runId,
                        target,
                        kind,
                        targets,
                        index,
                        data,
                        error
                )
        );
    }

    private void onRestartConfirmed(
            long runId,
            Map.Entry<String, String> target,
            String kind,
            List<Map.Entry<String, String>> targets,
            int index,
            JSONObject data,
            String error
    ) {
        if (!isCurrentRun(runId)) {
            return;
        }
        if (error.isEmpty()
                && data != null
                && target.getValue().equals(data.optString(kind + "Version"))) {
            pendingTargets.remove(kind);
            persistPending();
            confirmTargets(targets, index + 1, runId);
        } else {
            // Clears querying and waits; the next reconnect goes through confirmVersion to
            // awaitRestart, which starts over from a new snapshot of the targets that remain.
            querying = false;
            notifyStatus("等待 EVA 重启并上报目标版本，尚未判定升级成功");
        }
    }

    private void finishWithStatus(
            String message,
            boolean succeeded,
            boolean allowVersionRecheck
    ) {
        // Deactivating and bumping the generation first makes every in-flight callback do nothing.
        active = false;
        generation++;
        handler.removeCallbacks(timeoutTask);
        stopSession();
        // The record is kept whenever a target is still unconfirmed; otherwise it is deleted.
        hasPending = !pendingTargets.isEmpty();
        if (!hasPending) {
            clearPending();
        }
        bridge.setHasPending(hasPending);
        notifyStatus(message);
    }

    private void clearPending() {
        // Does nothing without a context, or before any run has set pendingKey.
        if (context == null || pendingKey.isEmpty()) {
            return;
        }
        context.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(pendingKey)
                .apply();
    }

    /**
     * Uses commit, which is synchronous and reports failure; onSessionStarted relies on that
     * result. An empty map clears the record and counts as success.
     */
    private boolean persistPending() {
        if (pendingTargets.isEmpty()) {
            clearPending();
            return true;
        }
        // 无 Context 时只保留内存状态
        if (context == null) {
            return true;
        }
        return context.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(pendingKey, EvaProtocol.jsonOf(
                        "sn",
                        robotSn,
                        "targets",
                        new JSONObject(pendingTargets),
                        "startedAt",
                        startedAt
                ).toString())
                .commit();
    }

    /**
     * Without a context this falls back to the in-memory flag. A stored record counts only if its
     * sn equals the current identity.
     */
    private boolean hasPersistedUpgrade() {
        if (context == null) {
            return hasPending;
        }
        try {
            SharedPreferences preferences = context.getSharedPreferences(
                    PENDING_PREFS,
                    Context.MODE_PRIVATE
            );
            String value = preferences.getString(CarModels.getCurrent().id, "");
            return !value.isEmpty()
                    && bridge.identity().equals(new JSONObject(value).optString("sn"));
        } catch (Exception ignored) {
            // 记录无法读取时按未确认的升级处理，避免重复发送安装
            return true;
        }
    }

    private void onTimeout() {
        // Ends the wait but keeps unconfirmed targets, so the record and hasPending remain.
        finishWithStatus(
                "升级结果尚未确认，请保持机器人供电，重新连接后核对版本",
                false,
                false
        );
    }

    /**
     * Closes the local session and interrupts any prepare task; each step start and each finish
     * call it.
     */
    private void stopSession() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void notifyStatus(String text) {
        statusText = text;
        // Iterates over a copy, so a listener may add or remove listeners while being notified.
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }

    private static String targetName(EvaFirmwareUtils.FirmwareEntry entry) {
        return entry.kind;
    }

    /**
     * Commands answer through a callback; the code here treats an empty error string as success
     * and reads data only then.
     */
    interface EvaBridge {
        boolean isConnected();

        String identity();

        String lookupVersion(String target);

        void sendCommand(
                String target,
                String command,
                JSONObject data,
                EvaWebSocketClient.ResponseCallback callback
        );

        void recordUpgrade(EvaFirmwareUtils.FirmwareEntry entry, JSONObject emojiInfo);

        void setHasPending(boolean value);

        String getDeviceId();
    }

    interface UpgradeSession {
        /**
         * The returned string is sent to the robot as "url"; close releases the session.
         */
        String start() throws Exception;

        void close();
    }

    interface SessionFactory {
        UpgradeSession createSession(
                EvaFirmwareUtils.FirmwareEntry entry,
                String deviceId,
                LongConsumer progress
        );
    }

    /**
     * The default factory wraps a FirmwareServer for the entry's file in a session handle.
     */
    private static UpgradeSession openSession(
            EvaFirmwareUtils.FirmwareEntry entry,
            String deviceId,
            LongConsumer progress
    ) {
        return new UpgradeSessionHandle(
                new FirmwareServer(entry.file, deviceId, progress)
        );
    }
}
