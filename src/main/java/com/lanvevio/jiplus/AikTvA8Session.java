/*
 * Drives the A8 control on the AIKTV page through the accessibility service, one operation at a
 * time. The public entry points post onto a main-looper handler. deferredRequest either starts an
 * operation at once or waits for a store check, and startOperation validates the preconditions,
 * creates a StateStepper, launches the app if needed and posts pollTask. poll then re-reads the
 * panel every 180 ms and advances the stepper until it finishes or aborts. finishOperation reports
 * the result, caches the confirmed level against the activity change count, and starts any queued
 * request.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class AikTvA8Session {
    /** Where the session's progress lines go (the feature controller's log). */
    interface Logger {
        void log(String message);
    }

    /**
     * Returned by readLevel as the hint when no A8 panel is visible.
     */
    static final String openPageHint = "请打开 AIKTV 无麦K歌页面";
    /**
     * Returned by readLevel when the panel is visible but no level 1–39 could be read or recalled
     * from the cache.
     */
    static final String unreadableValueHint = "A8 数值暂不可读";
    private final Context context;
    private final Logger logger;
    private final RecoveryController store;
    /**
     * Replaced by each started operation's condition; poll rechecks it on every tick, and a queued
     * relative level reuses it.
     */
    private BooleanSupplier defaultCondition = () -> alwaysTrue();
    private final BooleanSupplier guard;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable pollTask;
    /**
     * The single running operation, or null when idle; every later request is rejected, merged,
     * queued or allowed to replace it.
     */
    private StateStepper activeOperation;
    /**
     * Accumulated level for the next relative operation; 0 means nothing is queued.
     */
    private int pendingLevel;
    /**
     * pendingAction, pendingValue, pendingParam, pendingCondition and queuedKey hold one queued
     * non-relative request, and a later request overwrites them.
     */
    private String pendingAction;
    private int pendingValue;
    private String pendingParam;
    private BooleanSupplier pendingCondition;
    /**
     * True when the active operation is relative, so a success is only logged and further relative
     * requests accumulate instead of being rejected.
     */
    private boolean fromSetting;
    private String pendingKey = "";
    private String queuedKey = "";
    private boolean released;
    private Toast toast;
    private String lastMessage = "";
    private String lastMessageKey = "";
    private long lastToastTime;
    /**
     * Incremented by every deferredRequest, so a check result carrying an older sequence number is
     * dropped.
     */
    private long requestCounter;
    private long operationDeadline;
    /**
     * Car model id at start; poll aborts the operation if the current model differs.
     */
    private String operationOwner;
    private KtvCheckController watcher;
    /**
     * Page-leave tracking only starts once the panel has been seen, so the time the app needs to
     * open does not count as leaving.
     */
    private boolean leftPageSeen;
    private int leftPageCount;
    /**
     * While in state 3, stepping is held until this uptime.
     */
    private long nextPollTime;
    /**
     * Activity change count at the last successful non-close operation, or -1. Relative operations
     * require it to equal the current count.
     */
    private long saved = -1L;
    /**
     * savedTime and savedValue cache the last level in 1–39 with the activity change count at that
     * moment. The value is trusted only while that count is unchanged.
     */
    private long savedTime = -1L;
    private int savedValue = -1;
    private Consumer<String> statusListener;
    private BiConsumer<String, String> resultListener;

    /**
     * One tick. It rechecks all run conditions and the deadline, samples the panel, steps the
     * operation, then either finishes it or schedules itself again in 180 ms.
     */
    private void poll() {
        if (activeOperation == null || released) return;
        PowerManager pm = (PowerManager) context.getSystemService("power");
        // If any of these fails (conditions, model, service connection, screen on), control falls
        // to the abort at the end of the method.
        if (BoolUtils.evaluate(defaultCondition) && BoolUtils.evaluate(guard)
                && operationOwner.equals(CarModels.getCurrent().id)
                && KeepAliveAccessibilityService.isConnected()
                && (pm == null || pm.isInteractive())) {
            if (SystemClock.uptimeMillis() > operationDeadline) {
                // For a close operation, the message depends on how far it got: state 6, state 4
                // or later, or the generic timeout text otherwise.
                String message = "AIKTV_A8_CLOSE".equals(activeOperation.key) && activeOperation.state == 6
                        ? "A8 已请求关闭，无麦K歌开关已关闭，但页面收起未确认"
                        : "AIKTV_A8_CLOSE".equals(activeOperation.key) && activeOperation.state >= 4
                        ? "A8 已请求关闭，但未能确认无麦K歌开关关闭，请查看原应用"
                        : "未能确认 AIKTV A8 控件，请打开无麦K歌页面后重试";
                activeOperation.abort(message);
                finishOperation();
                return;
            }
            // A fresh panel is made each tick and its nodes are recycled in finally, even when
            // stepping throws.
            A8PanelController panel = new A8PanelController();
            try {
                boolean hasInput = panel.hasInput();
                boolean pressed = panel.isPressed();
                boolean open = hasInput || pressed;
                // The watcher result means: 1 wait a tick, 2 go back to state 3 and reset page
                // tracking, 3 abort. Without a watcher the result is 0.
                int sampleState = watcher == null ? 0 : watcher.evaluate(open);
                if (sampleState == 1) {
                    handler.postDelayed(pollTask, 180L);
                    return;
                }
                if (sampleState == 2) {
                    activeOperation.state = 3;
                    leftPageSeen = false;
                    leftPageCount = 0;
                    logger.log("无麦K歌开启后系统收起页面，正在返回继续设置 A8");
                    handler.postDelayed(pollTask, 180L);
                    return;
                }
                // This branch does not return, so the rest of the tick still runs, and
                // activeOperation.finished decides whether it ends.
                if (sampleState == 3) {
                    activeOperation.abort("页面已切换，A8 操作已停止");
                }
                if (!open) {
                    // Aborts after four consecutive ticks without the panel, about 720 ms at the
                    // 180 ms interval.
                    if (leftPageSeen && ++leftPageCount >= 4) {
                        activeOperation.abort("已离开 AIKTV 页面，A8 操作已停止");
                    }
                } else {
                    leftPageSeen = true;
                    leftPageCount = 0;
                }
                int beforeState = activeOperation.state;
                if (beforeState != 3 || SystemClock.uptimeMillis() >= nextPollTime) {
                    activeOperation.step(panel);
                }
                int afterState = activeOperation.state;
                // Entering state 3 starts the watcher and holds further steps for 1800 ms.
                if (watcher != null && beforeState != 3 && afterState == 3) {
                    watcher.begin();
                    nextPollTime = SystemClock.uptimeMillis() + 1800L;
                }
            } catch (Exception ignored) {
                activeOperation.abort("AIKTV 页面控件不可操作，请手动确认");
            } finally {
                panel.recycleNodes();
            }
            if (activeOperation.finished) {
                finishOperation();
            } else {
                handler.postDelayed(pollTask, 180L);
            }
            return;
        }
        activeOperation.abort("状态已变化，A8 操作已停止");
        finishOperation();
    }

    /**
     * Clears activeOperation before reporting, so a queued request started below sees an idle
     * session.
     */
    private void finishOperation() {
        StateStepper finished = activeOperation;
        activeOperation = null;
        handler.removeCallbacks(pollTask);
        if (watcher != null) {
            watcher.close();
            watcher = null;
        }
        if (finished == null) return;
        // An empty message means success; the default text then depends on whether this was a
        // close.
        String displayMessage = finished.message.isEmpty()
                ? ("AIKTV_A8_CLOSE".equals(finished.key)
                ? "已请求关闭 A8，无麦K歌开关已关闭，页面已收起；若 EQ 仍异常需重启车机"
                : "已请求打开 A8，选择值 " + finished.target + "；音效以实车为准")
                : finished.message;
        // Only a successful non-close operation stamps saved and caches its target. For example,
        // an open to 12 at change count 7 gives saved=7, savedValue=12, savedTime=7. Any other
        // outcome sets saved to -1 and clears the cache.
        long confirmedTime = finished.message.isEmpty() && !"AIKTV_A8_CLOSE".equals(finished.key)
                ? KeepAliveAccessibilityService.getActivityChangeCount() : -1L;
        saved = confirmedTime;
        if (confirmedTime >= 0L) rememberLevel(finished.target);
        else {
            savedTime = -1L;
            savedValue = -1;
        }
        // A successful relative step is only logged, so repeated knob adjustments do not each
        // raise a toast.
        if (finished.message.isEmpty() && fromSetting) {
            cancelToast();
            logger.log(displayMessage);
        } else {
            showMessage(finished.key, displayMessage, finished.message.isEmpty(), finished.target, pendingKey);
        }
        // The queue is snapshotted and cleared before restarting, because startOperation may fill
        // it again.
        int nextLevel = pendingLevel;
        pendingLevel = 0;
        String nextAction = pendingAction;
        String nextParam = pendingParam;
        String nextKey = queuedKey;
        int nextValue = pendingValue;
        BooleanSupplier nextCondition = pendingCondition;
        pendingAction = null;
        pendingCondition = null;
        // After a failure the queued request and the accumulated level are dropped.
        if (!finished.message.isEmpty()) return;
        // An explicit queued action takes priority over an accumulated relative level.
        if (nextAction != null) {
            startOperation(nextAction, nextValue, nextParam, nextCondition, nextKey);
            return;
        }
        if (nextLevel != 0) {
            startOperation("AIKTV_A8_LEVEL", nextLevel, "", defaultCondition, pendingKey);
        }
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        lastMessage = "";
    }

    /**
     * Sets released so poll, startOperation and the request paths all return early, then drops the
     * operation, the queue, pending callbacks and the toast.
     */
    private void release() {
        released = true;
        if (watcher != null) {
            watcher.close();
            watcher = null;
        }
        activeOperation = null;
        pendingLevel = 0;
        pendingAction = null;
        pendingCondition = null;
        handler.removeCallbacks(pollTask);
        cancelToast();
    }

    /**
     * Ignores a result superseded by a newer request or arriving after the model or conditions
     * changed. A non-null message is shown as a failure; null starts the operation.
     */
    private void onRemoteResult(long seq, String packageId, BooleanSupplier condition, String key, String formKey, int value, String param, String message) {
        if (released || seq != requestCounter || !packageId.equals(CarModels.getCurrent().id) || !BoolUtils.evaluate(condition) || !BoolUtils.evaluate(guard)) return;
        if (message != null) showMessage(key, message, false, -1, formKey);
        else startOperation(key, value, param, condition, formKey);
    }

    private void deferredRequest(BooleanSupplier condition, String key, int value, String param, String formKey) {
        // The counter rises before the early returns, so even a rejected newer request invalidates
        // an older pending check.
        requestCounter++;
        if (released || !BoolUtils.evaluate(condition) || !BoolUtils.evaluate(guard)) return;
        if (KeepAliveAccessibilityService.isConnected()) {
            startOperation(key, value, param, condition, formKey);
            return;
        }
        long seq = requestCounter;
        String packageName = CarModels.getCurrent().id;
        store.postCheck(message -> onRemoteResult(seq, packageName, condition, key, formKey, value, param, message));
    }

    private static boolean alwaysTrue() { return true; }

    private void runPoll() { poll(); }

    /**
     * If the panel is open and no level can be read, it falls back to the cached value, but only
     * while the activity change count matches. For example, readSlot gives -1 with
     * savedTime==count and savedValue=20, so the callback receives "20".
     */
    private void readLevel(CarFeatureController.ReadCallback callback) {
        int level = -1;
        boolean open = false;
        A8PanelController panel = new A8PanelController();
        try {
            open = panel.hasInput() || panel.isPressed();
            if (open) level = panel.readSlot();
        } finally {
            panel.recycleNodes();
        }
        if (level >= 1 && level <= 39) rememberLevel(level);
        else if (open && savedTime == KeepAliveAccessibilityService.getActivityChangeCount()) level = savedValue;
        if (callback != null) {
            callback.onResult(level >= 1 ? Integer.toString(level) : "",
                    level >= 1 ? null : open ? unreadableValueHint : openPageHint);
        }
    }

    /**
     * Out-of-range levels are ignored, so the cache only ever holds 1–39.
     */
    private void rememberLevel(int level) {
        if (level >= 1 && level <= 39) {
            savedValue = level;
            savedTime = KeepAliveAccessibilityService.getActivityChangeCount();
        }
    }

    /**
     * Always logs. The toast key is formKey only when that form's speech card voice is not
     * "default".
     */
    private void showMessage(String storeKey, String message, boolean succeeded, int readback, String formKey) {
        logger.log(message);
        long now = SystemClock.uptimeMillis();
        String messageKey = "";
        if (formKey != null && !formKey.isEmpty()
                && !"default".equals(SpeechPrefs.readCard(new DeviceRepository(context), CarModels.getCurrent().id, formKey).voice)) {
            messageKey = formKey;
        }
        // Suppress repeating the same toast within a short window
        if (message.equals(lastMessage) && messageKey.equals(lastMessageKey)
                && now - lastToastTime < 2500L) return;
        // Only one toast is kept. A suppressed repeat above also skips the status callback.
        cancelToast();
        lastMessage = message;
        lastMessageKey = messageKey;
        lastToastTime = now;
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
        String status = KnobMessages.buildStatusMessage(storeKey, succeeded, readback, message);
        if (!status.isEmpty()) {
            // resultListener takes precedence; statusListener gets the status only when no result
            // listener is set.
            if (resultListener != null) resultListener.accept(formKey, status);
            else if (statusListener != null) ConsumerHelper.acceptValue(statusListener, status);
        }
    }

    /**
     * Checks run in order: conditions and model support, app version, service connection, then
     * screen. Each failure shows a message and starts nothing.
     */
    private void startOperation(String storeKey, int level, String param, BooleanSupplier condition, String formKey) {
        if (released) return;
        if (!BoolUtils.evaluate(condition) || !BoolUtils.evaluate(guard) || !AiktvA8Helper.isSupportedModel(CarModels.getCurrent().id)) {
            showMessage(storeKey, "当前车型或授权状态不支持 AIKTV 操作", false, -1, formKey);
            return;
        }
        if (!AiktvA8Helper.isAppVersionMatch(context)) {
            showMessage(storeKey, "本车 AIKTV 版本尚未核对，A8 操作未执行", false, -1, formKey);
            return;
        }
        if (!KeepAliveAccessibilityService.isConnected()) {
            showMessage(storeKey, AccessibilityStatus.getAccessibilityState(context).label
                    + "；服务连接后才能操作 AIKTV 的 A8 控件", false, -1, formKey);
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService("power");
        if (pm != null && !pm.isInteractive()) {
            showMessage(storeKey, "请先唤醒车机屏幕，再操作 AIKTV", false, -1, formKey);
            return;
        }
        int delta = StateStepper.clampWithSign(storeKey, level);
        boolean relativeOperation = StateStepper.isEmptyMatch(storeKey, param);
        // A relative request with zero delta is silently ignored.
        if (relativeOperation && delta == 0) return;
        // Relative adjustments during a running relative operation are accumulated
        if (activeOperation != null && relativeOperation && fromSetting
                && operationOwner.equals(CarModels.getCurrent().id)) {
            // pendingKey is updated so the merged level reports against the latest form.
            pendingLevel = StateStepper.computeDelta(activeOperation.target, pendingLevel, delta);
            pendingKey = formKey;
            return;
        }
        // A relative request during a non-relative operation is rejected rather than queued.
        if (activeOperation != null && relativeOperation) {
            showMessage(storeKey, "A8 正在操作，请完成后再调节", false, -1, formKey);
            return;
        }
        // A repeated close is ignored, and so is a repeated open for the same slot, where an empty
        // param means slot 1.
        if (activeOperation != null && "AIKTV_A8_CLOSE".equals(storeKey)
                && "AIKTV_A8_CLOSE".equals(activeOperation.key)) return;
        if (activeOperation != null && "AIKTV_A8_OPEN".equals(storeKey)
                && "AIKTV_A8_OPEN".equals(activeOperation.key)) {
            int opened = param == null || param.isEmpty() ? 1 : StateStepper.parseSlot(param);
            if (activeOperation.target == opened) return;
        }
        // Queue the request until the running operation has finished
        if (activeOperation != null && !"AIKTV_A8_CLOSE".equals(storeKey)) {
            // The last request wins and any accumulated relative level is discarded. A close falls
            // past this block and replaces the running operation.
            pendingAction = storeKey;
            pendingValue = level;
            pendingParam = param;
            pendingCondition = condition;
            queuedKey = formKey;
            pendingLevel = 0;
            return;
        }
        handler.removeCallbacks(pollTask);
        pendingLevel = 0;
        pendingAction = null;
        pendingCondition = null;
        defaultCondition = condition;
        pendingKey = formKey;
        if (watcher != null) {
            watcher.close();
            watcher = null;
        }
        nextPollTime = 0L;
        if ("AIKTV_A8_OPEN".equals(storeKey)) watcher = new KtvCheckController(context);
        fromSetting = relativeOperation;
        activeOperation = new StateStepper(storeKey, delta, param);
        operationOwner = CarModels.getCurrent().id;
        leftPageSeen = false;
        leftPageCount = 0;
        // The stepper can already be finished when it is constructed; it is then reported without
        // launching anything.
        if (activeOperation.finished) {
            finishOperation();
            return;
        }
        Intent launch = AiktvA8Helper.getLaunchIntent(context);
        if (launch == null) {
            activeOperation.abort("本车未找到可启动的系统 AIKTV");
            finishOperation();
            return;
        }
        // The panel is probed once, both to decide whether to launch the app and to read the
        // starting level.
        A8PanelController panel = new A8PanelController();
        int current = -1;
        boolean available = false;
        try {
            available = panel.hasInput();
            if (available) current = panel.readSlot();
        } finally {
            panel.recycleNodes();
        }
        if (available && current >= 1 && current <= 39) rememberLevel(current);
        // A relative operation needs the visible panel and an unchanged activity change count
        // since the last successful open.
        if (relativeOperation && !available) {
            activeOperation.abort("请打开 AIKTV 无麦K歌页面后再调节；离开页面时无法读取 A8 数值");
            finishOperation();
            return;
        }
        if (relativeOperation && saved != KeepAliveAccessibilityService.getActivityChangeCount()) {
            activeOperation.abort("请先执行“无麦K歌 · 启动并打开 A8”，设定起始值后再调节");
            finishOperation();
            return;
        }
        // Relative adjustment: resolve the target from the current slot
        if (relativeOperation) {
            cancelToast();
            if ((current < 1 || current > 39) && savedTime == KeepAliveAccessibilityService.getActivityChangeCount()) {
                current = savedValue;
            }
            if (current < 1 || current > 39) {
                activeOperation.abort("无法读取 AIKTV 的 A8 选择值");
                finishOperation();
                return;
            }
            // For example, current 10 with delta +3 targets clampToRange(13).
            activeOperation.target = StateStepper.clampToRange((long) current + delta);
        }
        // The app is launched only when the panel is not already visible.
        if (!available) {
            try {
                context.startActivity(launch.addFlags(0x10000000));
            } catch (Exception ignored) {
                activeOperation.abort("无法启动 AIKTV，请先在车机手动打开");
                finishOperation();
                return;
            }
        }
        // Open and close get 18 s before poll times out; other operations get 12 s.
        operationDeadline = SystemClock.uptimeMillis()
                + ("AIKTV_A8_OPEN".equals(storeKey) || "AIKTV_A8_CLOSE".equals(storeKey) ? 18000 : 12000);
        handler.post(pollTask);
    }

    /**
     * pollTask is created once, so removeCallbacks can match every posted instance.
     */
    AikTvA8Session(Context context, Logger logger, RecoveryController store, BooleanSupplier guard) {
        pollTask = () -> runPoll();
        this.context = context;
        this.logger = logger;
        this.store = store;
        this.guard = guard;
    }

    /**
     * Posted through the handler, so release runs after requests that were already posted.
     */
    void releaseAsync() { handler.post(this::release); }

    /**
     * An empty formKey disables per-form toast keys and result routing by form.
     */
    void enqueueOperationWithoutKey(String storeKey, int level, String param, BooleanSupplier condition) {
        enqueueOperation(storeKey, level, param, condition, "");
    }

    void enqueueOperation(String storeKey, int level, String param, BooleanSupplier condition, String formKey) {
        handler.post(() -> deferredRequest(condition, storeKey, level, param, formKey));
    }

    void readLevelAsync(CarFeatureController.ReadCallback callback) { handler.post(() -> readLevel(callback)); }

    void setResultListener(BiConsumer<String, String> listener) { resultListener = listener; }

    void setStatusListener(Consumer<String> listener) { statusListener = listener; }
}
