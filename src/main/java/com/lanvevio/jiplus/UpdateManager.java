/*
 * Checks a cloud manifest for a newer build of this app, downloads and verifies the APK, and hands
 * it to the system installer, to a local ADB session or to a public Download copy for manual
 * install. Public entry points capture the current update channel state and post work to a lazily
 * started single worker thread. That work re-checks the state with `isCurrent` before acting and
 * reports each step as an `UPDATE` broadcast. The last check result is cached in the `available*`
 * fields, and `downloadAndVerify` accepts only requests that match that cache. A verified download
 * and any pending install attempt are recorded in shared preferences so they survive a restart.
 */
package com.lanvevio.jiplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONObject;

public final class UpdateManager {
    /**
     * Optional receiver for diagnostic log lines; a null sink is accepted and simply drops them.
     */
    public interface LogSink { void log(String m); }

    private final Context context;
    private final LogSink logSink;
    /**
     * Worker thread and its handler exist only while tasks are pending; `postToWorker` creates
     * them and the last finishing task clears them, all under this object's lock.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * Count of posted tasks not yet finished, guarded by `this`; reaching zero stops the worker
     * thread.
     */
    private int pendingTasks;
    private volatile boolean shutdown;
    /**
     * Set while a check or download runs, so a second request reports "busy" instead of
     * overlapping file and cache writes.
     */
    private boolean operationRunning;
    /**
     * Channel state captured by the entry point that started the running task; `canProceed` and
     * the broadcasts read it, and a stale value blocks further output.
     */
    private ColorPicker.UpdateState currentChannel;
    /**
     * Automatic-check revision the running task was started under; -1 marks a user-initiated task,
     * which skips the revision test.
     */
    private long automaticRevision = -1;
    /**
     * ADB session of an install in progress, kept so `shutdown` can close it from another thread.
     */
    private volatile AdbSession activeAdbSession;

    /**
     * Result of the last check that found an installable build; `downloadAndVerify` and
     * `checkAvailableUpdate` trust it only while `availableChannel` is still current, and
     * `resetAvailable` clears it.
     */
    private ColorPicker.UpdateState availableChannel;
    private int availableVersionCode;
    private long availableSize;
    private String availableApkUrl = "";
    private String availableSha256 = "";
    private String availableVersionName = "";
    private String availableChangelog = "";
    private String availableChannelName = "";
    /**
     * Status text from `UpdatePackageStore` about the public copy of the package, appended to
     * install messages and sent with every broadcast.
     */
    private String manualInstallHint = "";

    /**
     * Key of the automatic task now queued, used to drop duplicate requests; guarded by `this`.
     */
    private String lastScheduledKey;

    public UpdateManager(Context context, LogSink logSink) {
        // Keeps the application context so a short-lived caller such as an activity is not
        // retained by this long-lived object.
        this.context = context.getApplicationContext();
        this.logSink = logSink;
    }

    private void logMessage(String m) {
        if (logSink != null) logSink.log(m);
    }

    /**
     * Returns the downloaded APK only if it still matches the verified-download record: the
     * recorded channel state is current, and length, SHA-256, package name and version code all
     * match. Any exception reads as "no usable file".
     */
    private File findDownloadedApk() {
        File file = new File(context.getFilesDir(), "update.apk");
        SharedPreferences p = ColorPicker.getPrefs(context);
        // Rebuilds the channel state in force when the download was verified; missing keys become
        // an empty channel and revision -1.
        ColorPicker.UpdateState downloadState = new ColorPicker.UpdateState(p.getString("downloadChannel", ""), p.getLong("downloadRevision", -1));
        if (!downloadState.isCurrent(context)) return null;
        if (!file.isFile() ||
            file.length() != p.getLong("downloadSize", -1)) return null;
        try {
            if (!AppInfo.sha256Hex(file).equals(p.getString("downloadSha", "")))
                return null;
            verifyApkPackage(file, p.getInt("downloadCode", 0));
            // Hashing and parsing a large file take time, so the channel is checked again in case
            // it was switched meanwhile.
            if (!downloadState.isCurrent(context)) return null;
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies the verified APK to public Download storage for manual install. A failed copy is only
     * logged, and the hint is refreshed either way so messages describe the real outcome.
     */
    private void cacheDownloadedFile(File file) {
        try {
            new UpdatePackageStore(context).saveToDownloads(file);
        } catch (Exception e) { logMessage("保存到 Download 失败：" + e.getMessage()); }
        manualInstallHint = new UpdatePackageStore(context).getStatusMessage();
    }

    private void sendState(String state, String message, int progress, String version, String changelog, String apkUrl, String sha256, boolean fromUser) {
        sendStateWithChannel(state, message, progress, version, changelog, apkUrl, sha256, fromUser, false);
    }

    /**
     * The channel name sent is that of the state the task runs under, not a manifest's channel;
     * `checkForUpdate` calls `broadcastState` directly when it needs the owner channel instead.
     */
    private void sendStateWithChannel(String state, String message, int progress, String version, String changelog, String apkUrl, String sha256, boolean fromUser, boolean sameVersion) {
        ColorPicker.UpdateState channelState = currentChannel;
        broadcastState(
            state,
            message,
            progress,
            version,
            changelog,
            apkUrl,
            sha256,
            fromUser,
            sameVersion,
            channelState == null ? "" : channelState.channel
        );
    }

    /**
     * Every status broadcast passes through here, so `canProceed` silently drops output from a
     * task whose channel or automatic revision is no longer current. That check also ensures
     * `currentChannel` is non-null before `writeTo`.
     */
    private void broadcastState(String state, String message, int progress, String version, String changelog, String apkUrl, String sha256, boolean fromUser, boolean sameVersion, String resolvedChannel) {
        if (!canProceed(fromUser)) return;
        Intent i = new Intent("com.lanvevio.jiplus.UPDATE");
        currentChannel.writeTo(i);
        // Restricting the broadcast to this package keeps update status inside the app.
        i.setPackage(context.getPackageName());
        i.putExtra("state", state);
        i.putExtra("msg", message);
        i.putExtra("progress", progress);
        i.putExtra("version", version);
        i.putExtra("changelog", changelog);
        i.putExtra("apk", apkUrl);
        i.putExtra("sha256", sha256);
        i.putExtra("fromUser", fromUser);
        // Only automatic broadcasts carry the revision, which lets receivers ignore ones from an
        // older automatic setting.
        if (!fromUser) i.putExtra("automaticRevision", automaticRevision);
        i.putExtra("sameVersion", sameVersion);
        i.putExtra("versionCode", availableVersionCode);
        i.putExtra("resolvedUpdateChannel", resolvedChannel);
        i.putExtra("manualInstallHint", manualInstallHint);
        // Version code of the last verified download, read from preferences on each send, so
        // receivers can tell whether a ready package exists.
        i.putExtra("downloadVersionCode", ColorPicker.getPrefs(context).getInt("downloadCode", 0));
        context.sendBroadcast(i);
    }

    private void sendStatus(String state, String message, int progress, String version, String changelog, boolean fromUser) {
        sendState(state, message, progress, version, changelog, "", "", fromUser);
    }

    private void reportInstallFailed(String base) {
        manualInstallHint = new UpdatePackageStore(context).getStatusMessage();
        sendStatus("install_failed", base + "\n\n" + manualInstallHint, -1, "", "", true);
    }

    /**
     * Parses the archive's manifest and requires this app's package name and exactly
     * `expectedCode`, which must be at least the installed code. With installed code 12, an
     * expected 12 passes as a same-version reinstall, while 11 throws.
     */
    private void verifyApkPackage(File file, int expectedCode) throws Exception {
        PackageInfo pkg = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (pkg == null || !context.getPackageName().equals(pkg.packageName) ||
            pkg.versionCode != expectedCode || expectedCode < AppInfo.getVersionCode(context)) {
            throw new IllegalStateException("安装包身份或版本校验失败");
        }
    }

    /**
     * Both backup steps must succeed before any install path continues. On any exception the user
     * is told installation is paused and the caller gets false, so the existing configuration is
     * never replaced without a backup.
     */
    private boolean backupConfig() {
        try {
            sendStatus("backing_up", "正在备份配置…", 100, "", "", true);
            UpgradeBackupManager.createBackup(context);
            logMessage("配置已备份到 Download/JiPlus/backups/：" + ConfigBackups.createOtaBackup(context).fileName);
            sendStatus("backup_ready", "配置已备份，可以更新", 100, "", "", true);
            return true;
        } catch (Exception e) {
            logMessage("升级前自动备份失败，已暂停安装");
            sendStatus("error", "外部配置备份未完成，已暂停安装。请检查存储空间或更换备份位置后重试，现有配置未被替换。", -1, "", "", true);
            return false;
        }
    }

    /**
     * User actions need only a current channel state; automatic actions also need the automatic
     * revision they were started under to still be current.
     */
    private boolean canProceed(boolean fromUser) {
        return currentChannel != null && currentChannel.isCurrent(context) &&
            (fromUser || ColorPicker.isAutomaticRevisionCurrent(context, automaticRevision));
    }


    /**
     * Starts the worker thread on first use and counts the task before posting, so the finishing
     * task cannot stop a thread that still has queued work. After `shutdown`, posts are ignored
     * and queued tasks are skipped but still counted down.
     */
    private synchronized void postToWorker(Runnable task) {
        if (!shutdown) {
            if (workerThread == null) {
                workerThread = new HandlerThread("jiplus-ota");
                workerThread.start();
                workerHandler = new Handler(workerThread.getLooper());
            }
            pendingTasks++;
            workerHandler.post(() -> {
                try {
                    if (!shutdown) task.run();
                } finally {
                    synchronized (this) {
                        pendingTasks--;
                        // The worker thread is stopped once no task is left.
                        if (pendingTasks == 0) {
                            workerThread.quitSafely();
                            workerThread = null;
                            workerHandler = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Automatic tasks are posted only while their channel state and revision are current. The key
     * combines channel, channel revision and automatic revision, so a repeat call with the same
     * values is dropped until the queued task finishes.
     */
    private synchronized void postIfNotScheduled(ColorPicker.UpdateState state, long revision, Runnable task) {
        if (shutdown || !ColorPicker.isAutomaticRevisionCurrent(context, revision) ||
            !state.isCurrent(context)) return;
        // Skips a task that is already queued for the same channel and revision.
        String key = state.channel + ":" + state.revision + ":" + revision;
        if (key.equals(lastScheduledKey)) return;
        lastScheduledKey = key;
        postToWorker(() -> {
            try {
                task.run();
            } finally {
                synchronized (this) {
                    // Clears the key only if no newer key replaced it, so a later request stays
                    // deduplicated.
                    if (key.equals(lastScheduledKey)) lastScheduledKey = null;
                }
            }
        });
    }

    /**
     * Records the SHA-256 and version code of the package about to be installed. `commit` writes
     * synchronously, so the record exists even if the install replaces the running process, and a
     * failed write aborts the install through `IOException`.
     */
    private void saveInstallAttempt() throws IOException {
        SharedPreferences p = ColorPicker.getPrefs(context);
        if (!p.edit()
            .putString("installAttemptSha", p.getString("downloadSha", ""))
            .putInt("installAttemptCode", p.getInt("downloadCode", 0))
            .commit()) throw new IOException("无法保存安装状态");
    }

    /**
     * Run after a restart or on an automatic resume. Success means the installed version code
     * equals the recorded one and the installed base APK hashes to the recorded SHA-256. The
     * record is cleared either way. The method returns true whenever a record existed, telling
     * `checkAvailableUpdate` that this run already reported an outcome.
     */
    private boolean verifyInstallAttempt() {
        SharedPreferences p = ColorPicker.getPrefs(context);
        String expectedSha = p.getString("installAttemptSha", "");
        if (expectedSha.isEmpty()) return false;
        boolean success = false;
        try {
            success = AppInfo.getVersionCode(context) ==
                p.getInt("installAttemptCode", 0) &&
                expectedSha.equals(AppInfo.sha256Hex(new File(context.getApplicationInfo().sourceDir)));
        } catch (Exception ignored) {
        }
        clearInstallAttempt();
        if (success) {
            sendStatus("installed", "更新已完成，当前为 v" + AppInfo.getVersionName(context), 100, "", "", true);
        } else {
            reportInstallFailed("本次更新尚未完成。可以重新选择安装方式，或手动安装已下载的更新包。");
        }
        return true;
    }

    private void clearInstallAttempt() {
        ColorPicker.getPrefs(context).edit()
            .remove("installAttemptSha")
            .remove("installAttemptCode").commit();
    }

    private void resetAvailable() {
        availableChannel = null;
        availableVersionCode = 0;
        availableSize = 0;
        availableApkUrl = "";
        availableSha256 = "";
        availableVersionName = "";
        availableChangelog = "";
        availableChannelName = "";
    }

    /**
     * Guard order matters: configuration, network and the busy flag are tested before
     * `operationRunning` is set, so those early returns leave it false. Automatic checks fail
     * silently except through the error status in the catch.
     */
    private void checkForUpdate(boolean fromUser) {
        if (!canProceed(fromUser)) return;
        if (!AppInfo.isCloudConfigured(context)) {
            if (fromUser) sendStatus("error", "云地址未配置", -1, "", "", true);
            return;
        }
        if (!AppInfo.isOnline(context)) {
            if (fromUser) sendStatus("error", "当前没有网络，连不上更新服务器", -1, "", "", true);
            return;
        }
        if (operationRunning) {
            if (fromUser) sendStatus("busy", "更新任务正在进行", -1, "", "", true);
            return;
        }
        operationRunning = true;
        if (fromUser) sendStatus("checking", "正在连接更新服务器...", -1, "", "", true);
        try {
            UpdateManifest selectedManifest;
            String txt = AppInfo.fetchText(context, currentChannel.getManifestPath());
            // The fetch can take a while, so currency is checked again before its result is used.
            if (!canProceed(fromUser)) return;
            selectedManifest = new UpdateManifest(parseManifest(txt), currentChannel.channel);
            UpdateManifest defaultManifest = UpdateChooser.ownerDefault();
            try {
                // The "test" channel also fetches the owner manifest. If that fetch fails, the
                // built-in default from `UpdateChooser.ownerDefault()` is kept and the check
                // continues with the test manifest.
                if ("test".equals(currentChannel.channel)) {
                    String defaultTxt = AppInfo.fetchText(context, "/ota/owner/manifest.json");
                    if (!canProceed(fromUser)) return;
                    defaultManifest = new UpdateManifest(parseManifest(defaultTxt), "owner");
                }
            } catch (Exception e) { logMessage("车主专属更新暂不可用，继续使用" + ColorPicker.channelLabel(currentChannel.channel)); }
            if (!canProceed(fromUser)) return;
            UpdateChooser.Selection selection = UpdateChooser.choose(selectedManifest, defaultManifest);
            UpdateManifest manifest = selection.selected;
            // When the chooser picks the remote owner manifest, labels and the broadcast channel
            // name say "owner" while the selected channel stays in `currentChannel`.
            String manifestChannel = selection.remote ? "owner" : currentChannel.channel;
            String channelLabel = ColorPicker.channelLabel(manifestChannel);
            if (!manifest.available) {
                resetAvailable();
                if (fromUser) sendStatus("latest", channelLabel + "暂未发布版本，请稍后再检查", 100, "", "", true);
                return;
            }
            int fileCode = manifest.versionCode;
            int localCode = AppInfo.getVersionCode(context);
            String changelog = manifest.changelog == null ? "" : manifest.changelog;
            logMessage("云端 " + manifest.versionName + " (" + fileCode + ") 本地 " + localCode +
                (selection.remote ? " · 车主专属" : ""));
            if (fromUser && changelog.length() > 0) logMessage("更新内容: " + changelog);

            boolean sameVersion = fileCode == localCode;
            // A newer build is always offered. An equal build is offered only to a user as a
            // reinstall, and an older build never is. With local 12: remote 13 is offered, remote
            // 12 is offered only when `fromUser` is true, and remote 11 yields "latest" with no
            // downgrade.
            if (fileCode >= localCode && (!sameVersion || fromUser)) {
                String apkUrl = manifest.apkUrl;
                String sha256 = manifest.sha256;
                String verName = manifest.versionName == null || manifest.versionName.length() == 0 ? "?" : manifest.versionName;
                // Throwing lands in the catch below, which reports the error and clears
                // `operationRunning` in the finally.
                if (apkUrl.length() == 0) throw new IllegalStateException("云端未配置 APK 文件");
                // The cache is tied to the channel state the check ran under, even when the owner
                // manifest was chosen.
                availableChannel = currentChannel;
                availableVersionCode = manifest.versionCode;
                availableSize = manifest.size;
                availableApkUrl = apkUrl;
                availableSha256 = sha256;
                availableVersionName = verName;
                availableChangelog = changelog;
                availableChannelName = manifestChannel;
                // Only automatic checks that found a strictly newer build post a system
                // notification; user checks get the broadcast alone.
                if (!sameVersion && !fromUser) showUpdateNotification(verName, changelog, manifestChannel);
                String msg = sameVersion
                    ? "服务器版本与本机相同，可选择覆盖安装 v" + verName
                    : "发现" + channelLabel + "新版本 v" + verName;
                broadcastState("available", msg, 0, verName, changelog, apkUrl, sha256, fromUser, sameVersion, manifestChannel);
            } else {
                resetAvailable();
                if (fromUser) sendStatus("latest",
                    "当前 v" + AppInfo.getVersionName(context) + " 高于" + channelLabel + "的 v" + manifest.versionName + "，将等待该通道后续更新，不会自动降级。",
                    100, manifest.versionName, changelog, true);
            }
        } catch (Exception e) {
            logMessage("检查更新失败: " + e.getMessage());
            sendStatus("error", checkErrorMessage(e), -1, "", "", fromUser);
        } finally { operationRunning = false; }
    }

    /**
     * A manifest without a `packageName` is accepted; one naming a different package is rejected.
     */
    private JSONObject parseManifest(String text) throws Exception {
        JSONObject manifest = new JSONObject(text);
        String pkg = manifest.optString("packageName", "");
        if (pkg.length() > 0 && !context.getPackageName().equals(pkg)) {
            throw new IllegalStateException("更新清单不属于吉+");
        }
        return manifest;
    }

    /**
     * Reloads the channel state and replays the cached `available*` values, so the equality tests
     * in `downloadAndVerify` pass and only channel currency and version can reject the retry.
     */
    private void restartDownload() {
        currentChannel = ColorPicker.getState(context);
        downloadAndVerify(availableApkUrl, availableSha256, availableVersionName, availableChangelog);
    }

    private void downloadAndVerify(String apkUrl, String sha256, String verName, String changelog) {
        if (operationRunning) {
            sendStatus("busy", "更新任务正在进行", -1, verName, changelog, true);
            return;
        }
        // The request must match the cached check result in every field and still be at least the
        // installed version. Otherwise it is stale, for example after a channel switch or a newer
        // check, and the user must check again.
        if (availableChannel == null || !availableChannel.sameAs(currentChannel) ||
            !availableChannel.isCurrent(context) ||
            !availableApkUrl.equals(apkUrl) || !availableSha256.equals(sha256) ||
            !availableVersionName.equals(verName) ||
            availableVersionCode < AppInfo.getVersionCode(context)) {
            sendStatus("error", "更新信息已失效，请重新检查更新", -1, "", "", true);
            return;
        }
        SharedPreferences p = ColorPicker.getPrefs(context);
        int code = p.getInt("downloadCode", 0);
        File localFile;
        // Fast path: a file already verified for the same version code and hash is reused without
        // touching the network.
        if (code == availableVersionCode && availableSha256.equals(p.getString("downloadSha", "")) &&
            (localFile = findDownloadedApk()) != null) {
            cacheDownloadedFile(localFile);
            sendStatus("install_ready", "安装包已完整下载，请选择安装方式", 100, verName, changelog, true);
            return;
        }
        if (!AppInfo.isOnline(context)) {
            sendStatus("error", "当前没有网络，安装包尚未完整下载，请联网后重试", -1, verName, changelog, true);
            return;
        }
        operationRunning = true;
        String expectedSha256 = sha256 == null ? "" : sha256.toLowerCase();
        String label = verName == null ? "?" : verName;
        String log = changelog == null ? "" : changelog;
        File file = new File(context.getFilesDir(), "update.apk");
        // The revision part of the verified-download record is removed before the file is
        // overwritten; the full record is written again only after every check below passes.
        ColorPicker.getPrefs(context).edit()
            .remove("downloadRevision").commit();
        manualInstallHint = "";
        try {
            logMessage("下载 " + apkUrl + (log.length() == 0 ? "" : " · " + log));
            sendStatus("downloading", "正在下载 v" + label, 0, label, log, true);
            AppInfo.downloadResumable(context, "/ota/" + apkUrl, file, new AppInfo.ProgressListener() {
                private int lastPercent = -1;
                @Override public void onProgress(long read, long total) {
                    // Throwing from the listener is how the download is aborted when the channel
                    // switches or the server sends more bytes than the manifest's size.
                    if (!currentChannel.isCurrent(context)) {
                        throw new IllegalStateException("更新通道已切换，下载已取消");
                    }
                    if (read > availableSize) {
                        throw new IllegalStateException("安装包大小不匹配");
                    }
                    // Percent is capped at 100; an unknown total (zero or less) gives -1.
                    int percent = total > 0
                        ? (int) Math.min(100L, read * 100L / total)
                        : -1;
                    // Sends only when the percent rose by at least one, or when it is unknown.
                    // With total 1000: read 5 gives 0 and is sent, read 9 gives 0 again and is
                    // skipped, read 10 gives 1 and is sent.
                    if (percent < 0 || percent >= lastPercent + 1) {
                        lastPercent = percent;
                        sendStatus("downloading", "正在下载 v" + label,
                            percent, label, log, true);
                    }
                }
            });
            // A channel switch during the download discards the file quietly, since the old
            // channel's task must not report.
            if (!currentChannel.isCurrent(context)) {
                file.delete();
                return;
            }
            // The byte count must equal the manifest size exactly; a short file is rejected here.
            if (file.length() != availableSize) {
                throw new IllegalStateException("安装包大小不匹配");
            }
            if (expectedSha256.length() > 0) {
                sendStatus("verifying", "正在校验安装包...", 100, label, log, true);
                String actualSha256 = AppInfo.sha256Hex(file);
                if (!expectedSha256.equals(actualSha256)) {
                    file.delete();
                    logMessage("sha256 不符，丢弃。期望 " + expectedSha256 + " 实际 " + actualSha256);
                    sendStatus("error", "安装包校验失败，请重试", -1, label, log, true);
                    return;
                }
            } else {
                // When the manifest gives no hash, the file's own hash is recorded so later reuse
                // and the ADB copy can still be checked against it.
                expectedSha256 = AppInfo.sha256Hex(file);
            }
            verifyApkPackage(file, availableVersionCode);
            if (!currentChannel.isCurrent(context)) {
                file.delete();
                return;
            }
            // Written only after size, hash and package checks pass. `findDownloadedApk` and the
            // fast path rely on this record, so a failed commit is treated as a download failure.
            if (!ColorPicker.getPrefs(context).edit()
                .putString("downloadChannel", currentChannel.channel)
                .putLong("downloadRevision", currentChannel.revision)
                .putString("downloadSha", expectedSha256)
                .putLong("downloadSize", availableSize)
                .putInt("downloadCode", availableVersionCode).commit()) {
                throw new IllegalStateException("无法保存安装包校验记录");
            }
            cacheDownloadedFile(file);
            sendStatus("install_ready", "安装包校验完成，请选择安装方式", 100, label, log, true);
        } catch (Exception e) {
            logMessage("下载更新失败: " + e.getMessage());
            // Any failure removes the partial file; the message asks the user to check again
            // instead of reusing an old file.
            file.delete();
            sendStatus("error", describeDownloadError(e) +
                "。本次安装包未完整下载，请重新检查更新后下载，不要使用旧文件代替。", -1, label, log, true);
        } finally {
            operationRunning = false;
        }
    }

    /**
     * Holds the `ColorPicker` class lock, so the currency check, the notification and the
     * follow-up broadcast happen under the lock that other holders of it also take. Notification
     * id 2 and request code 2 are fixed, so a newer notice replaces an older one.
     */
    private void showUpdateNotification(String verName, String log, String channel) {
        synchronized (ColorPicker.class) {
            if (!canProceed(false)) return;
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Notification channels exist only from API 26; creating one with an existing id again
            // is allowed, so this runs on every call.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel nc = new NotificationChannel("startx-ota", "吉+ 更新", NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(nc);
            }
            Intent it = new Intent(context, MainActivity.class);
            PendingIntent pi = PendingIntent.getActivity(context, 2, it, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(context, "startx-ota");
            else b = new Notification.Builder(context);
            String text = log.length() == 0 ? "新版本 " + verName : log;
            nm.notify(2, b.setContentTitle("吉+ " + verName + " · " + ColorPicker.channelLabel(channel)).setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentIntent(pi).setAutoCancel(true).build());
            // This extra broadcast carries only the channel state, revision and message, with no
            // `state` extra.
            if (currentChannel == null || !currentChannel.isCurrent(context)) return;
            Intent broadcast = new Intent("com.lanvevio.jiplus.UPDATE");
            currentChannel.writeTo(broadcast);
            broadcast.setPackage(context.getPackageName());
            broadcast.putExtra("automaticRevision", automaticRevision);
            broadcast.putExtra("msg", "发现新版本 " + verName + (log.length() == 0 ? "" : " · " + log));
            context.sendBroadcast(broadcast);
        }
    }

    /**
     * Backs up the configuration first and stops if that fails. The package is exposed through the
     * app's `apkprovider` content authority with a one-off read grant. `ClipData` is set so the
     * grant also covers the URI there. An explicit installer component is used only when both its
     * package and class names are non-empty.
     */
    private void openSystemInstaller(File file, String packName, String clsName) {
        if (currentChannel == null || !currentChannel.isCurrent(context)) return;
        if (!backupConfig()) return;
        cacheDownloadedFile(file);
        if (!currentChannel.isCurrent(context)) return;
        try {
            Uri authority = new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".apkprovider")
                .appendPath(file.getName()).build();
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(authority, "application/vnd.android.package-archive");
            it.setClipData(ClipData.newRawUri("吉+ 更新包", authority));
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (packName != null && packName.length() > 0 && clsName != null && clsName.length() > 0) it.setComponent(new ComponentName(packName, clsName));
            // The attempt is recorded before the installer starts, because a successful install
            // can end this process before any later line runs; the next start then verifies it.
            saveInstallAttempt();
            context.startActivity(it);
            // The label shown to the user depends only on whether the chosen installer package
            // name contains "evcc".
            String tag = packName != null && packName.contains("evcc") ? "EVCC" : "系统安装器";
            logMessage("已打开" + tag);
            sendStatus("installing", "已打开" + tag + "，请确认安装。\n\n" + manualInstallHint, 100, "", "", true);
        } catch (Exception e) {
            logMessage("打开系统安装器失败: " + e.getMessage());
            // The installer never started, so the recorded attempt is removed to keep the next
            // start from reporting a false failure.
            clearInstallAttempt();
            reportInstallFailed("无法打开安装器。");
        }
    }

    /**
     * Falls back to the exception's simple class name when it has no message, so a status line
     * never ends empty.
     */
    private static String exceptionMessage(Exception e) {
        String m = e == null ? "" : e.getMessage();
        return m == null || m.length() == 0 ? e.getClass().getSimpleName() : m;
    }

    static String describeDownloadError(Exception e) {
        // An "HTTP 410" message gets its own text asking for a fresh check; otherwise network
        // causes are preferred over the raw message.
        if (exceptionMessage(e).contains("HTTP 410")) return "安装包已更新，请重新检查更新后下载";
        String network = findNetworkErrorMessage(e);
        return network == null ? "下载更新失败: " + exceptionMessage(e) : network;
    }

    static String checkErrorMessage(Exception e) {
        String network = findNetworkErrorMessage(e);
        return network == null ? "检查更新失败: " + exceptionMessage(e) : network;
    }

    /**
     * Automatic calls are ignored while automatic updates are off. Channel state and automatic
     * revision are captured now, on the caller's thread, so the worker can detect a change made
     * before it runs. User checks are never deduplicated.
     */
    public void checkUpdate(boolean fromUser) {
        if (!fromUser && !ColorPicker.isAutomatic(context)) return;
        ColorPicker.UpdateState state = ColorPicker.getState(context);
        long revision = ColorPicker.getAutomaticRevision(context);
        Runnable check = () -> startCheck(state, fromUser, revision);
        if (fromUser) postToWorker(check);
        else postIfNotScheduled(state, revision, check);
    }

    private void startCheck(ColorPicker.UpdateState state, boolean fromUser, long revision) {
        if (!state.isCurrent(context) ||
            (!fromUser && !ColorPicker.isAutomaticRevisionCurrent(context, revision))) return;
        currentChannel = state;
        // User checks clear the revision, so `canProceed` skips the automatic revision test for
        // them.
        automaticRevision = fromUser ? -1 : revision;
        checkForUpdate(fromUser);
    }

    public void downloadUpdate(String apkUrl, String sha256, String version, String changelog) {
        ColorPicker.UpdateState state = ColorPicker.getState(context);
        postToWorker(new Runnable() {
            @Override public void run() {
                if (!state.isCurrent(context)) return;
                currentChannel = state;
                downloadAndVerify(apkUrl, sha256, version, changelog);
            }
        });
    }

    /**
     * Runs on the worker with the cached check result; see `restartDownload`.
     */
    public void retryDownload() { postToWorker(() -> restartDownload()); }
    public void openInstallerDefault() { openInstaller("", ""); }

    public void openInstaller(String pkg, String cls) {
        ColorPicker.UpdateState state = ColorPicker.getState(context);
        postToWorker(new Runnable() {
            @Override public void run() {
                if (!state.isCurrent(context)) return;
                currentChannel = state;
                File f = findDownloadedApk();
                if (f == null) { sendStatus("error", "安装包不存在，请重新检查更新", -1, "", "", true); return; }
                openSystemInstaller(f, pkg, cls);
            }
        });
    }

    public void installViaAdb() {
        ColorPicker.UpdateState state = ColorPicker.getState(context);
        postToWorker(() -> runAdbInstall(state));
    }

    /**
     * A pending install record takes priority: it is verified and reported, and no automatic check
     * is queued on this call.
     */
    public void resumeOnStart() {
        if (!ColorPicker.getPrefs(context).getString(
            "installAttemptSha", "").isEmpty()) {
            ColorPicker.UpdateState state = ColorPicker.getState(context);
            postToWorker(() -> resumePendingInstall(state));
            return;
        }
        if (!ColorPicker.isAutomatic(context)) return;
        ColorPicker.UpdateState state = ColorPicker.getState(context);
        long revision = ColorPicker.getAutomaticRevision(context);
        postIfNotScheduled(state, revision,
            () -> checkAvailableUpdate(state, revision));
    }

    private void resumePendingInstall(ColorPicker.UpdateState state) {
        if (!state.isCurrent(context)) return;
        currentChannel = state;
        verifyInstallAttempt();
    }

    /**
     * After a pending install has been handled, a cached result that is still current and strictly
     * newer than the installed build is broadcast again without network access. Otherwise the
     * cache is cleared and a full automatic check runs.
     */
    private void checkAvailableUpdate(ColorPicker.UpdateState state, long revision) {
        if (!state.isCurrent(context) ||
            !ColorPicker.isAutomaticRevisionCurrent(context, revision)) return;
        currentChannel = state;
        automaticRevision = revision;
        if (verifyInstallAttempt()) return;
        if (availableChannel != null && availableChannel.sameAs(state) &&
            availableChannel.isCurrent(context) &&
            availableVersionCode > AppInfo.getVersionCode(context) &&
            availableApkUrl.length() > 0 && availableVersionName.length() > 0) {
            broadcastState("available",
                "发现" + ColorPicker.channelLabel(availableChannelName) +
                    "新版本 v" + availableVersionName,
                0, availableVersionName, availableChangelog, availableApkUrl,
                availableSha256, false, false, availableChannelName);
            return;
        }
        resetAvailable();
        checkForUpdate(false);
    }

    public void stageManualInstallAsync() {
        ColorPicker.UpdateState state = ColorPicker.getState(context);
        postToWorker(new Runnable() {
            @Override public void run() {
                if (!state.isCurrent(context)) return;
                currentChannel = state;
                File f = findDownloadedApk();
                if (f == null) { sendStatus("error", "没有可保存的安装包，请先检查更新", -1, "", "", true); return; }
                stageForManualInstall(f);
            }
        });
    }

    /**
     * Sets the flag first, so posts and queued tasks stop. It also closes any live ADB session and
     * asks the worker looper to finish the task it is running.
     */
    public void shutdown() {
        synchronized (this) {
            shutdown = true;
            AdbSession session = activeAdbSession;
            if (session != null) session.close();
            if (workerThread != null) workerThread.quitSafely();
        }
    }

    /**
     * Needs a verified download and a successful backup. The APK is copied to cache under a
     * per-user name, and the copy is hashed against the recorded SHA-256. Then the package is
     * installed over the current one with `-r` for the current user. `LinkageError` is caught too,
     * so missing ADB library classes end in an install-failed report instead of killing the
     * worker.
     */
    private void runAdbInstall(ColorPicker.UpdateState state) {
        if (!state.isCurrent(context)) return;
        currentChannel = state;
        File source = findDownloadedApk();
        if (source == null) { sendStatus("error", "安装包不存在或校验失败，请重新检查更新并下载", -1, "", "", true); return; }
        if (!backupConfig()) return;
        cacheDownloadedFile(source);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Android user id is the app uid divided by 100000.
        File tempApk = new File(context.getCacheDir(),
            "jiplus-update-u" + android.os.Process.myUid() / 100000 + ".apk");
        try (AdbSession session = new AdbSession(context, false)) {
            activeAdbSession = session;
            // Closes the session if the install has not finished after two minutes.
            Runnable timeout = session::close;
            // The timeout runs on the main looper, so it can close a session whose connect or
            // install blocks this worker thread.
            mainHandler.postDelayed(timeout, 120_000);
            try {
                sendStatus("adb_installing", "正在连接本机 ADB；如车机出现调试授权提示，请允许吉+。",
                    -1, "", "", true);
                session.connectSecure(AdbKeyStore.loadOrCreate(context), () -> { }, 45_000);
                // Returning here still runs both finally blocks, which cancel the timeout, clear
                // the session field and delete the temporary copy.
                if (!state.isCurrent(context)) return;
                try (FileInputStream input = new FileInputStream(source);
                     FileOutputStream output = new FileOutputStream(tempApk)) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                String sha256 = ColorPicker.getPrefs(context).getString("downloadSha", "");
                // Hashing the copy catches a copy that differs from the verified file before it is
                // handed to ADB.
                if (!AppInfo.sha256Hex(tempApk).equals(sha256)) {
                    throw new IOException("安装包校验失败");
                }
                saveInstallAttempt();
                sendStatus("adb_installing", "正在通过 ADB 覆盖安装，请稍候；完成后吉+可能自动关闭。",
                    -1, "", "", true);
                new AdbConnectionDadb(session.getConnection()).install(
                    tempApk, "-r", "--user", String.valueOf(android.os.Process.myUid() / 100000));
                // The install call returned, so the result is known in this process and the
                // restart record is no longer needed.
                clearInstallAttempt();
                sendStatus("installed", "ADB 已完成覆盖安装，请重新打开吉+。",
                    100, "", "", true);
            } finally {
                mainHandler.removeCallbacks(timeout);
            }
        } catch (Exception | LinkageError e) {
            clearInstallAttempt();
            logMessage("ADB 安装未完成：" + e.getMessage());
            reportInstallFailed("ADB 安装未能确认完成。请确认本机 ADB 已开启并已授权吉+。");
        } finally {
            activeAdbSession = null;
            tempApk.delete();
        }
    }

    /**
     * Backs up the configuration, then saves the package to public storage. Success is judged by
     * whether the store now reports a public file name, and the store's status text is sent either
     * way.
     */
    private void stageForManualInstall(File source) {
        if (!backupConfig()) return;
        cacheDownloadedFile(source);
        boolean saved = new UpdatePackageStore(context).getPublicDownloadName() != null;
        sendStatus(saved ? "manual_ready" : "error",
            manualInstallHint, saved ? 100 : -1, "", "", true);
    }

    /**
     * Walks the cause chain and returns the first network message it recognizes, or null when none
     * matches. Besides the three exception types, class names and message texts are matched, which
     * also catches host-resolution failures wrapped in other exception types.
     */
    static String findNetworkErrorMessage(Exception e) {
        Throwable cur = e;
        while (cur != null) {
            if (cur instanceof UnknownHostException) return "当前没有网络，连不上更新服务器";
            if (cur instanceof SocketTimeoutException) return "连接超时，请检查网络后重试";
            if (cur instanceof ConnectException) return "连不上更新服务器，请检查网络后重试";
            String name = cur.getClass().getName();
            String msg = cur.getMessage() == null ? "" : cur.getMessage();
            if (name.contains("UnknownHost") || msg.contains("Unable to resolve host") ||
                msg.contains("No address associated")) return "当前没有网络，连不上更新服务器";
            cur = cur.getCause();
        }
        return null;
    }
}
