/*
 * Loads scene definitions from a raw JSON resource and an emoji resource list from assets, then
 * turns each scene's commands into numeric codes for a given device version string. One lazily
 * built instance holds the scene list, the id-to-path and id-to-name maps read at construction,
 * and an optional id remapping installed by applyIdMapping. resolveCommand picks between the fixed
 * per-version translation in mapEmojiIdForVersion and, once a mapping for the same version is
 * active, a name-based remap of the ids computed for 0.0.14. Versions are compared after
 * normalizeVersion trims them and strips one leading v or V.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class EvaSceneManager {
    /**
     * Set once by getInstance under the class lock; if construction throws it stays null, so the
     * next call tries again.
     */
    private static EvaSceneManager instance;
    final List<SceneConfig> scenes = new ArrayList<SceneConfig>();
    /**
     * Keyed by resource id, holding only resources with a non-empty path; resolveCommandId uses
     * the keys to accept direct emoji ids.
     */
    final Map<Integer, String> resourcePaths = new LinkedHashMap<Integer, String>();
    /**
     * Same keys as resourcePaths; applyIdMapping matches these names against the names a device
     * reports.
     */
    private final Map<Integer, String> resourceNames = new LinkedHashMap<Integer, String>();
    /**
     * Empty means no remapping is active; it is set only after applyIdMapping has accepted a whole
     * table.
     */
    private String activeVersion = "";
    private final Map<Integer, Integer> idRemap = new HashMap<Integer, Integer>();

    /**
     * mapEmojiIdForVersion returns the index whose value equals the emoji id, so the same value at
     * two positions resolves to the lower one; position 0 is never searched.
     */
    private static final int[] commandCodeTable = {
        0, 0, 0, 0, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
        14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
        0, 27, 28, 29, 0, 31, 32, 33, 34, 35, 36, 37,
        38, 39, 40, 41, 63, 64, 47, 57, 48, 73, 72, 71,
        56, 59, 52, 62, 51, 53, 67, 55, 74, 75, 76, 68,
        69, 70, 44, 45, 46, 60, 58, 49, 61, 66, 104, 65,
        42, 43, 105, 106, 78, 79, 80, 81, 82, 83, 84, 85,
        86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 54,
        77, 50
    };

    private EvaSceneManager(Context context) throws Exception {
        // Any read or JSON error propagates, and getInstance wraps it in an IllegalStateException.
        JSONObject root = new JSONObject(readStream(context.getResources().openRawResource(R.raw.eva_scenes)));
        JSONArray rawScenes = root.getJSONArray("scenes");
        for (int index = 0; index < rawScenes.length(); index++) scenes.add(new SceneConfig(rawScenes.getJSONObject(index)));
        JSONArray rawResources = new JSONArray(readStream(context.getAssets().open("eva/resources.json")));
        for (int index = 0; index < rawResources.length(); index++) {
            JSONObject resource = rawResources.getJSONObject(index);
            String path = resource.optString("resource");
            // A resource with an empty path gets neither a path nor a name, so its id can never be
            // matched or remapped.
            if (!path.isEmpty()) {
                resourcePaths.put(resource.getInt("id"), path);
                resourceNames.put(resource.getInt("id"), resource.getString("name"));
            }
        }
        // Appended after the file scenes; findScene returns the first match, so a file scene with
        // the same NEW_ id would win.
        addEmojiScene("REPLY_DRIVER", "主驾回应", 100);
        addEmojiScene("REPLY_PASSENGER", "副驾回应", 101);
        addEmojiScene("SPEAK_DRIVER", "主驾播报", 111, 112, 113);
        addEmojiScene("SPEAK_PASSENGER", "副驾播报", 114, 115, 116);
        addEmojiScene("CONFUSE", "疑问", 102);
        addEmojiScene("FAINT", "眩晕", 103);
        addEmojiScene("EMPATHY", "安慰", 104);
        addEmojiScene("HURT", "委屈", 105);
        addEmojiScene("EXCITED", "高兴", 107);
        addEmojiScene("SEARCH", "搜索", 108);
        addEmojiScene("LOOK_WORLD", "查看", 110);
    }

    /**
     * Each id becomes one command played once, inside a direct scene of priority 3.
     */
    private void addEmojiScene(String id, String label, int... emojiIds) {
        JSONArray commands = new JSONArray();
        for (int emojiId : emojiIds) commands.put(EvaProtocol.jsonOf("emojiId", emojiId, "emojiTimes", 1));
        scenes.add(new SceneConfig(EvaProtocol.jsonOf("id", "NEW_" + id, "label", label, "direct", true, "priority", 3, "commands", commands)));
    }

    /**
     * The context is read only on the first successful call; later calls return the cached
     * instance whatever context they pass.
     */
    static synchronized EvaSceneManager getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new EvaSceneManager(context);
            } catch (Exception exception) {
                throw new IllegalStateException("EVA 资源读取失败", exception);
            }
        }
        return instance;
    }

    static boolean isSupportedVersion(String version) {
        String normalized = normalizeVersion(version);
        return Arrays.asList("0.0.7", "0.0.10", "0.0.12", "0.0.13", "0.0.14", "1.0.8", "1.0.9").contains(normalized);
    }

    static boolean isVersion108Or109(String version) {
        return "1.0.8".equals(normalizeVersion(version)) || "1.0.9".equals(normalizeVersion(version));
    }

    static boolean isVersion0014(String version) {
        return "0.0.14".equals(normalizeVersion(version));
    }

    static String readStream(InputStream input) throws IOException {
        // Both streams are closed on every exit, including the size-limit exception.
        try (InputStream closableInput = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = closableInput.read(buffer)) != -1) {
                // Checked before writing, so a chunk that would push the total past 8 MiB aborts
                // the read instead of growing the buffer.
                if (output.size() + read > 8 * 1024 * 1024) throw new IOException("Resource too large");
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }

    static String normalizeVersion(String version) {
        // For example " v1.0.8 " becomes "1.0.8", while "vv1" keeps one v because only the first
        // character is removed.
        return version == null ? "" : version.trim().replaceFirst("^[vV]", "");
    }

    /**
     * Returns 0 for 0, -1 for an unsupported version, and otherwise a code, with 4 as the
     * catch-all.
     */
    static int mapEmojiIdForVersion(int emojiId, String version) {
        if (emojiId == 0) return 0;
        if (!isSupportedVersion(version)) return -1;
        if (isVersion108Or109(version)) {
            // For example 82 on 1.0.9 takes slot 4 of the inline array and returns 5; ids 1 to 77
            // pass through unchanged.
            if (emojiId >= 78 && emojiId <= 84) return new int[]{22, 23, 24, 25, 5, 22, 23}[emojiId - 78];
            return emojiId < 1 || emojiId > 77 ? 4 : emojiId;
        }
        // Handled before the table search, so 30 maps to 29 on every supported version except
        // 0.0.7.
        if (emojiId == 30) return "0.0.7".equals(normalizeVersion(version)) ? 30 : 29;
        boolean version0014 = isVersion0014(version);
        boolean version007 = "0.0.7".equals(normalizeVersion(version));
        if (version007) {
            if (emojiId >= 1 && emojiId <= 25) return emojiId;
            if (emojiId >= 78 && emojiId <= 84) return new int[]{22, 23, 24, 25, 5, 22, 23}[emojiId - 78];
            if (emojiId == 77) return 57;
            if (emojiId == 55) return 4;
        }
        // Searches for the value, skipping indexes the version cannot use: 94 and up on 0.0.14,
        // and 76 and up, 72 and 57 on 0.0.7. For example 77 is found at index 98 on 0.0.12, but on
        // 0.0.14 that index is skipped and the fallback below returns 57.
        for (int index = 1; index < commandCodeTable.length; index++) {
            boolean versionOnlyEmoji = (version0014 && index >= 94) ||
                (version007 && (index >= 76 || index == 72 || index == 57));
            if (commandCodeTable[index] == emojiId && !versionOnlyEmoji) return index;
        }
        // Fallbacks for ids whose only table slot was skipped; anything else still unmatched
        // yields 4.
        if (emojiId == 54 || emojiId == 77) return 57;
        if (emojiId == 50 || emojiId == 61) return 70;
        return 4;
    }

    /**
     * Always resolves against 0.0.14 from the first command with a positive emoji id; a null scene
     * or one with no such command yields 4.
     */
    int resolveSceneCode(SceneConfig scene) {
        if (scene == null) return 4;
        if (scene.id.equals("NEW_SPEAK_DRIVER")) return 112;
        if (scene.id.equals("NEW_SPEAK_PASSENGER")) return 115;
        for (CommandConfig command : scene.commands) {
            if (command.emojiId > 0) return resolveCommand(scene, command, "0.0.14");
        }
        return 4;
    }

    int resolveCommand(SceneConfig scene, CommandConfig command, String version) {
        // The version string is compared exactly, not normalized; on a match the 0.0.14 id is
        // remapped by name, so ids without a matching name come back -1.
        if (activeVersion.equals(version) && !activeVersion.isEmpty()) return translateId(resolveCommandId(scene, command, "0.0.14"), version);
        return resolveCommandId(scene, command, version);
    }

    private int resolveCommandId(SceneConfig scene, CommandConfig command, String version) {
        // These three non-direct scenes get fixed codes on every supported version except 1.0.8
        // and 1.0.9.
        if (!scene.direct && !isVersion108Or109(version) && isSupportedVersion(version)) {
            if (scene.id.equals("EM_EAT")) return 44;
            if (scene.id.equals("FESTIVAL_READING_DAY")) return 45;
            if (scene.id.equals("FESTIVAL_LABOR_DAY")) return "0.0.7".equals(normalizeVersion(version)) ? 70 : 72;
        }
        // A direct scene's id is used as is only on 0.0.14 and only if it is a known resource id;
        // otherwise it yields -1.
        return scene.direct ? (isVersion0014(version) && resourcePaths.containsKey(command.emojiId) ? command.emojiId : -1) : mapEmojiIdForVersion(command.emojiId, version);
    }

    int translateId(int id, String version) {
        // Zero passes through unchanged, and without an active mapping every id is returned as
        // given.
        return id == 0 ? 0 : isActiveVersion(version) ? idRemap.getOrDefault(id, -1) : id;
    }

    boolean isActiveVersion(String version) {
        return !activeVersion.isEmpty() && activeVersion.equals(version);
    }

    void applyIdMapping(String version, JSONObject data) {
        // Cleared first, so any rejected or missing table leaves no mapping active rather than
        // half of one.
        activeVersion = "";
        idRemap.clear();
        if (data == null) return;
        JSONArray rows = data.optJSONArray("data");
        if (rows == null) return;
        Map<String, Integer> nameToId = new HashMap<String, Integer>();
        Set<Integer> ids = new HashSet<Integer>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) return;
            String name = row.optString("name");
            int id = row.optInt("id");
            // One bad row rejects the whole table: ids outside 1 to 4095, a repeated name or a
            // repeated id. For example rows a=5 and b=5 stop at the second row when the id set
            // already holds 5.
            if (id < 1 || id > 0xFFF || nameToId.put(name, id) != null || !ids.add(id)) return;
        }
        for (Map.Entry<Integer, String> entry : resourceNames.entrySet()) {
            // Only resources whose name the device reported get an entry; the rest translate to
            // -1.
            if (nameToId.containsKey(entry.getValue())) idRemap.put(entry.getKey(), nameToId.get(entry.getValue()));
        }
        activeVersion = version;
    }

    SceneConfig findScene(String id) {
        // Linear scan returning the first scene with an equal id, or null.
        for (SceneConfig scene : scenes) if (scene.id.equals(id)) return scene;
        return null;
    }

    static final class SceneConfig {
        final String id;
        final List<CommandConfig> commands = new ArrayList<CommandConfig>();
        final boolean direct;
        final int priority;
        final long cooldown;
        final boolean automatic;
        final String label;
        final String tts;
        final String category;

        SceneConfig(JSONObject object) {
            this.id = object.optString("id");
            this.label = object.optString("label");
            // The WELCOME_DRIVER text is fixed here and ignores any tts value in the file.
            this.tts = id.equals("WELCOME_DRIVER") ? "你好，我是 EVA，很高兴陪你出发。" : object.optString("tts");
            this.priority = object.optInt("priority");
            this.cooldown = object.optLong("cooldown");
            this.automatic = object.optBoolean("automatic", true);
            this.direct = object.optBoolean("direct");
            // Tests run in order and the first match wins, so a direct scene is always in the
            // first category whatever its id.
            this.category = direct ? "新版表情" :
                id.startsWith("MUSIC_") || id.equals("VR_DANCE") ? "音乐互动" :
                id.startsWith("VOICE_") ? "语音互动" :
                id.startsWith("IDLE_") || id.equals("DEFAULT") || id.startsWith("EM_") ? "日常表情" :
                id.startsWith("FESTIVAL_") || id.startsWith("TIME_") || id.equals("WEEKEND_GREETING") ? "问候祝福" :
                "车辆互动";
            JSONArray array = object.optJSONArray("commands");
            if (array != null) for (int index = 0; index < array.length(); index++) commands.add(new CommandConfig(array.optJSONObject(index)));
        }
    }

    static final class CommandConfig {
        final int emojiId;
        final int emojiTimes;
        final int targetAngle;
        final int speed;
        final int pitchSpeed;
        final int pitchInterval;
        final int pitchRepeat;
        final int[] targetPitches;
        final int delayMs;

        CommandConfig(JSONObject object) {
            this.emojiId = object.optInt("emojiId");
            this.emojiTimes = object.optInt("emojiTimes", 1);
            // An absent or JSON-null angle becomes -1; speed and pitch speed default to 3, repeat
            // and emoji times to 1, and the rest to 0.
            this.targetAngle = object.isNull("targetAngle") ? -1 : object.optInt("targetAngle", -1);
            this.speed = object.optInt("speed", 3);
            this.delayMs = object.optInt("delayMs");
            this.pitchSpeed = object.optInt("pitchSpeed", 3);
            this.pitchInterval = object.optInt("pitchInterval");
            this.pitchRepeat = object.optInt("pitchRepeat", 1);
            JSONArray pitches = object.optJSONArray("targetPitches");
            // Stays null when the key is absent, while an empty array gives a zero-length array;
            // entries that are not numbers read as 0.
            this.targetPitches = pitches == null ? null : new int[pitches.length()];
            if (pitches != null) for (int index = 0; index < pitches.length(); index++) targetPitches[index] = pitches.optInt(index);
        }
    }
}
