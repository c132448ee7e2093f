/*
 * Mediates volume-group reads and writes through a session-bound backend, checking the session
 * before and after each backend call. Group reads are spaced 550 ms after the previous read
 * started and after the last write. The last fetched group is cached with the session it came
 * from. A failure while a request is in flight bumps sessionVersion. adjustVolume and setVolume
 * take the version the caller saw from getSessionVersion, and a mismatch refuses the write until
 * the caller reads the version again.
 */
package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccVolumeAdjustRequest;
import com.valrivex.evcc.evccapi.EvccVolumeGroupState;
import com.valrivex.evcc.evccapi.EvccVolumeGroupsResult;
import com.valrivex.evcc.evccapi.EvccVolumeSetRequest;
import com.valrivex.evcc.evccapi.EvccVolumeWriteResult;

import java.util.HashSet;
import java.util.UUID;

/** Reads and writes EVCC volume groups with rate limiting and session checks. */
final class VolumeGroupController {
    /**
     * The same 550 ms spacing applies after a read starts and after a write.
     */
    private static final long MIN_MAIN_WRITE_MS = 550L;
    /**
     * A list with more groups than this is rejected as malformed.
     */
    private static final int MAX_ENUMERATED_GROUPS = 256;

    interface Clock { long currentTime(); }
    private final Clock clock;

    VolumeGroupController(Clock clock) { this.clock = clock; }
    /**
     * Starting at -1000 puts the write-based cooldown at -450, so with a clock at zero or later
     * the first read is never blocked.
     */
    private long lastWriteTime = -1000L, readBlockedUntil = 0L;
    /**
     * Holds the session of the last successful fetchGroup. Null after invalidate, which makes
     * adjustVolume fetch again.
     */
    private String sessionId;
    private volatile CachedGroup cachedGroup;
    private volatile long sessionVersion;

    /** Session-bound access to the EVCC volume service. */
    interface VolumeBackend {
        String getSessionId();
        boolean isStillCurrent();
        /**
         * A non-null return is a user-facing message, and checkSession throws it.
         */
        String pendingError(boolean allowAutomaticRenewal);
        EvccVolumeGroupsResult fetchGroupList() throws Exception;
        EvccVolumeGroupState fetchGroup(int groupId) throws Exception;
        EvccVolumeWriteResult adjust2(EvccVolumeAdjustRequest request) throws Exception;
        EvccVolumeWriteResult setVolumeRequest(EvccVolumeSetRequest request) throws Exception;
    }

    /**
     * The message is the user-facing text shown for the failure.
     */
    @SuppressWarnings("serial")
    static final class VolumeException extends Exception {
        VolumeException(String message) { super(message); }
    }

    /**
     * Pairs a fetched group with the session id it was read under.
     */
    static final class CachedGroup {
        final String sessionId;
        final EvccVolumeGroupState group;
        CachedGroup(String sessionId, EvccVolumeGroupState group) {
            this.sessionId = sessionId; this.group = group;
        }
    }

    /**
     * A pending error is reported before the currency check, so it takes precedence.
     */
    private void checkSession(VolumeBackend backend, boolean allowAutomaticRenewal)
            throws VolumeException {
        String pendingError = backend.pendingError(allowAutomaticRenewal);
        if (pendingError != null) throw new VolumeException(pendingError);
        if (!backend.isStillCurrent()) {
            throw new VolumeException("操作已取消：车型、设备、音量配置或 EVCC 会话已变化");
        }
    }

    /**
     * Any status not listed here, including null and "UNAVAILABLE", maps to the generic
     * unavailable message.
     */
    static String errorMessageFor(String status) {
        if ("UNSUPPORTED".equals(status)) return "当前 EVCC 或本车暂不支持音量组，请检查 EVCC 版本（需 3.2.17 或更新）";
        if ("PERMISSION_DENIED".equals(status)) return "请到 EVCC 为吉+勾选音量读取、音量控制并保存，再返回重试";
        if ("NOT_FOUND".equals(status)) return "所选音量组已不存在，请到设置 → 媒体音量重新选择";
        if ("INVALID_ARGUMENT".equals(status)) return "音量参数无效，请重新选择音量组";
        if ("RATE_LIMITED".equals(status)) return "音量操作太快，请稍后再操作";
        if ("TIMEOUT".equals(status)) return "音量操作超时，结果尚未确认；请读取当前值后再操作";
        if ("SESSION_CLOSED".equals(status)) return "EVCC 授权会话已结束，请等待重新连接后再操作";
        if ("FAILED".equals(status)) return "音量操作失败，请读取当前值后再操作";
        return "本车音量服务暂不可用，请检查 EVCC 后重试";
    }

    /**
     * For example, id 3, AVAILABLE, min 0, max 30 and current 12 is usable. The same group with
     * current 31 is not.
     */
    static boolean isGroupUsable(EvccVolumeGroupState group, int expectedGroupId) {
        return group != null && "AVAILABLE".equals(group.status) && group.groupId == expectedGroupId
                && expectedGroupId >= 0 && group.min <= group.max
                && group.current >= group.min && group.current <= group.max;
    }

    /**
     * Adjusts the selected group by a relative step count. Any failure after the request starts
     * invalidates the cached session and advances the session version.
     */
    void adjustVolume(VolumeBackend backend, int selectedGroupId, int steps,
                      long observedSessionVersion)
            throws Exception {
        checkSession(backend, true);
        // A different version means a failure happened after the caller last read it, so the
        // result of that attempt is unknown.
        if (sessionVersion != observedSessionVersion) {
            throw new VolumeException("上次音量操作结果未确认，请重新操作");
        }
        if (selectedGroupId < 0) throw new VolumeException("请先在设置中选择本车的媒体音量组");
        // Zero steps return before any backend call or cooldown.
        if (steps == 0) return;
        // A new or cleared session triggers a fresh read, which is subject to the read cooldown
        // and invalidates on failure.
        if (!backend.getSessionId().equals(sessionId)) {
            fetchGroup(backend, selectedGroupId);
        }
        // Checked again because the fetch may have taken long enough for the session to change.
        checkSession(backend, true);
        String requestId = UUID.randomUUID().toString();
        try {
            // The time is stamped before the call, so even a failed write delays the next read.
            lastWriteTime = clock.currentTime();
            EvccVolumeWriteResult result = backend.adjust2(
                    new EvccVolumeAdjustRequest(requestId, selectedGroupId, steps, false));
            checkSession(backend, true);
            if (result == null) throw new VolumeException(errorMessageFor("UNAVAILABLE"));
            if (!"OK".equals(result.status))
                throw new VolumeException(errorMessageFor(result.status));
            // The reply must echo this request id and group, and its target must lie within the
            // min..max range it reports.
            if (!requestId.equals(result.requestId) || result.groupId != selectedGroupId
                    || result.min > result.max || result.target < result.min
                    || result.target > result.max) {
                throw new VolumeException("音量返回数据异常；请读取当前值后再操作");
            }
        } catch (Exception e) {
            invalidate();
            throw e;
        }
    }

    long getSessionVersion() { return sessionVersion; }

    /**
     * Clears the session and cache and advances the version, so callers holding the old version
     * are refused.
     */
    void invalidate() {
        sessionId = null; cachedGroup = null; sessionVersion++;
    }

    CachedGroup getCachedGroup() { return cachedGroup; }

    EvccVolumeGroupsResult fetchGroups(VolumeBackend backend) throws Exception {
        checkSession(backend, false);
        // Failing on cooldown does not invalidate anything.
        if (remainingReadCooldown() > 0L) throw new VolumeException("音量读取较频繁，请稍后重试");
        // Set before the backend call, so a failed read still blocks the next one.
        readBlockedUntil = clock.currentTime() + MIN_MAIN_WRITE_MS;
        EvccVolumeGroupsResult result = backend.fetchGroupList();
        checkSession(backend, false);
        if (result == null) throw new VolumeException(errorMessageFor("UNAVAILABLE"));
        if (!"AVAILABLE".equals(result.status))
            throw new VolumeException(errorMessageFor(result.status));
        if (result.groups.size() > MAX_ENUMERATED_GROUPS) {
            throw new VolumeException("音量组数据异常");
        }
        final HashSet<Integer> enumerated = new HashSet<>();
        // Null entries, negative ids and duplicate ids all reject the whole list.
        for (EvccVolumeGroupState group : result.groups) {
            if (group == null || group.groupId < 0 || !enumerated.add(group.groupId))
                throw new VolumeException("音量组数据异常");
        }
        return result;
    }

    /**
     * Session or cooldown failures before the try leave the cache untouched. Failures after the
     * request starts invalidate it.
     */
    EvccVolumeGroupState fetchGroup(VolumeBackend backend, int selectedGroupId) throws Exception {
        checkSession(backend, false);
        if (remainingReadCooldown() > 0L) throw new VolumeException("音量读取较频繁，请稍后重试");
        readBlockedUntil = clock.currentTime() + MIN_MAIN_WRITE_MS;
        EvccVolumeGroupState group;
        try {
            group = backend.fetchGroup(selectedGroupId);
            checkSession(backend, false);
            if (!isGroupUsable(group, selectedGroupId)) {
                String message;
                if (group != null && "AVAILABLE".equals(group.status)) {
                    message = "音量组数据异常，请重新选择";
                } else {
                    message = errorMessageFor(group == null ? "UNAVAILABLE" : group.status);
                }
                throw new VolumeException(message);
            }
        } catch (Exception e) {
            invalidate();
            throw e;
        }
        // Remember which session the cached group belongs to.
        sessionId = backend.getSessionId();
        String snapshotSession = backend.getSessionId();
        cachedGroup = new CachedGroup(snapshotSession, group);
        return group;
    }

    /**
     * For example, readBlockedUntil 1000 and lastWriteTime 800 give max(1000, 1350) = 1350, so at
     * 1200 the remaining cooldown is 150.
     */
    long remainingReadCooldown() {
        long nextRead = Math.max(readBlockedUntil, lastWriteTime + MIN_MAIN_WRITE_MS);
        return Math.max(0L, nextRead - clock.currentTime());
    }

    /** Synchronizes the fetched absolute state, then writes only an explicit selected target. */
    void setVolume(VolumeBackend backend, int selectedGroupId, int targetVolume,
                   long observedSessionVersion)
            throws Exception {
        checkSession(backend, true);
        if (sessionVersion != observedSessionVersion) {
            throw new VolumeException("音量会话已改变，请重新操作");
        }
        if (selectedGroupId < 0) throw new VolumeException("请先明确选择本车媒体音量组");
        // Reads a fresh absolute state first. This step can throw on cooldown and invalidates on a
        // failed read.
        EvccVolumeGroupState group = fetchGroup(backend, selectedGroupId);
        // For example, with min 0 and max 30 a target of 31 is refused before any write, without
        // invalidating.
        if (!isGroupUsable(group, selectedGroupId)
                || targetVolume < group.min || targetVolume > group.max) {
            throw new VolumeException("目标音量超出本车范围 " + group.min + "～" + group.max);
        }
        checkSession(backend, true);
        String requestId = UUID.randomUUID().toString();
        try {
            lastWriteTime = clock.currentTime();
            EvccVolumeWriteResult result = backend.setVolumeRequest(
                    new EvccVolumeSetRequest(requestId, selectedGroupId, targetVolume, false));
            checkSession(backend, true);
            if (result == null || !"OK".equals(result.status)) {
                throw new VolumeException(errorMessageFor(
                        result == null ? "UNAVAILABLE" : result.status));
            }
            // The receipt must report exactly the requested target for this request and group,
            // inside its reported range.
            if (!requestId.equals(result.requestId) || result.groupId != selectedGroupId
                    || result.target != targetVolume
                    || result.min > targetVolume || result.max < targetVolume) {
                throw new VolumeException("音量设值回执异常，请读取实际值");
            }
        } catch (Exception e) {
            invalidate();
            throw e;
        }
    }
}
