/*
 * Foreground service that re-applies saved per-car sound rules to a host reached over an SSH
 * session after the unit wakes. onStartCommand and the screen receiver call scheduleRestore, which
 * opens a 180 s window, bumps generation and queues attemptAutoRestore on one thread. Screen-off
 * calls cancelScheduled, which bumps generation so queued or running attempts exit at their next
 * check. Each attempt checks preconditions, reads the current state of every rule, rechecks,
 * records an attempt key and applies. Failures retry with growing delay until the deadline, and
 * every outcome is written to prefs as autoStatus.
 */
package com.lanvevio.jiplus;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 前台服务：车机唤醒后核验本车状态，并自动恢复实验声音配置。
 */
public final class LabSoundRecoveryService extends Service {

    /**
     * A single thread means attempts never overlap, so each one sees the previous one's saved
     * state.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Every action in the filter except SCREEN_OFF schedules a restore.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                cancelScheduled();
            } else {
                scheduleRestore();
            }
        }
    };
    private volatile boolean stopped;
    /**
     * Token for the current run: scheduleRestore and cancelScheduled increment it, and each
     * attempt compares it with the value it captured.
     */
    private volatile long generation;
    /**
     * scheduledTask, deadlineMillis and retryCount are read and written only inside synchronized
     * blocks.
     */
    private ScheduledFuture<?> scheduledTask;
    private long deadlineMillis;
    private int retryCount;

    private void attemptAutoRestore(long runGeneration) {
        if (runGeneration != generation || stopped) return;
        final String car = CarModels.getCurrent().id;
        final String prefix = buildPrefixKey(car);
        final SharedPreferences p = getExperimentPrefs(this);
        // With auto off or an unsupported car, the service stops itself instead of retrying.
        if (!p.getBoolean(prefix + "auto", false)
                || !ExperimentActivity.isSupportedCar(car)) {
            stopSelf();
            return;
        }
        try {
            final UserManager users = (UserManager) getSystemService(Context.USER_SERVICE);
            final PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Conditions not yet met are thrown as IOException so their message becomes the status
            // and the retry path runs.
            if (!users.isUserUnlocked() || !power.isInteractive() || !LicenseManager.isLicensed(this)) {
                throw new IOException("等待用户解锁、车机唤醒及吉+授权");
            }
            if (!p.getString("image.pending", "").isEmpty()) {
                throw new IOException("镜像写入任务尚待核验");
            }
            final String address = p.getString(prefix + "address", "198.18.44.2");
            // Per-host keys are nested under the prefix, as prefix + "cp." + address, followed by
            // ".pin" or ".job".
            final String profile = prefix + "cp." + address;
            final String pin = p.getString(profile + ".pin", "");
            if (pin.isEmpty()) throw new IOException("请先确认 CP 身份");
            // A pending job returns from inside the try, which skips the retry block, so no
            // further attempt is queued.
            if (!p.getString(profile + ".job", "").isEmpty()) {
                saveAutoStatus(prefix, "有待核对的声音任务，请在页面核对后继续");
                return;
            }
            final PresetLibrary library = new PresetLibrary(this, car);
            final JSONArray rules = library.getRules();
            final String expectedRules = rules.toString();
            // Empty rules also return without scheduling a retry.
            if (rules.length() == 0) {
                saveAutoStatus(prefix, "没有声音规则，等待保存配置");
                return;
            }
            // try-with-resources closes the session on success and on every exception.
            try (RootSshSession session = new RootSshSession(address, "", pin)) {
                final SoundRuleApplier applier = new SoundRuleApplier(this, session, p, profile);
                // Key = boot id + ":" + SHA-256 hex of pin plus the rules JSON, so the same boot
                // with the same pin and rules is attempted at most once.
                final String attemptKey = applier.bootId() + ":" + WavTrack.sha256Hex((pin + expectedRules).getBytes("UTF-8"));
                if (attemptKey.equals(p.getString(prefix + "autoAttempt", ""))) {
                    saveAutoStatus(prefix, "本启动会话已处理；不会重放已提交任务");
                    return;
                }
                final List<SoundRuleApplier.SoundState> before = new ArrayList<>();
                final List<byte[]> target = new ArrayList<>();
                // before and target stay index-aligned: each target is rendered from the bytes
                // just read for the same rule.
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = rules.getJSONObject(i);
                    SoundRuleApplier.SoundState state = applier.readSoundState(rule.getInt("index"));
                    before.add(state);
                    target.add(library.renderRule(rule, state.bytes));
                }
                SoundRuleApplier.checkReady(this);
                final RestoreRequest request = new RestoreRequest(this, runGeneration, power, car, p, prefix, pin, profile, address);
                // Rules are re-read and compared with the earlier snapshot, so a configuration
                // edit made during the reads aborts before anything is committed.
                if (!BoolUtils.evaluate(request) || !library.getRules().toString().equals(expectedRules)) {
                    throw new IOException("配置或车辆状态变化，未提交");
                }
                // commit writes synchronously, so the attempt key is stored before applyAll runs;
                // a key stored before a failed apply still blocks a rerun in that boot.
                if (!p.edit().putString(prefix + "autoAttempt", attemptKey).commit()) {
                    throw new IOException("自动恢复记录保存失败");
                }
                final String result = applier.applyAll(before, target, request);
                // Only the exact string VERIFIED is replaced with a friendly message; any other
                // result is stored as is.
                saveAutoStatus(prefix, result.equals("VERIFIED")
                        ? "自动恢复已核验，实际声音由原车事件触发" : result);
            }
            return;
        } catch (RootSshSession.HostKeyMismatchException e) {
            // A changed host key turns auto restore off and stops the service with no retry.
            p.edit().putBoolean(prefix + "auto", false).apply();
            saveAutoStatus(prefix, "CP 主机身份变化，自动恢复已关闭，请到页面重新确认");
            stopSelf();
            return;
        } catch (Exception e) {
            saveAutoStatus(prefix, e.getMessage() == null ? "等待车辆声音系统就绪" : e.getMessage());
        }
        // Retry delay = min(20, 2 + 3 × retryCount) seconds after the increment: 5, 8, 11, 14, 17,
        // then 20 until 180 s have passed since scheduleRestore.
        synchronized (this) {
            if (!stopped && runGeneration == generation
                    && SystemClock.elapsedRealtime() < deadlineMillis) {
                retryCount++;
                scheduledTask = executor.schedule(
                        () -> attemptAutoRestore(runGeneration),
                        Math.min(20, 2 + retryCount * 3L), TimeUnit.SECONDS);
            }
        }
    }

    private boolean isRecoveryValid(long runGeneration, PowerManager power, String car,
                                    SharedPreferences p, String prefix, String pin, String profile,
                                    String address) {
        // Rechecks every captured value against fresh prefs; the default address must match the
        // one used in attemptAutoRestore, or a stored-default profile would fail this check.
        return !stopped && runGeneration == generation && power.isInteractive()
                && car.equals(CarModels.getCurrent().id)
                && p.getBoolean(prefix + "auto", false)
                && pin.equals(p.getString(profile + ".pin", ""))
                && address.equals(p.getString(prefix + "address", "198.18.44.2"))
                && p.getString("image.pending", "").isEmpty();
    }

    /**
     * 校验自动恢复的前提条件是否仍然成立。
     */
    public static boolean checkRecoveryValid(LabSoundRecoveryService svc, long gen,
                                       PowerManager power, String car, SharedPreferences p,
                                       String prefix, String pin, String profile, String address) {
        return svc.isRecoveryValid(gen, power, car, p, prefix, pin, profile, address);
    }

    // 按车型与系统指纹区分的配置键前缀。
    static String buildPrefixKey(String car) {
        // Prefix = car + "." + SHA-256 hex of Build.FINGERPRINT + ".", so a system image with a
        // new fingerprint starts from empty settings.
        return car + "." + WavTrack.sha256Hex(Build.FINGERPRINT.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    static SharedPreferences getExperimentPrefs(android.content.Context context) {
        return context.getSharedPreferences("jiplus_experiment", android.content.Context.MODE_PRIVATE);
    }

    /** 供接收器只在用户已选择自动恢复时启动实验服务。 */
    static void startIfAutoEnabled(Context context) {
        // Below Android R nothing is started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        final String car = CarModels.getCurrent().id;
        final String prefix = buildPrefixKey(car);
        if (!getExperimentPrefs(context).getBoolean(prefix + "auto", false)) return;
        try {
            // A refused background start is reported through autoStatus instead of crashing the
            // receiver.
            context.startForegroundService(new Intent(context, LabSoundRecoveryService.class));
        } catch (Exception e) {
            getExperimentPrefs(context).edit().putString(prefix + "autoStatus",
                    "后台启动受系统限制，请打开吉+后重试").apply();
        }
    }

    private void saveAutoStatus(String prefix, String status) {
        getExperimentPrefs(this).edit().putString(prefix + "autoStatus", status).apply();
    }

    private synchronized void scheduleRestore() {
        if (stopped) return;
        // While a task is pending or running, further wake signals neither restart the deadline
        // nor change generation.
        if (scheduledTask != null && !scheduledTask.isDone()) return;
        deadlineMillis = SystemClock.elapsedRealtime() + 180_000L;
        retryCount = 0;
        final long current = ++generation;
        scheduledTask = executor.schedule(
                () -> runInitialAutoRestore(current),
                1000L, TimeUnit.MILLISECONDS);
    }

    private void runInitialAutoRestore(long runGeneration) {
        attemptAutoRestore(runGeneration);
    }

    private synchronized void cancelScheduled() {
        // cancel(false) does not interrupt a running attempt; the generation bump and zero
        // deadline make it skip its retry.
        if (scheduledTask != null) scheduledTask.cancel(false);
        scheduledTask = null;
        deadlineMillis = 0L;
        generation++;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(NotificationChannels.createChannel(
                "lab-sound-recovery",
                "车辆提示音恢复", NotificationManager.IMPORTANCE_LOW
        ));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ExperimentActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Calling startForeground in onCreate satisfies the startForegroundService contract used
        // by startIfAutoEnabled.
        startForeground(1837,
                NotificationChannels.newBuilder(this,
                        "lab-sound-recovery")
                        .setSmallIcon(R.drawable.ic_music)
                        .setContentTitle("车辆提示音恢复已开启")
                        .setContentText("唤醒后核对本车身份与驻车状态")
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .build());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("android.intent.action.QUICKBOOT_POWERON");
        filter.addAction("com.ecarx.intent.action.SYSTEM_READY");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        for (final String action : LabRecoveryReceiver.RECOVERY_ACTIONS) {
            filter.addAction(action);
        }
        // From Android 13 on, the exported flag lets the receiver get the vendor actions sent
        // outside the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(screenReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Set before shutdown so a running attempt fails its stopped checks and schedules nothing.
        stopped = true;
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which does not schedule a restore; later wake
        // broadcasts do.
        if (intent != null) scheduleRestore();
        return START_STICKY;
    }
}
