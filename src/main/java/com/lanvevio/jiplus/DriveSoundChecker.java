/*
 * Keeps a per-car catalog of user sound clips and the clip chosen for each drive mode, stored in
 * one SharedPreferences file plus audio files named by content hash. Imported bytes are hashed
 * with SHA-256 to form the item id, probed with MediaMetadataRetriever, moved into the audio
 * directory and recorded in a JSON array under ITEMS_KEY. Every read reparses that array through
 * loadItems. Mode choices live under hashed keys built from the current car model, the binding and
 * the mode, and resolveSound falls back to a factory clip matched by page when no explicit choice
 * is saved. Catalog rewrites hold the static LOCK so concurrent imports, edits and removals do not
 * overwrite each other's array.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DriveSoundChecker {
    /**
     * Static so every instance shares it, since all instances read the same preferences file and
     * audio directory.
     */
    private static final Object LOCK = new Object();
    static final String ITEMS_KEY = "sound.center.items";
    final SharedPreferences prefs;
    private final File audioDir;

    /**
     * Validated view of one catalog record: the constructor throws when the id is not 64 lowercase
     * hex characters, the size is outside 1 byte to 12 MiB, or the duration is outside 1 to 30000
     * ms, which lets loadItems drop bad records by catching.
     */
    static final class SoundItem {
        final String id, name, page;
        final long bytes, duration;
        final boolean favorite;
        SoundItem(JSONObject object) throws Exception {
            id = object.getString("id"); name = CarlockUrls.sanitizeName(object.getString("name"));
            page = CarlockUrls.normalizeSoundUrl(object.optString("page")); bytes = object.getLong("bytes");
            duration = object.getLong("duration"); favorite = object.optBoolean("favorite", false);
            if (!id.matches("[a-f0-9]{64}") || bytes < 1 || bytes > 12 * 1024 * 1024 || duration < 1 || duration > 30_000)
                throw new IOException("音效记录无效");
        }
        /**
         * Writes the same keys the constructor reads, so toJson followed by new SoundItem
         * round-trips; name and page are written in their already sanitized and normalized form.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("name", name).put("page", page)
                    .put("bytes", bytes).put("duration", duration).put("favorite", favorite);
        }
    }

    DriveSoundChecker(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("audio_functions", Context.MODE_PRIVATE);
        audioDir = new File(context.getFilesDir(), "sound-center");
        audioDir.mkdirs();
    }
    /**
     * Volume and drive settings are namespaced by the current car model id, so changing
     * CarModels.getCurrent changes which stored values are read and written.
     */
    private String settingsPrefix() { return "sound.settings." + CarModels.getCurrent().id; }
    int getVolume() {
        // The value is stored as a string: a missing key gives 35, an unparsable value also gives
        // 35, and parsed values are clamped to 0..100, so "150" reads as 100 and "-5" as 0.
        try { return Math.max(0, Math.min(100, Integer.parseInt(prefs.getString(settingsPrefix() + ".volume", "35")))); }
        catch (Exception ex) { return 35; }
    }
    void setVolume(int value) { prefs.edit().putString(settingsPrefix() + ".volume", String.valueOf(Math.max(0, Math.min(100, value)))).apply(); }
    boolean isAudible() { return isDriveEnabled() && getVolume() > 0; }
    void setDriveEnabled(boolean enabled) { prefs.edit().putString(settingsPrefix() + ".drive", enabled ? "on" : "off").apply(); }
    /**
     * Any stored value other than the exact string "off", including a missing key, counts as
     * enabled.
     */
    boolean isDriveEnabled() { return !"off".equals(prefs.getString(settingsPrefix() + ".drive", "on")); }
    /**
     * True when any one of three markers points to drive mode: the menu category, a property id
     * accepted by DriveModes, or the select action; null is never a drive mode.
     */
    static boolean isDriveMode(FunctionCatalog.Binding entry) {
        return entry != null && ("DRIVE_MODE".equals(entry.menuCategory) || DriveModes.matchesCurrentMode(entry.propertyId)
                || "DM_FUNC_DRIVE_MODE_SELECT".equals(entry.action));
    }
    /**
     * Matches one specific binding on the lynk-08 model only: selected for the car, property
     * 557871372, area 0, and a source that is null, empty, AUTO or VHAL.
     */
    static boolean isLegacy08Drive(FunctionCatalog.Binding entry) {
        return entry != null && "lynk-08".equals(CarModels.getCurrent().id) && FunctionFilter.isSelectedForCar(entry)
                && entry.propertyId == 557871372 && entry.areaId == 0
                && (entry.source == null || entry.source.isEmpty() || "AUTO".equals(entry.source) || "VHAL".equals(entry.source));
    }
    /**
     * For that binding the binding's own label is replaced by a fixed list keyed 0, 16, 2, 21, 23
     * and 3; every other binding parses its own label text.
     */
    static KeyValueList modeOptions(FunctionCatalog.Binding entry) {
        String raw = isLegacy08Drive(entry)
                ? "0=节能;16=纯电;2=性能;21=混动;23=个性;3=越野" : KeyValueList.labelOf(entry);
        return KeyValueList.parse(raw);
    }
    /**
     * The legacy binding collapses to a fixed tag, so its keys stop depending on its source, ids
     * or label; other bindings include all of those.
     */
    String contextKey(FunctionCatalog.Binding entry) {
        String source = CarModels.getCurrent().id + "|" + (isLegacy08Drive(entry) ? "legacy08-drive"
                : entry.source + "|" + entry.propertyId + "|" + entry.areaId + "|" + KeyValueList.labelOf(entry));
        return source;
    }
    /**
     * Raw key scheme: SHA-256 of model, source, property, area, label and mode text. Used directly
     * for ordinary bindings, and by migrateLegacyDefaults to find values saved under the old mode
     * keys.
     */
    private String driveKey(FunctionCatalog.Binding entry, String mode) {
        String digest = WavTrack.sha256Hex((CarModels.getCurrent().id + "|" + entry.source + "|" + entry.propertyId
                + "|" + entry.areaId + "|" + KeyValueList.labelOf(entry) + "|" + mode).getBytes(StandardCharsets.UTF_8));
        return "sound.drive." + digest;
    }
    /**
     * For the legacy binding, when indexOfValue finds the mode, the catalog key at that index
     * replaces it, and an unmatched mode is used as given; the hash then covers contextKey plus
     * that key, so either form of a mode reaches the same preference.
     */
    String preferenceKey(FunctionCatalog.Binding entry, String mode) {
        if (!isLegacy08Drive(entry)) return driveKey(entry, mode);
        KeyValueList catalog = modeOptions(entry);
        int index = catalog.indexOfValue(mode);
        String canonical = index >= 0 ? catalog.keys[index] : mode;
        String digest = WavTrack.sha256Hex((contextKey(entry) + "|" + canonical).getBytes(StandardCharsets.UTF_8));
        return "sound.drive." + digest;
    }
    /**
     * A saved value other than "recommended" is treated as an item id, and a removed item yields
     * null rather than the factory clip. Otherwise factoryValue is parsed to a mode code; a
     * negative code gives null, else the soundUrls entry at that code is matched by page, and only
     * an item whose audio file is intact qualifies.
     */
    SoundItem resolveSound(FunctionCatalog.Binding entry, String mode, String factoryValue) {
        String saved = prefs.getString(preferenceKey(entry, mode), "recommended");
        if (!"recommended".equals(saved)) return findById(saved);
        int factory = CarlockUrls.parseModeCode(factoryValue);
        return factory < 0 ? null : findPlayableByPage(CarlockUrls.soundUrls[factory]);
    }
    void saveSoundChoice(FunctionCatalog.Binding entry, String mode, String soundId) {
        prefs.edit().putString(preferenceKey(entry, mode), soundId).apply();
    }
    /**
     * Copies choices saved under old driveKey keys to the current preferenceKey keys and never
     * overwrites a choice already present. When the label is the old eight-mode list (with
     * "0=ECO;" accepted for the first entry), new keys 0, 16, 2, 21, 23 read old keys 0, 4, 3, 5,
     * 7 and key 3 is skipped; otherwise each key reads the same key. For example, key 16 copies
     * the value stored at driveKey(entry, "4").
     */
    void migrateLegacyDefaults(List<FunctionCatalog.Binding> functions) {
        synchronized (LOCK) {
            for (FunctionCatalog.Binding entry : functions) {
                if (!isLegacy08Drive(entry)) continue;
                KeyValueList current = modeOptions(entry);
                boolean legacyCatalog = "0=节能;1=舒适;2=标准;3=运动;4=纯电;5=混动;6=省电;7=自定义"
                        .equals(KeyValueList.labelOf(entry).replace("0=ECO;", "0=节能;"));
                for (String key : current.keys) {
                    String legacyKey = null;
                    if (!legacyCatalog) legacyKey = key;
                    else if ("0".equals(key)) legacyKey = "0";
                    else if ("16".equals(key)) legacyKey = "4";
                    else if ("2".equals(key)) legacyKey = "3";
                    else if ("21".equals(key)) legacyKey = "5";
                    else if ("23".equals(key)) legacyKey = "7";
                    if (legacyKey == null) continue;
                    String currentKey = preferenceKey(entry, key);
                    String value = prefs.getString(driveKey(entry, legacyKey), null);
                    if (!prefs.contains(currentKey) && value != null) {
                        // commit writes synchronously while LOCK is still held.
                        prefs.edit().putString(currentKey, value).commit();
                    }
                }
            }
        }
    }
    /**
     * Returns the stored file only while its length equals the recorded size, so a missing or
     * truncated file makes the item unplayable and yields null.
     */
    File getAudioFile(SoundItem item) {
        if (item == null) return null;
        File file = new File(audioDir, item.id + ".audio");
        return file.isFile() && file.length() == item.bytes ? file : null;
    }
    /**
     * Reparses the stored JSON on every call and returns a fresh list: at most the first 200
     * records are read, records the SoundItem constructor rejects are skipped, and an unparsable
     * array gives an empty list.
     */
    List<SoundItem> loadItems() {
        synchronized (LOCK) {
            List<SoundItem> result = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(prefs.getString(ITEMS_KEY, "[]"));
                for (int index = 0; index < Math.min(200, array.length()); index++) {
                    try { result.add(new SoundItem(array.getJSONObject(index))); } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
            return result;
        }
    }
    SoundItem findById(String id) { for (SoundItem item : loadItems()) if (item.id.equals(id)) return item; return null; }
    SoundItem findPlayableByPage(String page) {
        for (SoundItem item : loadItems()) if (item.page.equals(page) && getAudioFile(item) != null) return item;
        return null;
    }
    /**
     * Flow: size check, hash, write a temp file in the audio directory, probe its metadata, then
     * under LOCK merge with any existing record, rename the temp to id.audio and rewrite the
     * catalog. The finally removes the temp when any step throws; after a successful rename the
     * temp path no longer exists.
     */
    SoundItem importSound(byte[] data, String name, String page) throws Exception {
        if (data.length < 1 || data.length > 12 * 1024 * 1024) throw new IOException("音效不能超过 12 MB");
        String id = sha256Hex(data);
        File temp = File.createTempFile("import-", ".part", audioDir);
        try {
            // sync forces the bytes to storage before the file is probed and renamed.
            try (FileOutputStream output = new FileOutputStream(temp)) { output.write(data); output.getFD().sync(); }
            long duration;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(temp.getAbsolutePath());
                String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Data without an audio track is rejected; missing duration text becomes 0, which
                // the range check below then rejects.
                if (!"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)))
                    throw new IOException("下载内容不是可用音频");
                duration = durationText == null ? 0 : Long.parseLong(durationText);
            } finally { retriever.release(); }
            if (duration < 1 || duration > 30_000) throw new IOException("请选择 30 秒以内的短音效");
            JSONObject object = new JSONObject().put("id", id).put("name", CarlockUrls.sanitizeName(name))
                    .put("page", CarlockUrls.normalizeSoundUrl(page)).put("bytes", data.length).put("duration", duration);
            SoundItem item = new SoundItem(object);
            synchronized (LOCK) {
                // Re-importing identical bytes keeps the existing name and favorite flag, and
                // keeps the old page when the new one normalizes to empty.
                SoundItem existing = findById(item.id);
                if (existing != null) {
                    object.put("name", existing.name).put("favorite", existing.favorite);
                    if (item.page.isEmpty()) object.put("page", existing.page);
                    item = new SoundItem(object);
                }
                List<SoundItem> current = loadItems();
                // The 200-item cap applies only to new ids, so re-importing an existing clip
                // succeeds even at the limit.
                if (current.size() >= 200 && findById(item.id) == null) throw new IOException("最多保存 200 段，请先整理我的音效");
                if (!temp.renameTo(new File(audioDir, item.id + ".audio"))) throw new IOException("音效保存失败");
                // The new or refreshed record goes first, followed by the rest in their prior
                // order minus the same id, so stored order is most recent import first.
                JSONArray array = new JSONArray().put(object);
                for (SoundItem old : current) if (!old.id.equals(item.id)) array.put(old.toJson());
                if (!prefs.edit().putString(ITEMS_KEY, array.toString()).commit()) throw new IOException("音效目录保存失败");
            }
            return item;
        } finally { temp.delete(); }
    }
    /**
     * Case-insensitive substring match on the name with Locale.ROOT; a null or blank keyword
     * matches every item. filter 1 keeps favorites, filter 2 keeps only items whose audio file is
     * missing or the wrong size, other values keep all. sort 1 orders by name with a Chinese
     * collator, sort 2 by duration ascending, other values keep stored order.
     */
    List<SoundItem> search(String keyword, int filter, int sort) {
        String query = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        List<SoundItem> result = new ArrayList<>();
        for (SoundItem item : loadItems()) {
            if (!item.name.toLowerCase(Locale.ROOT).contains(query)) continue;
            if (filter == 1 && !item.favorite) continue;
            if (filter == 2 && getAudioFile(item) != null) continue;
            result.add(item);
        }
        if (sort == 1) {
            Collator collator = Collator.getInstance(Locale.CHINA);
            result.sort((left, right) -> compareByName(collator, left, right));
        } else if (sort == 2) result.sort(Comparator.comparingLong(item -> durationOf(item)));
        return result;
    }
    boolean setFavorite(String id, boolean favorite) { return updateItemField(id, "favorite", favorite); }
    boolean renameItem(String id, String name) { return updateItemField(id, "name", CarlockUrls.sanitizeName(name)); }
    /**
     * Rebuilds the whole array from loadItems with one field replaced in the matching record;
     * returns false when no item has the id, when the commit fails, or on any exception. Records
     * loadItems skipped are not written back.
     */
    private boolean updateItemField(String id, String field, Object value) {
        synchronized (LOCK) {
            try {
                JSONArray array = new JSONArray();
                boolean changed = false;
                for (SoundItem item : loadItems()) {
                    JSONObject object = item.toJson();
                    if (item.id.equals(id)) { object.put(field, value); changed = true; }
                    array.put(object);
                }
                return changed && prefs.edit().putString(ITEMS_KEY, array.toString()).commit();
            } catch (Exception ex) { return false; }
        }
    }
    void removeItem(SoundItem item) { if (item != null) removeItems(Collections.singleton(item.id)); }
    /**
     * The catalog is committed before any audio file is deleted, so a failed commit leaves both
     * catalog and files untouched. Ids not in the catalog are ignored and the call still returns
     * true.
     */
    boolean removeItems(Collection<String> ids) {
        synchronized (LOCK) {
            try {
                JSONArray array = new JSONArray();
                List<SoundItem> removed = new ArrayList<>();
                for (SoundItem item : loadItems()) {
                    if (ids.contains(item.id)) removed.add(item);
                    else array.put(item.toJson());
                }
                if (!prefs.edit().putString(ITEMS_KEY, array.toString()).commit()) return false;
                for (SoundItem item : removed) new File(audioDir, item.id + ".audio").delete();
                return true;
            } catch (Exception ex) { return false; }
        }
    }
    private static int compareByName(Collator collator, SoundItem left, SoundItem right) { return collator.compare(left.name, right.name); }
    private static long durationOf(SoundItem item) { return item.duration; }
    /**
     * Each digest byte becomes two lowercase hex digits; masking with 0xff keeps negative bytes
     * from sign-extending, so the result is always 64 characters.
     */
    static String sha256Hex(byte[] data) throws Exception {
        StringBuilder value = new StringBuilder();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        for (byte item : digest) value.append(String.format(Locale.US, "%02x", item & 0xff));
        return value.toString();
    }
}
