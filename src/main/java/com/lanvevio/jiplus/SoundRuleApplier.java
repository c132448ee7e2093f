/*
 * Works on the CP only through shell commands. readSoundState reads mountinfo and the sound file
 * to produce a SoundState. applyAll and applySingle take such states plus the desired bytes,
 * upload blobs and a generated apply.sh, record the job in preferences under keyPrefix and launch
 * the script in the background. queryJobStatus reads that record back against the current boot id
 * and file hashes. It clears the record once the job reaches a final result or the CP has
 * rebooted. While a record exists, applyRules refuses new work.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Applies tmpfs sound overlays on the CP through shell jobs, serialized by a shared static lock; the pending job is tracked in preferences. */
final class SoundRuleApplier {
    /**
     * Static, so every instance in the process shares it, even instances with different keyPrefix
     * values.
     */
    private static final Object LOCK = new Object();
    private final Context context;
    final RootSshSession shell;
    private final SharedPreferences prefs;
    private final String keyPrefix;

    /**
     * Uses commit so the outcome is known immediately, and turns failure into an IOException. The
     * .index and .expected keys are removed too, because queryJobStatus reads them as a fallback
     * when .expectedList is absent.
     */
    private void clearRecords() throws IOException {
        if (!prefs.edit().remove(keyPrefix + ".job").remove(keyPrefix + ".boot").remove(keyPrefix + ".index")
                .remove(keyPrefix + ".expected").remove(keyPrefix + ".expectedList").commit()) {
            throw new IOException("任务记录保存失败");
        }
    }

    /**
     * Requires a snapshot whose int value is 4, whose double value is exactly 0, and whose
     * timestamp is no more than 1500 ms behind elapsedRealtime. For example, 10_000_000_000 ns is
     * 10000 ms, and a clock reading of 11600 gives 1600 > 1500, so it throws. The finally block
     * disconnects the reader on every path.
     */
    static void checkReady(Context context) throws Exception {
        CarPropertyReader reader = new CarPropertyReader(context);
        try {
            CarPropertyReader.PropertyReading snapshot = reader.readSnapshot();
            if (snapshot.intValue == null || snapshot.intValue != 4 || snapshot.doubleValue == null
                    || snapshot.doubleValue != 0D
                    || SystemClock.elapsedRealtime() - snapshot.timestampNanos / 1_000_000L > 1500L) {
                throw new IOException("未取得新鲜 P 挡和零车速，未提交；请检查本车状态读取");
            }
        } finally {
            reader.disconnectCar();
        }
    }

    /**
     * As built by readSoundState: bytes is the original sound, currentHash is the hash of the live
     * file, expectedHash is the blob hash of an existing overlay or empty, and bootId is the boot
     * id when the state was read.
     */
    static final class SoundState {
        final int index;
        final byte[] bytes;
        final String currentHash;
        final String expectedHash;
        final String bootId;

        SoundState(int index, byte[] bytes, String currentHash, String expectedHash, String bootId) {
            this.index = index;
            this.bytes = bytes;
            this.currentHash = currentHash;
            this.expectedHash = expectedHash;
            this.bootId = bootId;
        }
    }

    private String applyRules(List<SoundState> states, List<byte[]> desired,
                              java.util.function.BooleanSupplier stillEligible) throws Exception {
        // states and desired are paired by position; a null desired entry asks for the original to
        // be restored.
        if (states.isEmpty() || states.size() != desired.size()) {
            throw new IOException("没有待应用的声音规则");
        }
        // Refuses to start while a recorded job is unresolved; only queryJobStatus clears that
        // record.
        String unresolved = prefs.getString(keyPrefix + ".job", "");
        if (!unresolved.isEmpty()) {
            throw new IOException("有未核对任务，请先核对上次结果");
        }
        if (!BoolUtils.evaluate(stillEligible) || !LicenseManager.isLicensed(context)) {
            throw new IOException("车型或授权状态已变化");
        }
        List<SoundJobScript.SoundChange> changes = new ArrayList<>();
        Map<String, byte[]> blobs = new HashMap<>();
        JSONArray expectedList = new JSONArray();
        String bootId = bootId();
        for (int i = 0; i < states.size(); i++) {
            SoundState state = states.get(i);
            byte[] rule = desired.get(i);
            // Every state must come from the current boot, because a reboot drops the tmpfs
            // overlays the states describe.
            if (!bootId.equals(state.bootId)) {
                throw new IOException("CP 已重启，请重新读取");
            }
            // Here currentHash is the hash of the original bytes, not the live file. An empty
            // desiredHash marks a restore.
            String currentHash = WavTrack.sha256Hex(state.bytes);
            String desiredHash = rule == null ? "" : WavTrack.sha256Hex(rule);
            if (rule != null) {
                if (new WavTrack(rule).channels != new WavTrack(state.bytes).channels) {
                    throw new IOException("声道不匹配");
                }
                // Keyed by hash, so identical replacements for several indices are uploaded once.
                blobs.put(desiredHash, rule);
            }
            // A change is queued when there is a replacement or an existing overlay to remove, and
            // the live file differs from the desired hash. Because an empty desiredHash never
            // equals a stored hash, every overlaid index asked to restore is queued. The expected
            // hash afterwards is the original's hash on restore and the replacement's hash
            // otherwise.
            if ((rule != null || !state.expectedHash.isEmpty()) && !desiredHash.equals(state.currentHash)) {
                changes.add(new SoundJobScript.SoundChange(state.index, state.currentHash, currentHash,
                        desiredHash, state.expectedHash));
                expectedList.put(new JSONObject().put("index", state.index).put("hash", rule == null ? currentHash : desiredHash));
            }
        }
        if (changes.isEmpty()) {
            return "无需更改";
        }
        String jobId = UUID.randomUUID().toString();
        String jobDir = "/run/jiplus-sounds/jobs/" + jobId;
        // Under set -e the first failing step stops this command. It needs /run to be a tmpfs in
        // mountinfo, refuses symlinks at the working paths, and creates the job directory without
        // -p so an existing one fails. It also checks that the tools the job script uses exist.
        shell.execForText("set -e; awk '$5==\"/run\" && / - tmpfs / {ok=1} END {exit !ok}' /proc/self/mountinfo; umask 077; test ! -L /run/jiplus-sounds; mkdir -p /run/jiplus-sounds/blobs /run/jiplus-sounds/jobs; test ! -L /run/jiplus-sounds/blobs; test ! -L /run/jiplus-sounds/jobs; test ! -L /run/jiplus-sounds/state; mkdir " + jobDir + "; command -v timeout >/dev/null; command -v sha256sum >/dev/null; command -v mount >/dev/null; command -v systemctl >/dev/null");
        for (Map.Entry<String, byte[]> blob : blobs.entrySet()) {
            // Each blob is written to one temporary name in the job directory. Its hash is then
            // checked on the CP, it is made read-only and it is moved to blobs/<hash>.wav. The
            // loop is sequential, so the temporary name is never shared by two uploads at once.
            shell.execCommand("umask 077; cat > " + jobDir + "/audio.wav", blob.getValue(), 1024);
            shell.execForText("test \"$(sha256sum " + jobDir + "/audio.wav | cut -d ' ' -f 1)\" = "
                    + blob.getKey() + " && chmod 0444 " + jobDir + "/audio.wav && mv " + jobDir
                    + "/audio.wav /run/jiplus-sounds/blobs/" + blob.getKey() + ".wav");
        }
        shell.execCommand("umask 077; cat > " + jobDir + "/apply.sh", SoundJobScript.buildScript(
                jobId, bootId, changes).getBytes(StandardCharsets.UTF_8), 1024);
        // Readiness, eligibility and license are checked again after the upload, so a state change
        // during a long upload stops the job before anything is recorded or launched.
        checkReady(context);
        if (!BoolUtils.evaluate(stillEligible) || !LicenseManager.isLicensed(context)) {
            throw new IOException("车型或授权状态变化，未提交");
        }
        // The record is saved before launch. If saving fails, nothing runs; if the app dies after
        // launch, queryJobStatus can still find the job.
        if (!prefs.edit().putString(keyPrefix + ".job", jobId).putString(keyPrefix + ".boot", bootId)
                .putString(keyPrefix + ".expectedList", expectedList.toString()).commit()) {
            throw new IOException("任务记录保存失败，未提交");
        }
        // The HUP trap, nohup and & let the script outlive this shell session; its output goes to
        // the job's log file.
        shell.execForText("trap '' HUP; nohup /bin/sh " + jobDir + "/apply.sh > " + jobDir
                + "/log 2>&1 < /dev/null &");
        // Polls once a second for up to 45 s and returns the first status other than RUNNING or
        // UNKNOWN. On timeout the record stays, so later applies are refused until queryJobStatus
        // resolves it.
        for (int i = 0; i < 45; i++) {
            Thread.sleep(1000);
            String status = queryJobStatus();
            if (!status.equals("RUNNING") && !status.equals("UNKNOWN")) {
                return status;
            }
        }
        return "UNKNOWN";
    }

    String applySingle(SoundState state, byte[] desired, java.util.function.BooleanSupplier stillEligible)
            throws Exception {
        return applyAll(java.util.Collections.singletonList(state),
                java.util.Collections.singletonList(desired), stillEligible);
    }

    String applyAll(List<SoundState> states, List<byte[]> desired, java.util.function.BooleanSupplier stillEligible)
            throws Exception {
        // The lock covers the whole apply, including the polling, so two applies never interleave
        // uploads or job records.
        synchronized (LOCK) {
            return applyRules(states, desired, stillEligible);
        }
    }

    String bootId() throws Exception {
        String bootId = shell.execForText("cat /proc/sys/kernel/random/boot_id").trim();
        // Accepts only 36 characters of hex digits and dashes, because the id is compared and
        // embedded into the generated script.
        if (!bootId.matches("[0-9a-f-]{36}")) {
            throw new IOException("CP 启动标识不可读");
        }
        return bootId;
    }

    SoundState readSoundState(int index) throws Exception {
        String path = SoundJobScript.soundName(index);
        String bootId = bootId();
        String[] records = shell.execForText("cat /proc/self/mountinfo").split("\n");
        String blobHash = "";
        int mountCount = 0;
        for (String record : records) {
            // In mountinfo, field 3 is the mount's root within its filesystem and field 4 is the
            // mount point; a record with fewer than 6 fields is treated as unreadable.
            String[] fields = record.split(" ");
            if (fields.length < 6) {
                throw new IOException("挂载信息不完整");
            }
            // Any mount on a parent directory of the sound path, other than /, makes ownership of
            // the path unclear, so reading stops.
            if (!fields[4].equals("/") && !fields[4].equals(path) && path.startsWith(fields[4] + "/")) {
                throw new IOException("声音目录存在父级挂载，不能判断归属");
            }
            // A mount exactly at the path must come from this tool's blob store. With /run as the
            // tmpfs, a blob shows as root /jiplus-sounds/blobs/<hash>.wav, and the hash is cut out
            // from between that prefix and the suffix.
            if (fields[4].equals(path)) {
                mountCount++;
                if (!fields[3].startsWith("/jiplus-sounds/blobs/") || !fields[3].endsWith(".wav")) {
                    throw new IOException("存在其他工具的声音覆盖，请先在原工具恢复");
                }
                blobHash = fields[3].substring("/jiplus-sounds/blobs/".length(),
                        fields[3].length() - ".wav".length());
                if (!SoundJobScript.isSha256(blobHash)) {
                    throw new IOException("覆盖来源无法核验");
                }
            }
        }
        // One overlay is expected at most; two mounts at the same path mean a stacked overlay.
        if (mountCount > 1) {
            throw new IOException("检测到叠加覆盖，请先恢复");
        }
        // The path must be a regular file, not a symlink, whose canonical path is itself.
        shell.execForText("test -f " + path + " && test ! -L " + path
                + " && test \"$(readlink -f " + path + ")\" = " + path);
        // Reads are capped at 6291456 bytes (6 MiB). Constructing WavTrack only checks that the
        // bytes parse, and the object is discarded.
        byte[] current = shell.execCommand("cat " + path, null, 6291456);
        new WavTrack(current);
        // Without an overlay the live file is the original; with one, the original comes from the
        // state directory the job script keeps.
        byte[] original = blobHash.isEmpty() ? current
                : shell.execCommand("cat /run/jiplus-sounds/state/" + index + "/original.wav", null, 6291456);
        new WavTrack(original);
        // With an overlay, the live bytes must hash to the blob name, and state/<index>/current
        // must name that same blob.
        if (!blobHash.isEmpty() && (!WavTrack.sha256Hex(current).equals(blobHash)
                || !shell.execForText("cat /run/jiplus-sounds/state/" + index + "/current")
                .trim().equals(blobHash))) {
            throw new IOException("吉+覆盖记录不一致，请先核对未完成任务");
        }
        // The boot id is read again at the end, so a reboot in the middle of these reads is
        // caught.
        if (!bootId.equals(bootId())) {
            throw new IOException("CP 已重启，请重新读取");
        }
        return new SoundState(index, original, WavTrack.sha256Hex(current), blobHash, bootId);
    }

    /**
     * Returns a message when there is no job or the CP has rebooted; otherwise it returns the
     * result token the script wrote, or UNKNOWN.
     */
    String queryJobStatus() throws Exception {
        String jobId = prefs.getString(keyPrefix + ".job", "");
        if (jobId.isEmpty()) {
            return "无待核对任务";
        }
        // The job id goes into shell paths, so only UUID-shaped values are used.
        if (!jobId.matches("[0-9a-f-]{36}")) {
            throw new IOException("本机任务记录损坏，请保留报告");
        }
        String recordedBoot = prefs.getString(keyPrefix + ".boot", "");
        if (!bootId().equals(recordedBoot)) {
            clearRecords();
            return "CP 已重启：临时覆盖已失效，请重新读取原声";
        }
        String result = shell.execForText("if test -f /run/jiplus-sounds/jobs/" + jobId
                + "/result; then cat /run/jiplus-sounds/jobs/" + jobId
                + "/result; else echo UNKNOWN; fi").trim();
        if (result.equals("VERIFIED")) {
            String list = prefs.getString(keyPrefix + ".expectedList", "");
            // Without .expectedList, the single .index and .expected keys are used as a one-entry
            // list.
            JSONArray verification = list.isEmpty()
                    ? new JSONArray().put(new JSONObject()
                    .put("index", prefs.getInt(keyPrefix + ".index", -1))
                    .put("hash", prefs.getString(keyPrefix + ".expected", "")))
                    : new JSONArray(list);
            for (int i = 0; i < verification.length(); i++) {
                JSONObject entry = verification.getJSONObject(i);
                String expected = entry.getString("hash");
                if (!SoundJobScript.isSha256(expected)) {
                    throw new IOException("缺少任务摘要，请保留报告");
                }
                String current = shell.execForText("sha256sum " + SoundJobScript.soundName(entry.getInt("index"))
                        + " | cut -d ' ' -f 1").trim();
                // The job finished, but the live file no longer matches, so the record is cleared
                // and the caller is told to read again.
                if (!current.equals(expected)) {
                    clearRecords();
                    return "任务曾完成，但当前声音已变化；请重新读取";
                }
            }
        }
        // Only these three results clear the record. RUNNING, UNKNOWN or any other value keeps it,
        // which keeps new applies blocked.
        if (result.equals("VERIFIED") || result.equals("FAILED_RESTORED") || result.equals("BUSY")) {
            clearRecords();
        }
        return result;
    }

    SoundRuleApplier(Context context, RootSshSession shell, SharedPreferences prefs, String keyPrefix) {
        // Stores the application context so an activity context passed in is not held by this
        // object.
        this.context = context.getApplicationContext();
        this.shell = shell;
        this.prefs = prefs;
        this.keyPrefix = keyPrefix;
    }

}
