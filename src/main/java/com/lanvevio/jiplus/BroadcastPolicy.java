/*
 * Encodes remote-control actions as strings of the form prefix plus value and validates them. It
 * checks through PackageManager whether the receiving app can accept them, and delivers them as
 * explicit broadcasts to that app's receiver. Text and audio actions are sent directly, while talk
 * start, toggle and stop requests pass through one static request tracker shared by every caller
 * in the process. Editors should call buildActionValue(prefix, value) to get the stored action
 * string; checkAvailability and dispatchAction parse that string back with prefixOf and
 * buildActionValue(action). The alias methods near the end give the same rules under other names.
 */
package com.lanvevio.jiplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

final class BroadcastPolicy {
    /**
     * Each prefix ends in a colon, so the first ':' in a stored action always closes the prefix
     * and the rest is the user value, which may itself contain colons.
     */
    static final String TTS_PREFIX = "say-tts:";
    static final String AUDIO_PREFIX = "say-audio:";
    static final String BACKGROUND_START_PREFIX = "say-background-start:";
    static final String BACKGROUND_STOP_PREFIX = "say-background-stop:";
    static final String BACKGROUND_TOGGLE_PREFIX = "say-background-toggle:";
    static final String START_TALK_PREFIX = "say-start-talk:";
    static final String STOP_TALK_PREFIX = "say-stop-talk:";
    static final String START_TALK_HINT = "Say 开始喊话和喊话开关请使用按键或功能中心，暂不支持自动执行";
    static final String PACKAGE_NAME = "com.like.say";
    static final String LEGACY_NOTICE = "旧版 Say 喊话方式已移除，请在 Say 功能中重新添加“Say 开始喊话”和“Say 停止喊话”，再重新绑定。";
    static final String MENU_LABEL = "Say 播报 / 喊话";
    static final String COMPAT_NOTE = "适配 8295 平台的领克及部分银河，具体以实车为准";
    static final String BACKGROUND_HINT =
            "由 Say 在后台采集麦克风并车外播放，开始和停止不主动切换应用。请先在 Say 完成激活、允许麦克风，并调好车外音量和麦克风增益；先低音量确认。吉+不采集麦克风。";
    static final String TOGGLE_HINT =
            "同一个按键交替请求开始和停止，跟随吉+本次操作；不代表 Say 实际已开启。若在 Say 中自行停止或启动失败，再按一次会先请求停止，之后可重新开始。吉+重启后从请求开始算起；始终可用“Say 停止喊话”结束。";
    /**
     * The order must match actionTypeNames, because a picker index from that list is turned into a
     * prefix by prefixAt.
     */
    private static final String[] SIMPLE_PREFIXES = {TTS_PREFIX, AUDIO_PREFIX};
    private static final String[] ALL_PREFIXES = {
            TTS_PREFIX,
            AUDIO_PREFIX,
            BACKGROUND_START_PREFIX,
            BACKGROUND_STOP_PREFIX,
            BACKGROUND_TOGGLE_PREFIX
    };
    /**
     * Static, so every caller shares one tracker; request ids from requestIdOf or sendTracked are
     * only meaningful to later calls on this same instance.
     */
    private static final SayBackgroundTracker requestTracker = new SayBackgroundTracker();

    /**
     * Returns the first matching prefix, or "" for null or unrecognised input. The legacy talk
     * prefixes are not in ALL_PREFIXES, so they also yield "" here.
     */
    static String prefixOf(String action) {
        if (action != null) {
            for (String prefix : ALL_PREFIXES) {
                if (action.startsWith(prefix)) {
                    return prefix;
                }
            }
        }
        return "";
    }

    /**
     * Only 0 (text) and 1 (audio) are valid; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    static String prefixAt(int index) {
        return SIMPLE_PREFIXES[index];
    }

    static String[] actionTypeNames() {
        return new String[]{"文字播报", "播放音频编号"};
    }

    /**
     * Throws for "" and for any string that is not one of the five action prefixes, so callers
     * must pass a result of prefixOf that is known to be non-empty.
     */
    static String actionLabel(String prefix) {
        switch (prefix) {
            case TTS_PREFIX:
                return "文字播报";
            case AUDIO_PREFIX:
                return "播放音频";
            case BACKGROUND_START_PREFIX:
                return "开始喊话";
            case BACKGROUND_TOGGLE_PREFIX:
                return "喊话开关";
            case BACKGROUND_STOP_PREFIX:
                return "停止喊话";
            default:
                throw new IllegalArgumentException("未知的 Say 动作");
        }
    }

    static String actionHint(String prefix) {
        switch (prefix) {
            case TTS_PREFIX:
                return "填写 1～100 个字";
            case AUDIO_PREFIX:
                return "1 为内置测试音，也可填写 Say 音频列表或广场下载中的编号";
            case BACKGROUND_START_PREFIX:
                return BACKGROUND_HINT;
            case BACKGROUND_TOGGLE_PREFIX:
                return TOGGLE_HINT + "\n" + BACKGROUND_HINT;
            case BACKGROUND_STOP_PREFIX:
                return "请求 Say 停止自己的实时喊话，不切换应用。也可用吉+“停止所有音频”停止由吉+开始的 Say 喊话。";
            default:
                throw new IllegalArgumentException("未知的 Say 动作");
        }
    }

    static boolean hasActionPrefix(String action) {
        return !prefixOf(action).isEmpty();
    }

    static boolean isBackgroundAction(String action) {
        return isBackgroundStart(action) || isBackgroundToggle(action);
    }

    static boolean isBackgroundStart(String action) {
        return BACKGROUND_START_PREFIX.equals(prefixOf(action));
    }

    static boolean isBackgroundToggle(String action) {
        return BACKGROUND_TOGGLE_PREFIX.equals(prefixOf(action));
    }

    static boolean isBackgroundStop(String action) {
        return BACKGROUND_STOP_PREFIX.equals(prefixOf(action));
    }

    static boolean isBackgroundControl(String action) {
        return isBackgroundAction(action) || isBackgroundStop(action);
    }

    /**
     * Compares the whole string with a prefix, so it expects a prefix such as prefixOf's result:
     * "say-tts:" gives true, but a full action "say-tts:hi" gives false.
     */
    static boolean isSimpleAction(String action) {
        return TTS_PREFIX.equals(action) || AUDIO_PREFIX.equals(action);
    }

    /**
     * Checked before prefixOf by checkAvailability and dispatchAction, because legacy actions
     * would otherwise fall through as unknown.
     */
    static boolean isLegacyTalkAction(String action) {
        return action != null && (action.startsWith(START_TALK_PREFIX) || action.startsWith(STOP_TALK_PREFIX));
    }

    /**
     * Validates the trimmed value for the prefix and returns the canonical action string. For
     * example, ("say-tts:", "  hi ") gives "say-tts:hi". Background prefixes accept only an empty
     * value, and unknown prefixes throw.
     */
    static String buildActionValue(String prefix, String userValue) {
        String value = userValue.trim();
        switch (prefix) {
            case TTS_PREFIX:
                if (value.isEmpty() || value.length() > 100) {
                    throw new IllegalArgumentException("请填写 1～100 个字的 Say 播报内容");
                }
                break;
            case AUDIO_PREFIX:
                // Accepts "1" or one of a, d or s, a hyphen and exactly 12 lowercase hex digits,
                // such as "s-0123456789ab"; uppercase hex is rejected.
                if (!"1".equals(value) && !value.matches("[ads]-[0-9a-f]{12}")) {
                    throw new IllegalArgumentException("请填写 Say 中显示的音频编号");
                }
                break;
            case BACKGROUND_START_PREFIX:
            case BACKGROUND_TOGGLE_PREFIX:
            case BACKGROUND_STOP_PREFIX:
                if (!value.isEmpty()) {
                    throw new IllegalArgumentException("Say 后台喊话无需填写参数");
                }
                break;
            default:
                throw new IllegalArgumentException("未知的 Say 动作");
        }
        return prefix + value;
    }

    static String buildActionValue(String action) {
        // Takes everything after the first ':' and trims it: "say-audio: 1 " gives "1". With no
        // colon, indexOf returns -1, so the whole trimmed string comes back.
        return action.substring(action.indexOf(':') + 1).trim();
    }

    /**
     * Only the text and audio actions have shareable names; any other name maps to "", which
     * callers must treat as unknown.
     */
    static String fromActionName(String actionName) {
        switch (actionName) {
            case "sayTts": return TTS_PREFIX;
            case "sayAudio": return AUDIO_PREFIX;
            default: return "";
        }
    }

    /**
     * Background talk actions are rejected before the switch so they get their own message instead
     * of the generic unknown-action error.
     */
    static String toActionName(String action) {
        if (isBackgroundControl(action)) {
            throw new IllegalArgumentException("Say 后台喊话快捷功能请在本车手动添加，暂不支持分享为自动执行");
        }
        switch (prefixOf(action)) {
            case TTS_PREFIX: return "sayTts";
            case AUDIO_PREFIX: return "sayAudio";
            default: throw new IllegalArgumentException("未知的 Say 动作");
        }
    }

    /**
     * A null or blank name falls back to a generated description. The length limit is applied
     * after trimming, so 96 characters surrounded by spaces is still accepted.
     */
    static String resolveFeatureName(String action, String featureName) {
        String name = featureName == null ? "" : featureName.trim();
        if (name.length() > 96) {
            throw new IllegalArgumentException("功能名称最多 96 个字");
        }
        return name.isEmpty() ? describeAction(action) : name;
    }

    /**
     * Text actions show the quoted text, audio actions append the number, and background actions
     * show only the label; an unknown prefix makes actionLabel throw.
     */
    static String describeAction(String action) {
        String prefix = prefixOf(action);
        if (TTS_PREFIX.equals(prefix)) {
            return "Say 播报：“" + buildActionValue(action) + "”";
        }
        return "Say " + actionLabel(prefix) + (AUDIO_PREFIX.equals(prefix) ? "：" + buildActionValue(action) : "");
    }

    /**
     * Text and audio actions get 11, except audio numbers starting with "s-", which get 12 along
     * with every background or unknown action. For example, "say-audio:1" gives 11 and
     * "say-audio:s-0123456789ab" gives 12.
     */
    static int requestCodeOf(String action) {
        String prefix = prefixOf(action);
        if (isSimpleAction(prefix) && !(AUDIO_PREFIX.equals(prefix) && buildActionValue(action).startsWith("s-"))) {
            return 11;
        }
        return 12;
    }

    static String checkAvailability(Context context, String action) {
        if (isLegacyTalkAction(action)) {
            return LEGACY_NOTICE;
        }
        String prefix = prefixOf(action);
        try {
            // Re-validates the stored value so a malformed action reports the same message the
            // editor would have shown.
            buildActionValue(prefix, buildActionValue(action));
        } catch (IllegalArgumentException exception) {
            return exception.getMessage();
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // findReceiver already returns only an exported receiver in an enabled app. The
            // repeated check below reads the live receiver info again before the version checks.
            ComponentName receiver = findReceiver(context);
            if (receiver == null) {
                return "请安装支持广播控制的 Say，并打开 Say 完成授权";
            }
            ActivityInfo activity = packageManager.getReceiverInfo(receiver, 0);
            if (!activity.exported || !activity.enabled || !activity.applicationInfo.enabled) {
                return "请安装支持广播控制的 Say，并打开 Say 完成授权";
            }
            if (isBackgroundControl(action)) {
                // Background control needs the first receiver name specifically and a versionCode
                // of at least 80; the fallback receiver is not accepted here.
                if (!"com.like.say.VoiceBroadcast".equals(receiver.getClassName())
                        || packageManager.getPackageInfo(PACKAGE_NAME, 0).versionCode < 80) {
                    return "请更新支持后台喊话的 Say 1.0.7 或更新版本";
                }
                ServiceInfo service = packageManager.getServiceInfo(
                        new ComponentName(PACKAGE_NAME, "com.like.say.FloatingMicService"), 0);
                if (!service.enabled || !service.applicationInfo.enabled) {
                    return "请先启用 Say 的后台喊话服务";
                }
            }
            // A package in the stopped state has not been launched since install or a force stop,
            // so the user is asked to open it once.
            if ((activity.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                return "请先打开 Say 并完成授权";
            }
            // Non-simple prefixes need versionCode 79 and audio numbers starting with "s-" need
            // 77; other text and audio actions skip the version lookup, since 0 disables it.
            int requiredVersion = !isSimpleAction(prefix) ? 79
                    : AUDIO_PREFIX.equals(prefix) && buildActionValue(action).startsWith("s-") ? 77 : 0;
            if (requiredVersion > 0) {
                PackageInfo info = packageManager.getPackageInfo(PACKAGE_NAME, 0);
                if (info.versionCode < requiredVersion) {
                    return "请将 Say 更新到 " + (requiredVersion == 79 ? "1.0.6" : "1.0.4") + " 或更新版本";
                }
            }
            return "";
        } catch (PackageManager.NameNotFoundException exception) {
            return isBackgroundControl(action)
                    ? "请更新支持后台喊话的 Say 1.0.7 或更新版本"
                    : "请安装支持广播控制的 Say，并打开 Say 完成授权";
        }
    }

    static String startTalkRequest(Context context, long requestId) {
        try {
            // The callback is the only place the start broadcast is sent; the tracker decides
            // whether to call it, and a false result means the request was no longer wanted.
            boolean requested = requestTracker.startBackground(
                    requestId,
                    value -> deliverStartTalk(context, value)
            );
            return requested ? "已请求 Say 开始喊话" : "Say 喊话请求已取消";
        } catch (RuntimeException exception) {
            // On a delivery failure the id is released so a later check of isTrackedRequest does
            // not treat the failed start as still pending.
            requestTracker.clearIfCurrent(requestId);
            return "无法发送 Say 喊话请求";
        }
    }

    static void sendStopTalk(Context context, String rid) {
        try {
            requestTracker.stopMatching(rid, value -> deliverStopTalk(context, value));
        } catch (RuntimeException exception) {
            Log.w("JiPlus", "未能请求 Say 停止喊话");
        }
    }

    static String requestBackgroundStop(Context context) {
        try {
            // Returns null when the tracker reports nothing to stop, so callers can tell "nothing
            // sent" apart from a success or error message.
            return requestTracker.stopBackground(
                    value -> deliverAudioStop(context, value)
            ) ? "已请求 Say 停止喊话" : null;
        } catch (RuntimeException exception) {
            return "无法发送 Say 停止请求，请重试";
        }
    }

    static void stopTalking(Context context) {
        try {
            requestTracker.stopAll(
                    value -> deliverStopRequest(context, value)
            );
        } catch (RuntimeException exception) {
            Log.w("JiPlus", "未能请求 Say 停止喊话");
        }
    }

    /** Stops Say talk except the one started from keep (a knob's "mac|" prefix or a stored request). */
    static void stopOthers(Context context, String keep) {
        try {
            requestTracker.stopOthers(keep, value -> deliverStopRequest(context, value));
        } catch (RuntimeException exception) {
            Log.w("JiPlus", "未能请求 Say 停止喊话");
        }
    }

    static long sendTracked(Context context, String action) {
        // The value passed to the callback may differ from the source action, since the tracker
        // chooses what to send; any delivery exception propagates to the caller uncaught.
        return requestTracker.switchSource(action, value -> deliverTts(context, value));
    }

    static long requestIdOf(String action) {
        return requestTracker.beginPending(action);
    }

    static boolean isTrackedRequest(long requestId) {
        return requestTracker.isCurrent(requestId);
    }

    static void releaseRequest(long requestId) {
        requestTracker.clearIfCurrent(requestId);
    }

    /**
     * Each of these deliver methods forwards unchanged to broadcastAction, giving each tracker
     * call its own named callback.
     */
    private static void deliverTts(Context context, String action) {
        broadcastAction(context, action);
    }

    private static void deliverStartTalk(Context context, String action) {
        broadcastAction(context, action);
    }

    private static void deliverStopTalk(Context context, String action) {
        broadcastAction(context, action);
    }

    private static void deliverBackgroundStop(Context context, String action) {
        broadcastAction(context, action);
    }

    private static void deliverAudioStop(Context context, String action) {
        broadcastAction(context, action);
    }

    private static void deliverStopRequest(Context context, String action) {
        broadcastAction(context, action);
    }

    /**
     * Maps the prefix to the intent action suffix and sends an explicit broadcast to the resolved
     * receiver. Any other prefix, including toggle and "", throws IllegalArgumentException, and a
     * missing receiver throws IllegalStateException; callers catch these as RuntimeException.
     */
    private static void broadcastAction(Context context, String action) {
        String prefix = prefixOf(action);
        String actionSuffix;
        switch (prefix) {
            case TTS_PREFIX:
                actionSuffix = "TTS";
                break;
            case AUDIO_PREFIX:
                actionSuffix = "PLAY_BUILTIN";
                break;
            case BACKGROUND_START_PREFIX:
                actionSuffix = "START_TALK";
                break;
            case BACKGROUND_STOP_PREFIX:
                actionSuffix = "STOP_TALK";
                break;
            default:
                throw new IllegalArgumentException("未知的 Say 动作");
        }
        ComponentName receiver = findReceiver(context);
        if (receiver == null) {
            throw new IllegalStateException("Say 控制入口不可用");
        }
        Intent intent = new Intent("com.like.say.action." + actionSuffix).setComponent(receiver);
        // Only text and audio carry a "value" extra; start and stop are sent with no extras.
        if (isSimpleAction(prefix)) {
            intent.putExtra("value", buildActionValue(action));
        }
        context.sendBroadcast(intent);
    }

    /**
     * Tries the two receiver names in order and returns the first one that is exported and enabled
     * in an enabled application; a missing component is skipped rather than reported.
     */
    private static ComponentName findReceiver(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String[] receivers = {
                "com.like.say.VoiceBroadcast",
                "local.qnx.direct.VoiceBroadcast"
        };
        for (String receiverName : receivers) {
            ComponentName receiver = new ComponentName(PACKAGE_NAME, receiverName);
            try {
                ActivityInfo activity = packageManager.getReceiverInfo(receiver, 0);
                if (activity.exported && activity.enabled && activity.applicationInfo.enabled) {
                    return receiver;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }

    // ---- The same rules under the names the feature controller, the knob handler and the
    // automation store call them by (SayVoiceController there). ----

    static boolean isSayAction(String action) { return hasActionPrefix(action); }

    static boolean isVoiceAction(String action) { return hasActionPrefix(action); }

    static boolean isLegacyAction(String action) { return isLegacyTalkAction(action); }

    static boolean isTalkControl(String action) { return isBackgroundControl(action); }

    static boolean isToggle(String action) { return isBackgroundToggle(action); }

    /** Start and toggle need a tracked request from a key or the function centre. */
    static boolean needsRequest(String action) { return isBackgroundAction(action); }

    /** A stop only reports what dispatching it gave, whatever the activation state. */
    static boolean isMessageOnly(String action) { return isBackgroundStop(action); }

    static String message(Context context, String action) { return dispatchAction(context, action); }

    static String blockReason(Context context, String action) { return checkAvailability(context, action); }

    static long requestToggle(Context context, String source) { return sendTracked(context, source); }

    static long requestStart(String source) { return requestIdOf(source); }

    static boolean isPending(long requestId) { return isTrackedRequest(requestId); }

    static void cancel(long requestId) { releaseRequest(requestId); }

    static String start(Context context, long requestId) { return startTalkRequest(context, requestId); }

    static void stopAll(Context context) { stopTalking(context); }

    /** Background actions carry no value, so automations keep them as they are. */
    static boolean isPassthroughAction(String action) { return isBackgroundControl(action); }

    /**
     * Unlike isSimpleAction, this takes a full action and extracts its prefix first, so
     * "say-tts:hi" gives true.
     */
    static boolean isParameterizedAction(String action) { return isSimpleAction(prefixOf(action)); }

    static String parseTarget(String action) { return prefixOf(action); }

    static String parseValue(String action) { return buildActionValue(action); }

    /**
     * Returns the full canonical action string, not just the value, and throws for invalid input.
     */
    static String validateParameters(String prefix, String value) { return buildActionValue(prefix, value); }

    /**
     * Checks run in a fixed order: legacy notice, unknown prefix, then refusal of start and
     * toggle, which need a tracked request. Stop invalidates the tracker before its availability
     * check, so it is invalidated even when the stop cannot be sent.
     */
    static String dispatchAction(Context context, String action) {
        if (isLegacyTalkAction(action)) {
            return LEGACY_NOTICE;
        }
        String prefix = prefixOf(action);
        if (prefix.isEmpty()) {
            return "未知的 Say 动作";
        }
        if (isBackgroundAction(action)) {
            return "请从功能中心或按键开始 Say 喊话";
        }
        if (isBackgroundStop(action)) {
            requestTracker.invalidate();
            String problem = checkAvailability(context, action);
            if (!problem.isEmpty()) {
                return problem;
            }
        }
        try {
            // Validation errors are IllegalArgumentException and are caught below as
            // RuntimeException, so an invalid value here yields the generic send-failure message
            // instead of the validation text.
            String canonicalAction = buildActionValue(prefix, buildActionValue(action));
            if (isBackgroundStop(canonicalAction)) {
                // Stop goes through the tracker so it can decide what to deliver; text and audio
                // are broadcast directly with no availability check, relying on broadcastAction
                // throwing when no receiver is found.
                requestTracker.stopBackground(value -> deliverBackgroundStop(context, value));
            } else {
                broadcastAction(context, canonicalAction);
            }
            return "已请求 Say " + actionLabel(prefix);
        } catch (RuntimeException exception) {
            return "无法发送 Say 请求";
        }
    }
}
