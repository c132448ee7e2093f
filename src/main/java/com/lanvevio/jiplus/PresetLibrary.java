/*
 * Stores sound-rule presets for one vehicle on disk. Each WAV is stored once under
 * lab-sound-library/audio and named by its SHA-256 digest. A JSON manifest, named by the SHA-256
 * of the vehicle string, holds the current rules (index, baseline digest, optional source digest,
 * gain) and up to five named presets that snapshot those rules. Every manifest write passes
 * through saveManifest, which first validates the whole structure with collectAudioNames; files
 * are written through AtomicFile, so a failed write keeps the previous file. Import and export
 * exchange a zip holding the manifest and every referenced WAV, with each WAV checked by digest
 * and by parsing.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class PresetLibrary {
    /**
     * One 96 MiB limit is applied to both the unpacked import content and the estimated export
     * size.
     */
    static final int MAX_TOTAL_BYTES = 96 * 1024 * 1024;
    final String vehicle;
    final File libraryDir;
    final File audioDir;
    private final AtomicFile manifestFile;

    PresetLibrary(Context context, String vehicle) throws Exception {
        this.vehicle = vehicle;
        libraryDir = new File(context.getFilesDir(), "lab-sound-library");
        audioDir = new File(libraryDir, "audio");
        if (!audioDir.isDirectory() && !audioDir.mkdirs()) {
            throw new IOException("无法创建音效目录");
        }
        String digest = WavTrack.sha256Hex(vehicle.getBytes("UTF-8"));
        // The file name is derived from a digest, so the vehicle string itself never becomes part
        // of a path.
        manifestFile = new AtomicFile(new File(libraryDir, digest + ".json"));
    }

    synchronized JSONObject loadManifest() throws Exception {
        try {
            return new JSONObject(new String(manifestFile.readFully(), "UTF-8"));
        } catch (FileNotFoundException e) {
            // A missing file yields an empty manifest containing exactly the four keys that
            // collectAudioNames requires; any other read or parse error propagates.
            return new JSONObject().put("version", 1).put("vehicle", vehicle)
                    .put("rules", new JSONArray()).put("presets", new JSONArray());
        }
    }

    synchronized void saveRule(SoundRuleApplier.SoundState state, byte[] generated, int gain) throws Exception {
        // The original sound is stored as well; storeAudio deduplicates by digest, so saving the
        // same baseline twice adds no file.
        String baseline = storeAudio(state.bytes);
        // An empty source means renderRule will apply the gain to the original sound itself.
        String source = generated == null ? "" : storeAudio(generated);
        JSONObject rule = new JSONObject().put("index", state.index)
                .put("baseline", baseline).put("source", source).put("gain", gain);
        JSONObject manifest = loadManifest();
        JSONArray rules = manifest.getJSONArray("rules");
        // Drops any rule with the same index, and the new rule is appended at the end, so editing
        // a rule moves it to the end of the list.
        JSONArray kept = new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            if (rules.getJSONObject(i).getInt("index") != state.index) kept.put(rules.getJSONObject(i));
        }
        kept.put(rule);
        manifest.put("rules", kept);
        saveManifest(manifest);
    }

    synchronized void importPresets(InputStream input) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        int total = 0;
        try (ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Accepts only manifest.json or audio/<64 hex>.wav, with no directories and no
                // repeated names. The size check runs before the entry is added, so at most 103
                // entries fit, which is the manifest plus 102 WAVs and matches the export limit.
                if (entry.isDirectory() || (!name.equals("manifest.json")
                        && !name.matches("audio/[0-9a-f]{64}\\.wav")) || entries.containsKey(name) ||
                        entries.size() > 102) {
                    throw new IOException("预设包有未知路径、重复文件或过多资源");
                }
                byte[] bytes = SoundLibrary.readLimited(zip,
                        name.equals("manifest.json") ? 256 * 1024 : 6 * 1024 * 1024);
                total += bytes.length;
                // Together with the per-entry caps and the entry count, this running total stays
                // far below int overflow.
                if (total > MAX_TOTAL_BYTES) throw new IOException("预设包解压内容过大");
                entries.put(name, bytes);
            }
        }
        byte[] manifestBytes = entries.get("manifest.json");
        if (manifestBytes == null) throw new IOException("预设包缺少清单");
        JSONObject manifest = new JSONObject(new String(manifestBytes, "UTF-8"));
        // The structure is validated before the vehicle is compared, so a malformed manifest fails
        // with the structural error.
        Set<String> names = collectAudioNames(manifest);
        if (!vehicle.equals(manifest.getString("vehicle"))) {
            throw new IOException("该预设属于另一车型，请在对应车型下导入");
        }
        // Each referenced digest must have its own entry, so equal counts mean the zip holds no
        // file that the manifest does not reference.
        if (entries.size() != names.size() + 1) throw new IOException("预设包包含未引用文件");
        for (String name : names) {
            byte[] bytes = entries.get("audio/" + name + ".wav");
            if (bytes == null || !WavTrack.sha256Hex(bytes).equals(name)) {
                throw new IOException("预设包音频缺失或摘要错误");
            }
            // The track is built and then discarded, so any exception while parsing aborts the
            // import before anything is written.
            new WavTrack(bytes);
        }
        // Storing starts only after every WAV has passed its checks, and the imported manifest
        // then replaces the local one entirely, current rules included.
        for (String name : names) storeAudio(entries.get("audio/" + name + ".wav"));
        saveManifest(manifest);
    }

    void exportPresets(OutputStream output) throws Exception {
        JSONObject manifest = loadManifest();
        Set<String> names = collectAudioNames(manifest);
        // The estimate counts the manifest and the WAV file sizes but not the zip overhead.
        long total = manifest.toString().getBytes("UTF-8").length;
        for (String name : names) total += audioFile(name).length();
        if (total > MAX_TOTAL_BYTES || names.size() > 102) {
            throw new IOException("预设音频总量过大，请减少预设或音频后导出");
        }
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            writeEntry(zip, "manifest.json", manifest.toString().getBytes("UTF-8"));
            for (String name : names) {
                // loadAudio checks each digest again, so a WAV altered on disk stops the export
                // partway through with an exception.
                writeEntry(zip, "audio/" + name + ".wav", loadAudio(name));
            }
        }
    }

    /**
     * Either removes the preset at position or copies its rules into the current rules, leaving
     * the preset list unchanged; a position out of range makes getJSONObject throw.
     */
    synchronized void updatePreset(int position, boolean delete) throws Exception {
        JSONObject manifest = loadManifest();
        JSONArray presets = manifest.getJSONArray("presets");
        JSONObject preset = presets.getJSONObject(position);
        if (delete) {
            presets.remove(position);
        } else manifest.put("rules", new JSONArray(preset.getJSONArray("rules").toString()));
        saveManifest(manifest);
    }

    synchronized void savePreset(String requestedName) throws Exception {
        String name = requestedName.trim();
        // The length limit counts UTF-16 characters after trimming, so a name that is only spaces
        // is rejected.
        if (name.isEmpty() || name.length() > 40) throw new IOException("预设名称须为 1–40 字");
        JSONObject manifest = loadManifest();
        JSONArray presets = manifest.getJSONArray("presets");
        JSONArray kept = new JSONArray();
        boolean replaced = false;
        for (int i = 0; i < presets.length(); i++) {
            JSONObject preset = presets.getJSONObject(i);
            // A preset with the same name is replaced, and the replacement is appended at the end
            // of the list.
            if (preset.getString("name").equals(name)) replaced = true;
            else kept.put(preset);
        }
        // The limit of five applies only to new names; overwriting an existing name always
        // succeeds.
        if (!replaced && presets.length() >= 5) throw new IOException("最多五套预设，请先删除一套或使用原名称覆盖");
        kept.put(new JSONObject().put("name", name)
                .put("rules", new JSONArray(manifest.getJSONArray("rules").toString())));
        manifest.put("presets", kept);
        saveManifest(manifest);
    }

    /**
     * If no rule has this index, the manifest is rewritten unchanged.
     */
    synchronized void removeRule(int index) throws Exception {
        JSONObject manifest = loadManifest();
        JSONArray rules = manifest.getJSONArray("rules");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            if (rules.getJSONObject(i).getInt("index") != index) kept.put(rules.getJSONObject(i));
        }
        manifest.put("rules", kept);
        saveManifest(manifest);
    }

    synchronized JSONObject findRule(int index) throws Exception {
        JSONArray rules = getRules();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (rule.getInt("index") == index) return rule;
        }
        // Returns null when no current rule has this index.
        return null;
    }

    synchronized JSONArray getRules() throws Exception {
        return loadManifest().getJSONArray("rules");
    }

    File audioFile(String digest) throws IOException {
        // Only a digest accepted by isSha256 becomes a file name inside audioDir.
        if (!SoundJobScript.isSha256(digest)) throw new IOException("音频摘要无效");
        return new File(audioDir, digest + ".wav");
    }

    byte[] loadAudio(String digest) throws Exception {
        byte[] bytes = SoundLibrary.readFileLimited(audioFile(digest), 6 * 1024 * 1024);
        // The digest is checked again on every read, so a changed or damaged file raises an error
        // instead of being used.
        if (!WavTrack.sha256Hex(bytes).equals(digest)) throw new IOException("本机音效摘要不符");
        new WavTrack(bytes);
        return bytes;
    }

    byte[] renderRule(JSONObject rule, byte[] original) throws Exception {
        String expected = rule.getString("baseline");
        // The preset applies only when the device's original sound has the same SHA-256 as the
        // baseline recorded when the rule was saved.
        if (!WavTrack.sha256Hex(original).equals(expected)) {
            throw new IOException("原声基线不同，请在本车重新确认该预设");
        }
        String sourceId = rule.getString("source");
        byte[] source = sourceId.isEmpty() ? original : loadAudio(sourceId);
        // Renders the source using the original's channel count and the stored gain, which
        // validation limits to 0–200.
        return new WavTrack(source).renderVolumeWav(new WavTrack(original).channels, rule.getInt("gain"));
    }

    String storeAudio(byte[] wav) throws Exception {
        new WavTrack(wav);
        String digest = WavTrack.sha256Hex(wav);
        File file = audioFile(digest);
        if (file.exists()) {
            // An existing file is verified rather than overwritten, so a damaged copy makes this
            // call throw.
            loadAudio(digest);
            return digest;
        }
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(wav);
            atomic.finishWrite(output);
            return digest;
        } catch (Exception failure) {
            if (output != null) atomic.failWrite(output);
            throw failure;
        }
    }

    private void saveManifest(JSONObject manifest) throws Exception {
        // Validates first, so an invalid manifest throws and leaves the file on disk unchanged.
        collectAudioNames(manifest);
        FileOutputStream output = null;
        try {
            output = manifestFile.startWrite();
            output.write(manifest.toString().getBytes("UTF-8"));
            manifestFile.finishWrite(output);
        } catch (Exception failure) {
            if (output != null) manifestFile.failWrite(output);
            throw failure;
        }
    }

    private static Set<String> collectAudioNames(JSONObject manifest) throws Exception {
        // Requires exactly the keys version, vehicle, rules and presets, version 1, and a vehicle
        // of 1–80 characters from [A-Za-z0-9._-].
        if (manifest.length() != 4 || readBoundedInt(manifest, "version") != 1 ||
                !manifest.getString("vehicle").matches("[A-Za-z0-9._-]{1,80}")) {
            throw new IOException("预设版本或车型无效");
        }
        // A sorted set keeps exported WAV entries in digest order.
        Set<String> names = new TreeSet<>();
        collectRuleAudio(manifest.getJSONArray("rules"), names);
        JSONArray presets = manifest.getJSONArray("presets");
        if (presets.length() > 5) throw new IOException("预设超过五套");
        Set<String> presetNames = new HashSet<>();
        for (int i = 0; i < presets.length(); i++) {
            JSONObject preset = presets.getJSONObject(i);
            String presetName = preset.getString("name");
            // Each preset must have exactly the keys name and rules, a name that is not blank, at
            // most 40 characters long, and not already used.
            if (preset.length() != 2 || presetName.trim().isEmpty() || presetName.length() > 40 ||
                    !presetNames.add(presetName)) {
                throw new IOException("预设名称无效或重复");
            }
            collectRuleAudio(preset.getJSONArray("rules"), names);
        }
        return names;
    }

    private static void collectRuleAudio(JSONArray rules, Set<String> names) throws Exception {
        // A rule list may hold no more rules than SoundCatalog.soundPaths has entries.
        if (rules.length() > SoundCatalog.soundPaths.length) throw new IOException("声音规则过多");
        Set<Integer> indexes = new HashSet<>();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            int index = readBoundedInt(rule, "index");
            int gain = readBoundedInt(rule, "gain");
            // Each rule must have exactly the four keys, a playable index that is unique within
            // its own list, and a gain from 0 to 200; the same index may appear again in another
            // preset.
            if (rule.length() != 4 || !SoundCatalog.isPlayable(index) ||
                    !indexes.add(index) || gain < 0 || gain > 200) {
                throw new IOException("声音规则无效");
            }
            String baseline = rule.getString("baseline");
            String source = rule.getString("source");
            if (!SoundJobScript.isSha256(baseline) ||
                    (!source.isEmpty() && !SoundJobScript.isSha256(source))) {
                throw new IOException("规则摘要无效");
            }
            names.add(baseline);
            if (!source.isEmpty()) names.add(source);
        }
    }

    private static int readBoundedInt(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        // Accepts only whole JSON numbers, so values such as 1.0 or "1" are rejected.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("规则整数格式无效");
        }
        long number = ((Number) value).longValue();
        // Longs outside the int range, such as 3000000000, are rejected rather than truncated.
        if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            throw new IOException("规则整数超出范围");
        }
        return (int) number;
    }

    private static void writeEntry(ZipOutputStream output, String name, byte[] data) throws Exception {
        output.putNextEntry(new ZipEntry(name));
        output.write(data);
        output.closeEntry();
    }
}
