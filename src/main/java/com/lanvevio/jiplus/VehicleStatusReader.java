/*
 * Reads native vehicle property (VHAL) status through a local ADB session on one background
 * thread. For each property reference flagged nativeStatus, it replaces the matching record in a
 * copy of the current list and posts the result to the main thread. The busy flag allows only one
 * read at a time. The ADB configuration value captured at the start acts as a token: if it
 * changes, or if running turns false or release is called, the result is discarded with a
 * session-changed message. A 4-second main-thread timer closes the session to bound the whole
 * read.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccValue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class VehicleStatusReader {
    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile AdbSession session;
    private volatile boolean released;

    VehicleStatusReader(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Ready only when ADB consent was given and the key file exists in the no-backup directory.
     */
    static boolean isAdbReady(Context context) {
        return AdbPrefs.isAdbConsent(context)
                && new File(context.getNoBackupFilesDir(), "startup-adb-key").isFile();
    }

    private boolean isStillValid(Callbacks.BoolSupplier running, long token) {
        return !released && running.getAsBoolean()
                && isAdbReady(appContext)
                && token == AdbPrefs.getAdbConfiguration(appContext);
    }

    /**
     * When the read is no longer valid, null records are delivered and the session-changed message
     * replaces any earlier failure.
     */
    private void deliverResult(Callbacks.BoolSupplier running, long token,
                               EvccClient.PropertyListener listener,
                               List<EvccPropertyRecord> records, String failure) {
        if (released) return;
        boolean valid = isStillValid(running, token);
        listener.onResult(valid ? records : null, valid ? failure : "读取会话已变化");
    }

    /**
     * Closing the live session interrupts a read in progress; afterwards readStatus reports not
     * ready.
     */
    void release() {
        released = true;
        AdbSession currentSession = session;
        if (currentSession != null) currentSession.close();
        executor.shutdownNow();
    }

    void readStatus(List<AutomationStore.PropertyRef> areaRefs,
                    List<EvccPropertyRecord> current,
                    Callbacks.BoolSupplier running,
                    EvccClient.PropertyListener listener) {
        if (released || !isAdbReady(appContext) || !running.getAsBoolean()) {
            listener.onResult(null, "本机状态读取未就绪，请到“设置 → 灯效与后台 → 独立 ADB 配置”检查连接");
            return;
        }
        // Rejects a second read while one is running; busy is cleared in the background task's
        // finally block.
        if (!busy.compareAndSet(false, true)) {
            listener.onResult(null, "本机状态读取忙，请稍后重试");
            return;
        }
        long token = AdbPrefs.getAdbConfiguration(appContext);
        // The copy of current becomes the result and is updated in place by index, while current
        // itself is read at the same indexes. So areaRefs and current must line up; otherwise the
        // index error is reported as a read failure.
        List<AutomationStore.PropertyRef> references = new ArrayList<>(areaRefs);
        List<EvccPropertyRecord> initial = new ArrayList<>(current);
        executor.execute(() -> readStatusInBackground(running, token, references, current, initial, listener));
    }

    private void readStatusInBackground(Callbacks.BoolSupplier running, long token,
                                        List<AutomationStore.PropertyRef> areaRefs,
                                        List<EvccPropertyRecord> current,
                                        List<EvccPropertyRecord> result,
                                        EvccClient.PropertyListener listener) {
        AdbSession connector = new AdbSession(appContext);
        // Published so release can close this session from another thread.
        session = connector;
        Runnable timeout = connector::close;
        mainHandler.postDelayed(timeout, 4_000L);
        // Holds one shell output per property id, so several areas of the same property share a
        // single command.
        Map<Long, AdbClient.ShellOutput> cache = new HashMap<>();
        String failure = null;
        try {
            if (!isStillValid(running, token)) throw new IllegalStateException();
            connector.connectSecure(AdbKeyStore.loadOrCreate(appContext), () -> {}, 2_500);
            for (int i = 0; i < areaRefs.size(); i++) {
                AutomationStore.PropertyRef ref = areaRefs.get(i);
                // References without nativeStatus keep their record from the initial copy.
                if (!ref.nativeStatus) continue;
                EvccPropertyRecord previous = current.get(i);
                // Validity is checked before each property, so a config change or stop aborts
                // mid-list through the catch block.
                if (!isStillValid(running, token)) throw new IllegalStateException();
                // The native value is used only if the previous record came from VHAL, had status
                // OK or AVAILABLE, has a key equal to source/canonicalId/areaId, and passes
                // PropertyMatcher. Otherwise that slot is cleared to null.
                if (!"VHAL".equals(ref.source) || previous == null || previous.descriptor == null
                        || (!"OK".equals(previous.status) && !"AVAILABLE".equals(previous.status))
                        || !ref.key().equals(previous.resolvedSource + "/"
                        + previous.descriptor.canonicalId + "/" + previous.descriptor.areaId)
                        || !PropertyMatcher.matches(ref, previous)) {
                    result.set(i, null);
                    continue;
                }
                AdbClient.ShellOutput shell = cache.get(ref.id);
                if (shell == null) {
                    shell = connector.execute(VhalPropertyMapper.buildGetCommand(ref.id));
                    cache.put(ref.id, shell);
                }
                String value = VhalPropertyMapper.parseStatus(
                        ref.id, ref.area, shell.exitCode, shell.output);
                // If parseStatus cannot read a value for this area, the slot is cleared rather
                // than keeping stale data.
                if (value == null) result.set(i, null);
                else {
                    EvccValue status = new EvccValue(
                            "STATUS", value, null, null, null, value, value, true, value,
                            System.currentTimeMillis());
                    // Keeps the request and descriptor fields of the previous record and swaps in
                    // the freshly read status with status OK.
                    result.set(i, new EvccPropertyRecord(previous.requestId,
                            previous.requestedSelector, previous.resolvedSource,
                            previous.descriptor, status, "OK", "本机 VHAL 状态", previous.candidates));
                }
            }
        } catch (Exception ex) {
            // Any failure, including the validity aborts and the timeout closing the connector,
            // produces this message. result may be partly updated but is still delivered.
            failure = "本机 VHAL 状态读取失败，未执行自动动作";
        } finally {
            // The timer is cancelled before closing, and busy is cleared last, so a new read
            // cannot start while this session is still published.
            mainHandler.removeCallbacks(timeout);
            connector.close();
            session = null;
            busy.set(false);
        }
        String finalFailure = failure;
        // Delivery runs on the main thread and checks validity again there, because state may
        // change while the post waits.
        mainHandler.post(() -> deliverResult(running, token, listener, result, finalFailure));
    }
}
