/*
 * Keeps per-command prompt preferences as one JSON string stored through DeviceRepository, with
 * every read and write synchronized on the SpeechPrefs class. loadRoot parses the stored text and
 * caches the parsed root next to the raw text, so later reads of unchanged text reuse that object.
 * saveEntry edits a re-parsed copy, checks its size and writes it back, and the next read notices
 * the changed text. Settings2 validates a card entry and decides which utterance and text to show
 * for a command result; scene entries keep only a voice, normalized to off, result or default.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import org.json.JSONObject;

/**
 * 提示偏好：按 key 与功能 id 存于同一份 JSON 字符串的 cards/scenes 两棵子树里，
 * 共用持锁读改写（{@link #loadRoot}/{@link #saveEntry}）。
 *
 * <pre>
 * {
 *   "version": 1,
 *   "cards":  {key: {fid: {"voice":..., "utterance":..., "textMode":..., "text":...}}},
 *   "scenes": {key: {fid: {"voice":...}}}
 * }
 * </pre>
 */
final class SpeechPrefs {
    /** 命令已完成、需校验退出码且退出码为 0 时返回 true。 */
    static boolean isMuted(CarTaskRunner.CommandResult result) {
        // Checking exitCode for null before calling intValue avoids an unboxing exception when no
        // exit code was recorded.
        if (result != null && !result.noExitCheck && result.sent) {
            Integer exitCode = result.exitCode;
            if (exitCode != null && exitCode.intValue() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * DEFAULT is also the fallback returned by pickAllowed and normalizeVoice. VALUE_RESULT is
     * accepted only for scene voices, and ON only for card voices and broadcast labels.
     */
    static final String DEFAULT = "default";
    static final String OFF = "off";
    static final String CUSTOM = "custom";
    static final String ON = "on";
    static final String VALUE_RESULT = "result";
    /** 单行短句的最大字数。 */
    static final int MAX_LENGTH = 40;
    /**
     * A shared parse cache read and written by loadRoot while the class lock is held; callers must
     * not mutate the returned object, which is why saveEntry copies it.
     */
    private static JSONObject cachedPrefs;
    private static String cachedRaw;

    /**
     * 一条命令的提示设置（缺省/解析失败 = 全默认）。
     * voice 取 {@link #DEFAULT}|{@link #OFF}|{@link #ON}，utterance 为 voice == on 时的播报语；
     * textMode 取 {@link #DEFAULT}|{@link #OFF}|{@link #CUSTOM}，text 为 textMode == custom 时的提示文字。
     */
    static final class Settings2 {
        final String voice;
        final String utterance;
        final String textMode;
        final String text;

        /**
         * Unknown voice or textMode values become DEFAULT silently, while sentences are trimmed
         * and rejected if too long or multi-line. Custom mode with blank text also throws, so
         * "custom" with text "  " trims to "" and fails.
         */
        Settings2(String voice, String utterance, String textMode, String text) {
            this.voice = pickAllowed(voice, DEFAULT, OFF, ON);
            this.utterance = validateSentence(utterance);
            this.textMode = pickAllowed(textMode, DEFAULT, OFF, CUSTOM);
            this.text = validateSentence(text);
            if (CUSTOM.equals(this.textMode) && this.text.isEmpty()) {
                throw new IllegalArgumentException("请填写成功提示文字");
            }
        }

        static Settings2 defaults() {
            return new Settings2(DEFAULT, "", DEFAULT, "");
        }

        /**
         * Missing utterance or text read as empty strings. Any single invalid field discards the
         * whole entry, so a 41-character utterance also drops a valid custom text.
         */
        static Settings2 fromJson(JSONObject object) {
            if (object == null) {
                return defaults();
            }
            try {
                return new Settings2(
                        object.optString("voice", DEFAULT),
                        object.optString("utterance"),
                        object.optString("textMode", DEFAULT),
                        object.optString("text")
                );
            } catch (IllegalArgumentException ignored) {
                // 非法值 → 按默认，不崩。
                return defaults();
            }
        }

        /**
         * voice → 应播放的语音文字。
         *
         * @param fallback 回退文字。
         * @param hasUtterance 为 true 且 voice == on、utterance 非空时采用 utterance。
         * @param allowDefaultByMute 为 false 时 voice == default 返回空串。
         * @return 非空=朗读该文字；空串=静音。
         */
        String pickUtterance(String fallback, boolean hasUtterance, boolean allowDefaultByMute) {
            // Trace: voice off returns ""; default returns "" unless allowDefaultByMute is true.
            // Voice on returns the utterance only if hasUtterance is true and the utterance is
            // non-empty; every remaining case returns the fallback, with null turned into "".
            if (OFF.equals(voice) || (DEFAULT.equals(voice) && !allowDefaultByMute)) {
                return "";
            }
            if (ON.equals(voice) && hasUtterance && !utterance.isEmpty()) {
                return utterance;
            }
            return nonNull(fallback);
        }

        /**
         * Writes all four fields even when empty, in the shape fromJson reads back.
         */
        JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("voice", voice)
                    .put("utterance", utterance)
                    .put("textMode", textMode)
                    .put("text", text);
        }

        /**
         * 要展示的提示文字：{@link #isMuted} 不成立时用 {@code result.message}；否则 textMode off→空串，
         * custom→{@link #text}，default→{@code result.message}。
         */
        String resolveText(CarTaskRunner.CommandResult result) {
            if (!isMuted(result)) {
                return nonNull(result.message);
            }
            if (OFF.equals(textMode)) {
                return "";
            }
            // In custom mode the constructor has already ensured the text is non-empty.
            return CUSTOM.equals(textMode) ? text : nonNull(result.message);
        }
    }

    /** 按功能条目读取 cards 设置；条目为 null 时返回 {@link Settings2#defaults}。 */
    static Settings2 loadForRequest(Context context, FunctionCatalog.Binding fk) {
        // A null binding returns defaults without touching storage; otherwise a new repository is
        // built for each call.
        if (fk == null) {
            return Settings2.defaults();
        }
        return readCard(new DeviceRepository(context), resolveKey(fk), fk.id);
    }

    /** 取 {@code cards[key][fid]}；无该格 → {@link Settings2#defaults}。 */
    static Settings2 readCard(DeviceRepository repository, String key, String fid) {
        // Holds the class lock because loadRoot reads and replaces the shared cache.
        synchronized (SpeechPrefs.class) {
            return Settings2.fromJson(optNested(loadRoot(repository), "cards", key, fid));
        }
    }

    /**
     * Returns null when any level is missing or is not an object, and fromJson maps that null to
     * defaults.
     */
    private static JSONObject optNested(JSONObject root, String section, String key, String fid) {
        JSONObject group = root.optJSONObject(section);
        JSONObject entriesByFunction = group == null ? null : group.optJSONObject(key);
        return entriesByFunction == null ? null : entriesByFunction.optJSONObject(fid);
    }

    /**
     * Only off and result pass through; anything else, including null and "on", becomes default.
     */
    static String normalizeVoice(String voice) {
        return OFF.equals(voice) || VALUE_RESULT.equals(voice) ? voice : DEFAULT;
    }

    /**
     * Labels for the three values that normalizeVoice can produce.
     */
    static String describeVoice(String voice) {
        if (OFF.equals(voice)) {
            return "不播普通操作";
        }
        if (VALUE_RESULT.equals(voice)) {
            return "仅播场景结果";
        }
        return "沿用现有（默认）";
    }

    /**
     * Null becomes "" and the value is trimmed before the length check, so surrounding spaces do
     * not count; length is counted in UTF-16 chars.
     */
    private static String validateSentence(String value) {
        String v = nonNull(value).trim();
        if (v.length() > MAX_LENGTH || v.contains("\n") || v.contains("\r")) {
            throw new IllegalArgumentException("请填写 0～" + MAX_LENGTH + " 个字的单行短句");
        }
        return v;
    }

    /**
     * Matching is exact and case-sensitive; null or any unlisted value returns DEFAULT.
     */
    private static String pickAllowed(String value, String... allowed) {
        for (String option : allowed) {
            if (option.equals(value)) {
                return option;
            }
        }
        return DEFAULT;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    // ---- 保存（持锁读改写并落盘；true=已落） -------------------------------

    /** 保存 {@code cards[key][fid]}；成功返 true。 */
    static boolean saveCard(DeviceRepository repository, String key, String fid, Settings2 settings) {
        // Any exception, including one from toJson, is reported as false, as with a refused save.
        try {
            return saveEntry(repository, "cards", key, fid, settings.toJson());
        } catch (Exception ignored) {
            return false;
        }
    }

    /** 保存 {@code scenes[key][fid]} 的 voice；成功返 true。 */
    static boolean saveScene(DeviceRepository repository, String key, String fid, String voice) {
        try {
            // The voice is normalized before storing, so loadSceneVoice reads back only off,
            // result or default.
            JSONObject e = new JSONObject().put("voice", normalizeVoice(voice));
            return saveEntry(repository, "scenes", key, fid, e);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** 取 {@code scenes[key][fid]} 的 voice（缺省 = DEFAULT）。 */
    static String loadSceneVoice(DeviceRepository repository, String key, String fid) {
        synchronized (SpeechPrefs.class) {
            JSONObject entry = optNested(loadRoot(repository), "scenes", key, fid);
            return normalizeVoice(entry == null ? DEFAULT : entry.optString("voice", DEFAULT));
        }
    }

    // ---- 内部：持锁读改写整份 JSON ---------------

    private static synchronized boolean saveEntry(DeviceRepository repository, String section,
                                                  String key, String fid, JSONObject entry) throws Exception {
        // A null or empty key or fid returns false without writing.
        if (key == null || key.isEmpty() || fid == null || fid.isEmpty()) {
            return false;
        }
        // If the write fails, the cache still matches the stored text; after a successful write
        // the new text differs from cachedRaw, so the next read re-parses it.
        JSONObject root = new JSONObject(loadRoot(repository).toString()); // 工作副本，不改缓存对象
        JSONObject group = root.optJSONObject(section);
        if (group == null) {
            group = new JSONObject();
            root.put(section, group);
        }
        JSONObject entriesByFunction = group.optJSONObject(key);
        if (entriesByFunction == null) {
            entriesByFunction = new JSONObject();
            group.put(key, entriesByFunction);
        }
        entriesByFunction.put(fid, entry);
        // The version is stamped on every save, including onto a root that was reset for an
        // unknown version.
        root.put("version", 1);
        // A serialized document longer than 1,048,576 chars is not saved, and the method returns
        // false.
        if (root.toString().length() > 1024 * 1024) {
            return false;
        }
        return repository.saveOperationFeedback(root.toString());
    }

    /** 读整份 JSON 根对象（缺省 version=1）。原文未变返 {@link #cachedPrefs}。 */
    private static JSONObject loadRoot(DeviceRepository repository) {
        // A cache hit needs an existing parsed object and stored text equal to the last text
        // parsed.
        String raw = repository.getOperationFeedbackJson();
        if (cachedPrefs != null && raw.equals(cachedRaw)) {
            return cachedPrefs;
        }
        try {
            cachedPrefs = new JSONObject(raw);
            // A missing version counts as 1. Any other version gives an empty root, so reads
            // return defaults and the next save replaces the whole document with just that entry.
            if (cachedPrefs.optInt("version", 1) != 1) {
                cachedPrefs = new JSONObject(); // 版本不识别 → 退回空配置
            }
        } catch (Exception ignored) {
            cachedPrefs = new JSONObject(); // 解析失败 → 退回空配置
        }
        // Recorded even after a parse failure, so the same bad text is not parsed again until it
        // changes.
        cachedRaw = raw;
        return cachedPrefs;
    }

    /** 条目自带 key 优先，否则取当前会话 key。 */
    static String resolveKey(FunctionCatalog.Binding fk) {
        // A null or empty vehicleProfileId falls back to the id from CarModels.getCurrent(); fk
        // itself must be non-null.
        String bound = fk.vehicleProfileId;
        return bound == null || bound.isEmpty() ? CarModels.getCurrent().id : fk.vehicleProfileId;
    }

    /** 播报开关的显示文案。 */
    static String describeBroadcast(String broadcast) {
        // Labels for the broadcast switch: off, on, or any other value shown as default.
        if (OFF.equals(broadcast)) {
            return "关闭普通播报";
        }
        if (ON.equals(broadcast)) {
            return "开启普通播报";
        }
        return "沿用现有（默认）";
    }
}
