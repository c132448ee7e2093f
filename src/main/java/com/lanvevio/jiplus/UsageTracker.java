/*
 * UsageTracker is a process-wide singleton that does its storage and network work on its own
 * HandlerThread. initTask loads the persisted startup outbox and identity flag, appends this
 * session's startup record, commits it and starts network listening. Each network change posts a
 * re-check that may schedule flushTask. flushTask sends one report per run, commits the
 * acknowledgement, and then either reposts itself or stops syncing. recordUsageToday throttles on
 * the caller's thread and writes the day map on the handler thread.
 */
package com.lanvevio.jiplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 记录每天的活跃时间和启动记录，并在有网络时把它们连同车辆与身份信息一起上报。
 * 待上报的启动记录和身份标记持久化在本地，失败后按指数退避重试。
 */
public final class UsageTracker {
    private static final String STARTUP_PENDING_KEY = "startup_pending_v1";
    private static final String IDENTITY_PENDING_KEY = "identity_pending_v1";
    private static final long RECORD_INTERVAL_MS = 15 * 1000L;
    private static UsageTracker instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler handler;
    private final ConnectivityManager connectivity;
    private final String sessionId = UUID.randomUUID().toString();
    /**
     * Math.max keeps the startup time at least 1 even if the wall clock reads zero or negative.
     */
    private final long startTime = Math.max(1L, System.currentTimeMillis());
    private StartupRecords startupOutbox;
    private boolean identityPending;
    /**
     * With MIN_VALUE as the starting value, the first stamp passed to onIdentityChanged counts as
     * a change unless it is MIN_VALUE itself.
     */
    private long identityStamp = Long.MIN_VALUE;
    /**
     * initTask and flushTask share this backoff. It starts at 5 s and doubles after each failed
     * attempt up to 15 minutes: 5, 10, 20, ..., 640 s, then 900 s.
     */
    private long retryDelayMs = 5_000L;
    // 没有待上报内容时停止同步并注销网络监听。
    private boolean stopped;
    // 上次记录活跃的时刻（SystemClock.elapsedRealtime，单调时钟），与 lastRecordDay（东八区日期）
    // 一起做限流，跨天时不受间隔限制。
    private long lastRecordElapsed = -30_000L;
    private String lastRecordDay = "";
    /**
     * An empty key means offline. Resetting the key to empty forces the next network check to
     * count as a change.
     */
    private String lastNetworkKey = "";
    private boolean networkCallbackRegistered;
    private BroadcastReceiver connectivityReceiver;

    /** 在后台线程读取并保存本次启动记录，然后开始监听网络变化。 */
    private final Runnable initTask = new Runnable() {
        @Override
        public void run() {
            try {
                // When nothing has been persisted yet, an empty JSON array starts the outbox.
                startupOutbox = new StartupRecords(prefs.getString(STARTUP_PENDING_KEY, "[]"));
                identityPending = "1".equals(prefs.getString(IDENTITY_PENDING_KEY, ""));
                startupOutbox.add(sessionId, startTime);
                // commit is synchronous, so a failed save is detected and the whole init is
                // retried; otherwise this startup record could be lost.
                if (!prefs.edit().putString(STARTUP_PENDING_KEY, startupOutbox.toJsonString()).commit()) {
                    throw new IOException("startup outbox storage");
                }
                registerNetworkCallback();
                scheduleFlushIfNetworkChanged();
            } catch (Exception ignored) {
                // 初始化失败时退避重试。
                handler.postDelayed(this, retryDelayMs);
                // The retry is posted with the current delay before the delay doubles, so retries
                // come 5 s, 10 s, 20 s and so on after each failure.
                retryDelayMs = Math.min(15 * 60 * 1000L, retryDelayMs * 2);
            }
        }
    };

    private UsageTracker(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("startx_usage", Context.MODE_PRIVATE);
        HandlerThread thread = new HandlerThread("startx-usage");
        thread.start();
        handler = new Handler(thread.getLooper());
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        handler.post(initTask);
    }

    public static synchronized UsageTracker getInstance(Context context) {
        if (instance == null) {
            // Storing the application context keeps the singleton from holding on to whichever
            // component called first.
            instance = new UsageTracker(context.getApplicationContext());
        }
        return instance;
    }

    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * All three callbacks only post a re-check, which moves the work onto the tracker's handler
     * thread where the rest of its state is used.
     */
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    onNetworkChanged();
                }

                @Override
                public void onCapabilitiesChanged(
                        Network network, NetworkCapabilities capabilities) {
                    onNetworkChanged();
                }

                @Override
                public void onLost(Network network) {
                    onNetworkChanged();
                }
            };

    /** 使用 Android 注册的系统回调，不主动轮询网络状态。 */
    private void registerNetworkCallback() {
        // The guard prevents double registration when markIdentityPending restarts syncing.
        if (networkCallbackRegistered) return;
        try {
            // From API 24 the default network is followed; older releases register a request for
            // any network with internet capability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivity.registerDefaultNetworkCallback(networkCallback);
            } else {
                connectivity.registerNetworkCallback(
                        new NetworkRequest.Builder()
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .build(), networkCallback);
            }
            networkCallbackRegistered = true;
        } catch (RuntimeException ignored) {
            // 系统拒绝回调时改用连接变化广播。
            if (connectivityReceiver == null) {
                connectivityReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onNetworkChanged();
                    }
                };
                context.registerReceiver(connectivityReceiver, new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    /**
     * 网络状态变化时安排一次 1 秒后的上报，并重置退避间隔；
     * 网络状态没变就什么都不做，断网时只取消已排的上报。
     */
    private void scheduleFlushIfNetworkChanged() {
        if (stopped || startupOutbox == null) return;
        String key = currentNetworkKey();
        // Equal keys mean the same network with the same validation state. For example, a key
        // moving from "X:false" to "X:true" counts as a change and schedules a flush.
        if (key.equals(lastNetworkKey)) return;
        lastNetworkKey = key;
        // Any pending flush, including a backoff retry, is dropped so that a new network starts
        // with a fresh 5 s backoff and a 1 s delay.
        handler.removeCallbacks(flushTask);
        if (!key.isEmpty()) {
            retryDelayMs = 5_000L;
            handler.postDelayed(flushTask, 1000L);
        }
    }

    private void onNetworkChanged() {
        handler.post(new Runnable() {
            @Override public void run() {
                scheduleFlushIfNetworkChanged();
            }
        });
    }

    private String currentNetworkKey() {
        try {
            NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) return "";
            Network network = connectivity.getActiveNetwork();
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            boolean validated = capabilities != null && capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // The key combines the network's string form with its validated flag, so a network
            // only gaining validation still produces a different key.
            return String.valueOf(network) + ":" + validated;
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private JSONObject readDayRecords() throws Exception {
        return new JSONObject(prefs.getString("days", "{}"));
    }

    /**
     * Removes entries whose timestamp is more than 30 days old or more than 5 minutes in the
     * future. Removal goes through the key iterator, so it happens in place.
     */
    static void pruneOldDays(JSONObject records, long now) {
        Iterator<String> day = records.keys();
        while (day.hasNext()) {
            long last = records.optLong(day.next(), 0L);
            // With now at day D, a timestamp from D-31 days or one at now+10 min is dropped, while
            // one from D-29 days is kept.
            if (last < now - 30L * 24 * 60 * 60 * 1000 || last > now + 5L * 60 * 1000) {
                day.remove();
            }
        }
    }

    // 身份标识变化时重新上报身份。
    static synchronized void onIdentityChanged(Context context, long stamp) {
        // Calls made before the singleton exists, or calls that repeat the same stamp, are
        // ignored.
        if (instance == null || instance.identityStamp == stamp) return;
        instance.identityStamp = stamp;
        instance.markIdentityPending();
    }

    private void stopSync() {
        // Once stopped, no flush runs or gets scheduled until markIdentityPending clears the flag.
        // New startup records are only added by initTask.
        stopped = true;
        handler.removeCallbacks(flushTask);
        if (networkCallbackRegistered) {
            try { connectivity.unregisterNetworkCallback(networkCallback); }
            catch (RuntimeException ignored) {}
            networkCallbackRegistered = false;
        }
        if (connectivityReceiver != null) {
            try { context.unregisterReceiver(connectivityReceiver); }
            catch (RuntimeException ignored) {}
            connectivityReceiver = null;
        }
    }

    // 持久化身份待上报标记并重新开始同步；保存失败时 5 秒后重试。
    public void markIdentityPending() {
        handler.post(new Runnable() {
            @Override public void run() {
                // If the flag is already set, the pending identity will still go out with a future
                // flush, so nothing is redone.
                if (identityPending) return;
                // The flag is persisted before it is set in memory. A failed commit reposts this
                // same runnable 5 s later.
                if (!prefs.edit().putString(IDENTITY_PENDING_KEY, "1").commit()) {
                    handler.postDelayed(this, 5_000L);
                    return;
                }
                identityPending = true;
                stopped = false;
                // Clearing the key makes the current network look new, so a flush is scheduled
                // right away if a network is available.
                lastNetworkKey = "";
                registerNetworkCallback();
                scheduleFlushIfNetworkChanged();
            }
        });
    }

    static String formatDay(long time) {
        // A new formatter is built for each call because this method runs on both the caller's
        // thread and the handler thread. The fixed GMT+8 zone means, for example, that 16:30 UTC
        // already falls on the next day.
        DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dayFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return dayFormat.format(new Date(time));
    }

    public void recordUsageWhen(boolean usageAccessReported) {
        if (usageAccessReported) recordUsageToday();
    }

    /**
     * 记录当天活跃。同一天内 15 秒内只记一次；elapsedRealtime 单调不跳变，
     * 跨天则靠单独比较的东八区日期保证新一天一定会记录。
     */
    public synchronized void recordUsageToday() {
        final long now = System.currentTimeMillis();
        String day = formatDay(now);
        long nowElapsed = SystemClock.elapsedRealtime();
        // Two calls 10 s apart on the same day keep only the first. A call just after midnight
        // GMT+8 is always recorded because the day string differs.
        if (day.equals(lastRecordDay) && nowElapsed - lastRecordElapsed < RECORD_INTERVAL_MS) return;
        lastRecordElapsed = nowElapsed;
        lastRecordDay = day;
        // 写盘放到后台线程。
        handler.post(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject records = readDayRecords();
                    // Entries are keyed by day, so each day keeps only its latest active
                    // timestamp.
                    records.put(formatDay(now), now);
                    pruneOldDays(records, now);
                    prefs.edit().putString("days", records.toString()).apply();
                } catch (Exception ignored) {
                    // 记录失败时忽略。
                }
            }
        });
    }

    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            if (stopped || startupOutbox == null) return;
            // Offline runs clear the key so that the next network callback schedules the flush
            // again.
            if (currentNetworkKey().isEmpty()) {
                // 没有网络时等待下一次网络变化。
                lastNetworkKey = "";
                return;
            }
            // With nothing left to send, syncing stops completely and the network listeners are
            // unregistered.
            if (startupOutbox.isEmpty() && !identityPending) {
                stopSync();
                return;
            }
            try {
                DeviceRepository settings = new DeviceRepository(context);
                JSONObject report = new JSONObject();
                report.put("schema", 2);
                report.put("installId", AppInfo.getInstallId(context));
                report.put("packageId", "com.lanvevio.jiplus");
                JSONArray signatures = AppSignatures.getSignatureHashes(context);
                if (signatures != null) report.put("signingCertificateSha256s", signatures);
                try {
                    report.put("identity", DeviceIdentity2.getVehicleIdentity(context));
                } catch (Exception ignored) {
                    // If the identity cannot be read, placeholder entries marking the read failure
                    // are sent, so the report still goes out.
                    report.put("identity", new JSONObject()
                            .put("vin", DeviceIdentity2.buildEntry(
                                    "", "unavailable", "none", "identity_read_failed"))
                            .put("sn", DeviceIdentity2.buildEntry(
                                    "", "unavailable", "none", "identity_read_failed")));
                }
                report.put("legacyStartxInstalled", LegacyStartXDetector.isStartXInstalled(context));
                report.put("versionName", AppInfo.getVersionName(context));
                report.put("buildChannel", ColorPicker.getReleaseChannel(context));
                // vehicleId is filled only for a confirmed profile. vehicleSource then reads
                // "selected"; otherwise it reads "reported" if a model string exists, or
                // "unknown".
                report.put("vehicleId", settings.isVehicleProfileConfirmed() ? settings.getVehicleProfileId() : "");
                report.put("vehicle", settings.isVehicleProfileConfirmed()
                        ? CarModels.findModel(settings.getVehicleProfileId()).displayName
                        : settings.getVehicleModel());
                report.put("vehicleSource", settings.isVehicleProfileConfirmed()
                        ? "selected"
                        : settings.getVehicleModel().length() > 0 ? "reported" : "unknown");
                report.put("make", settings.getVehicleMake());
                report.put("model", settings.getVehicleModel());
                report.put("modelYear", settings.getVehicleYear());
                report.put("device", AppInfo.getDeviceInfo());
                JSONArray activity = new JSONArray();
                try {
                    JSONObject records = readDayRecords();
                    pruneOldDays(records, System.currentTimeMillis());
                    Iterator<String> day = records.keys();
                    while (day.hasNext()) {
                        // Only the lastActive timestamps are sent, not the day keys.
                        activity.put(new JSONObject().put("lastActive", records.getLong(day.next())));
                    }
                } catch (Exception ignored) {
                    // 活跃记录读取失败时仍继续上报。
                }
                report.put("activity", activity);
                // Each report carries at most one startup record, the oldest; later records go out
                // in following runs.
                boolean sendStartup = !startupOutbox.isEmpty();
                if (sendStartup) report.put("startup", startupOutbox.first());
                // 上报成功后才清除本地的待上报记录。
                UsageReporter.report(context, report);
                // The cleared identity flag and the shortened outbox are saved in one commit, so
                // they persist together or not at all.
                android.content.SharedPreferences.Editor commit =
                        prefs.edit().putString(IDENTITY_PENDING_KEY, "");
                if (sendStartup) {
                    commit.putString(STARTUP_PENDING_KEY, startupOutbox.removeFirstAndSerialize());
                }
                if (!commit.commit()) throw new IOException("startup acknowledgement storage");
                // The in-memory outbox is reloaded only once the commit has succeeded.
                if (sendStartup) startupOutbox.reload();
                identityPending = false;
                retryDelayMs = 5_000L;
                // Remaining startup records are sent one per run, each run reposted at once
                // without delay.
                if (startupOutbox.isEmpty()) stopSync(); else handler.post(flushTask);
            } catch (Exception ignored) {
                // 有网络时退避重试，否则等待网络变化。
                if (!currentNetworkKey().isEmpty()) {
                    handler.removeCallbacks(flushTask);
                    handler.postDelayed(flushTask, retryDelayMs);
                    retryDelayMs = Math.min(15 * 60 * 1000L, retryDelayMs * 2);
                } else lastNetworkKey = "";
            }
        }
    };
}
