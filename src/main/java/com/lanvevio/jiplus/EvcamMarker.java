/*
 * Asks one external camera app, identified by package, to mark an event by sending it a broadcast.
 * Before sending, it checks that the app is installed, enabled and not stopped, and it throttles
 * successful sends to one per THROTTLE_MS. The public constructor wires a PlatformBridge backed by
 * the Context and PackageManager and a Clock on elapsedRealtime. The package-private constructor
 * takes both from the caller. buildMarkRule separately returns a catalog binding for this
 * function.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

public final class EvcamMarker {
    public static final String EVCAM_PACKAGE = "com.yuan.evcam";
    public static final String MARK_ACTION = "com.yuan.evcam.MARK_EVENT";
    static final long THROTTLE_MS = 2_000L;
    public enum MarkResult {
        SENT("灵视标记请求已发送，请以灵视事件记录为准"),
        MISSING("未安装灵视，无法发送标记"),
        DISABLED("灵视已停用，请先启用并打开灵视"),
        STOPPED("请先打开灵视并确认录像服务正在运行"),
        THROTTLED("标记操作过快，请间隔 2 秒再试"),
        FAILED("灵视标记请求发送失败，请检查灵视状态");

        public final String message;

        MarkResult(String message) {
            this.message = message;
        }
    }

    /** 构建灵视一键标记的功能条目 */
    public static FunctionCatalog.Binding buildMarkRule(String engineId) {
        FunctionCatalog.Binding entry = new FunctionCatalog.Binding(
            engineId,
            "灵视一键标记",
            "LINGSHI_MARK",
            0,
            0,
            "APP",
            "",
            "1",
            "direct",
            "",
            ""
        );
        entry.capabilityAccess = "W";
        entry.momentary = true;
        return entry;
    }
    enum AppState { READY, MISSING, DISABLED, STOPPED }
    interface PlatformBridge {
        void sendBroadcast(String packageName, String action) throws Exception;
        AppState queryState() throws Exception;
    }
    interface Clock { long now(); }
    private final PlatformBridge bridge;
    private final Clock clock;
    private long lastMarkAt;
    /**
     * Tracks whether any send has happened. Without it, lastMarkAt's initial 0 would throttle a
     * first mark made within 2 s of boot, because the elapsedRealtime clock starts near 0.
     */
    private boolean marked;

    public EvcamMarker(Context context) {
        this(new PlatformBridge() {
            @Override
            public void sendBroadcast(String packageName, String action) {
                context.sendBroadcast(new Intent(action).setPackage(packageName));
            }

            @Override
            public AppState queryState() throws Exception {
                try {
                    // MATCH_DISABLED_COMPONENTS lets a disabled app still be found, so it reports
                    // DISABLED rather than MISSING.
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                            EVCAM_PACKAGE, PackageManager.MATCH_DISABLED_COMPONENTS);
                    // Suspended counts as disabled. The stopped flag is only checked afterwards,
                    // so an app that is both disabled and stopped reports DISABLED.
                    if (!info.enabled || (info.flags & ApplicationInfo.FLAG_SUSPENDED) != 0) {
                        return AppState.DISABLED;
                    }
                    return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0 ? AppState.STOPPED : AppState.READY;
                } catch (PackageManager.NameNotFoundException missing) {
                    return AppState.MISSING;
                }
            }
        }, new Clock() {
            @Override
            public long now() {
                return SystemClock.elapsedRealtime();
            }
        });
    }
    EvcamMarker(PlatformBridge bridge, Clock clock) {
        this.bridge = bridge;
        this.clock = clock;
    }
    /**
     * Synchronized so that the throttle check and the update of lastMarkAt and marked cannot
     * interleave across threads. Refusals and failures return before lastMarkAt changes, so they
     * never start the throttle window. For example, after a send at 10000 ms, a call at 11999
     * gives 1999 < 2000 and is THROTTLED, while a call at 12000 is SENT.
     */
    public synchronized MarkResult sendMark() {
        try {
            AppState state = bridge.queryState();
            if (state == AppState.MISSING) {
                return MarkResult.MISSING;
            }
            if (state == AppState.DISABLED) {
                return MarkResult.DISABLED;
            }
            if (state == AppState.STOPPED) {
                return MarkResult.STOPPED;
            }
            long now = clock.now();
            if (marked && now - lastMarkAt < THROTTLE_MS) {
                return MarkResult.THROTTLED;
            }
            bridge.sendBroadcast(EVCAM_PACKAGE, MARK_ACTION);
            lastMarkAt = now;
            marked = true;
            return MarkResult.SENT;
        } catch (Exception noMachineEvidence) {
            return MarkResult.FAILED;
        }
    }
}
