/*
 * Stores the user's function entries, a list of retired entries and custom combinations as JSON
 * text in one SharedPreferences file, and answers questions about how each entry should be drawn
 * and driven. Reads parse the stored "list" text into fresh Binding objects, and writes serialize
 * a whole list back, so every edit is a read-modify-write of the complete array. Removal paths
 * also append deleted markers to the "menu_library" key so catalog-backed entries are not offered
 * again. Several writers hold the class-wide lock and compare stored values with an expected
 * snapshot before committing. The static helpers normalize and clamp stored values and are applied
 * both when reading and when saving.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Function bindings and combinations persisted in shared preferences. */
public final class FunctionCatalog {
    /**
     * Prefix that marks an action key as a reference to a custom combination rather than to a
     * function entry.
     */
    public static final String COMBO_PREFIX = "combo:";
    public static final String TYPE_SLIDER = "slider";
    public static final String TYPE_OPTIONS = "options";
    public static final String TYPE_DIRECT = "direct";
    public static final String DISPLAY_BAR = "bar";
    public static final String DISPLAY_SPLIT = "split";
    public static final String DISPLAY_SELECTOR = "selector";
    public static final String MODE_BUTTON = "button";
    public static final String MODE_ROTARY = "rotary";
    public static final String ADJUST_STEP = "step";
    public static final String ADJUST_FORMULA = "formula";
    public static final String ADJUST_MAPPING = "mapping";

    /**
     * Name of the preferences file that holds "list", "schema", "retained_bindings",
     * "menu_library", "menu_prepared" and "combos".
     */
    private static final String PREFS_NAME = "startx_funcs";
    /**
     * Catalog key that migrateCommunityVehicleProfile looks for when it moves entries to another
     * vehicle profile.
     */
    static final String COMMUNITY_CATALOG_KEY =
        "cloud:community-352bb027f7524ebf82a353325600a26b";
    public static final int DEFAULT_OFFSET = 0;
    /**
     * These bounds match the literal limits in normalizeTrackHeight, which clamps any height above
     * 36 into 48..120.
     */
    public static final int MIN_TRACK_HEIGHT = 48;
    public static final int MAX_TRACK_HEIGHT = 120;

    /**
     * Every read and write in this class goes through this one preferences file; there is no
     * in-memory cache.
     */
    private final SharedPreferences prefs;

    public FunctionCatalog(Context context) {
        // The startup backup runs before the catalog file is touched. When it reports not ready,
        // list seeding and schema migration are skipped on this construction.
        boolean backupReady = UpgradeBackupManager.runStartupBackup(context);
        // Legacy cloud catalog data is migrated from its own preferences file before this
        // catalog's file is opened.
        CloudCatalog.migrateLegacyCatalog(
            context.getSharedPreferences("startx_cloud_catalog", Context.MODE_PRIVATE));
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (backupReady) {
            // Seeds an empty JSON array so later parsing of "list" starts from valid text.
            if (!prefs.contains("list")) prefs.edit().putString("list", "[]").apply();
            migrateSchema();
        }
    }

    /**
     * Takes a ready SharedPreferences, bypassing the startup backup and the legacy cloud
     * migration, and always seeds and migrates.
     */
    FunctionCatalog(SharedPreferences prefs) {
        this.prefs = prefs;
        if (!prefs.contains("list")) prefs.edit().putString("list", "[]").apply();
        migrateSchema();
    }

    /** Brings stored data up to schema 19. */
    private void migrateSchema() {
        // Any stored schema below 17, including a missing value read as 0, is first raised to 17
        // without changing data.
        int schema = prefs.getInt("schema", 0);
        if (schema < 17) {
            prefs.edit().putInt("schema", 17).apply();
            schema = 17;
        }
        // Migration trace: schema 0 becomes 17, then runs the 17-to-18 step and the community
        // step, ending at 19. Schema 18 skips the first step and runs only the community step.
        // Schema 19 or above returns here without changes.
        if (schema < 18) {
            migrateGeelyClimateLabels();
            prefs.edit().putInt("schema", 18).apply();
        } else if (schema >= 19) {
            return;
        }
        // Reached for both schema 17 and schema 18 input; the community step rewrites only entries
        // still on the old profile, so running it again changes nothing.
        migrateCommunityVehicleProfile();
        // The schema number is raised even if a migration step swallowed an exception, so a failed
        // step is not retried.
        prefs.edit().putInt("schema", 19).apply();
    }

    /** Renames the geely-8 auto climate title and corrects its air-flow mapping. */
    private void migrateGeelyClimateLabels() {
        try {
            // Parses a fresh copy of the active list; edits are written back only when at least
            // one entry changed.
            JSONArray list = new JSONArray(prefs.getString("list", "[]"));
            boolean changed = false;
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o != null && "geely-8".equals(o.optString("vehicleProfileId", ""))) {
                    int propertyId = o.optInt("propertyId", 0);
                    int areaId = o.optInt("areaId", 0);
                    // Both rewrites require an exact match of property id, area id and the old
                    // text, so entries already migrated or edited by the user are left alone.
                    if (propertyId == 354419978 && areaId == 1
                            && "主驾自动空调".equals(o.optString("title", ""))) {
                        o.put("title", "自动空调");
                        changed = true;
                    }
                    if (propertyId == 356517121 && areaId == 1
                            && "1=吹脚;2=吹脚+吹面;3=吹面;4=吹面+吹窗;5=吹窗;6=吹脚+吹窗"
                                .equals(o.optString("mapping", ""))) {
                        o.put("mapping", "1=吹面;2=吹脚;3=吹脚+吹面;4=吹窗;5=吹面+吹窗;6=吹脚+吹窗");
                        changed = true;
                    }
                }
            }
            // A parse or put failure is swallowed, leaving the stored list as it was.
            if (changed) prefs.edit().putString("list", list.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Moves the community catalog entry from the lynk-07 profile to lynk-07-2026. */
    private void migrateCommunityVehicleProfile() {
        try {
            JSONArray list = new JSONArray(prefs.getString("list", "[]"));
            boolean changed = false;
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                // Matches on both the catalog key and the old profile id, so only entries of that
                // one catalog entry on that one profile move.
                if (o != null && COMMUNITY_CATALOG_KEY.equals(o.optString("catalogKey", ""))
                        && "lynk-07".equals(o.optString("vehicleProfileId", ""))) {
                    o.put("vehicleProfileId", "lynk-07-2026");
                    changed = true;
                }
            }
            if (changed) prefs.edit().putString("list", list.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** One configured function entry. */
    public static final class Binding implements Cloneable {
        /**
         * The id is the entry's identity in every lookup, replace, move and remove; the update
         * methods match stored entries by it.
         */
        public String id, title, action;
        /**
         * Layout values are clamped in the full constructor and again by toJsonArray, so stored
         * values stay within the clamp ranges.
         */
        public int propertyId, areaId, controlWidth, controlHeight, controlTextSize, controlTrackHeight,
            controlX, controlY, controlAlpha, buttonDirection, readPropertyId, readAreaId,
            fogStrobeIntervalMs;
        public String controlMode, minValue, maxValue, vehicleProfileId, displayStyle, source, writeValue, step,
            propertySource, readPropertySource, readMapping, sourceRecordId, verificationStatus, nativeName, catalogKey,
            vehicleSystemVersion, catalogOrigin, contributorNickname, adjustmentMode, formula,
            mapping, functionRule, adbCommand, adbOptions;
        public String capabilityType, capabilityCategory, menuCategory, capabilityAccess,
            capabilityName, capabilityDescription, capabilityAreaName,
            capabilityDataType, icon, inputModes;
        public boolean capabilityWritable, showInSelector, catalogWithdrawn, userEdited;
        // Provenance and card flags that the creating pages set; stored with the entry.
        public boolean builtIn, pinned, dedicated, locked, catalogBacked, momentary, fromMijia, writeOnly,
            imported, verified, repeatable;
        /**
         * These provenance texts start empty, and parseBindings and toJsonArray round-trip each of
         * them.
         */
        public String note = "", deviceJson = "", positionHint = "", configHint = "", extra = "", originRef = "",
            verifiedBy = "", reviewNote = "", target = "";
        /**
         * Both read as 0 when missing from stored JSON.
         */
        public int timeout;
        public long verifiedAt;
        public long catalogRevision;
        /** Display unit appended to write results, e.g. "°C". */
        public String unit = "";
        /**
         * Shorter constructors fill the missing arguments with an empty write value, step "1", no
         * explicit control mode and no range, then chain to the full constructor.
         */
        public Binding(String id, String title, String action, int propertyId, int areaId, String source) {
            this(id, title, action, propertyId, areaId, source, "", "1", "", "", "");
        }
        public Binding(String id, String title, String action, int propertyId, int areaId,
                String source, String writeValue) {
            this(id, title, action, propertyId, areaId, source, writeValue, "1", "", "", "");
        }
        public Binding(String id, String title, String action, int propertyId, int areaId,
                String source, String writeValue, String step) {
            this(id, title, action, propertyId, areaId, source, writeValue, step, "", "", "");
        }
        public Binding(String id, String title, String action, int propertyId, int areaId,
                String source, String writeValue, String step, String controlMode, String minValue,
                String maxValue) {
            // The eleven-argument form supplies the split display style, width 820, height 168,
            // text size 24 and track height 0, which normalizeTrackHeight turns into a hidden
            // track.
            this(id, title, action, propertyId, areaId, source, writeValue, step, controlMode,
                minValue, maxValue, DISPLAY_SPLIT, 820, 168, 24, 0);
        }
        public Binding(String id, String title, String action, int propertyId, int areaId,
                String source, String writeValue, String step, String controlMode, String minValue,
                String maxValue, String displayStyle, int controlWidth, int controlHeight,
                int controlTextSize, int controlTrackHeight) {
            this.id = id; this.title = title; this.action = action;
            this.propertyId = propertyId; this.areaId = areaId; this.source = source;
            // Null write value becomes "" so later trim and isEmpty checks need no null guard.
            this.writeValue = writeValue == null ? "" : writeValue;
            // Every incoming value is normalized here, so a Binding built from bad JSON still
            // holds usable values; for example a step of "-2" becomes "1" and a minValue of "abc"
            // becomes "".
            this.step = normalizeStep(step);
            this.controlMode = normalizeControlMode(controlMode);
            this.minValue = normalizeRangeValue(minValue); this.maxValue = normalizeRangeValue(maxValue);
            this.displayStyle = normalizeDisplayStyle(displayStyle);
            this.controlWidth = clampControlWidth(controlWidth);
            this.controlHeight = clampControlHeight(controlHeight);
            this.controlTextSize = clampTextSize(controlTextSize);
            this.controlTrackHeight = normalizeTrackHeight(controlTrackHeight);
            // Offsets start at 0 and alpha at 55; parseBindings overwrites alpha with 100 when the
            // stored entry has none.
            this.controlX = DEFAULT_OFFSET; this.controlY = DEFAULT_OFFSET; this.controlAlpha = 55;
            this.adjustmentMode = ADJUST_STEP;
            this.vehicleProfileId = "";
            this.propertySource = "";
            // Reads default to the "AUTO" source; parseBindings passes the stored value through
            // AdaptApiNames.normalizeAdaptApi.
            this.readPropertySource = "AUTO"; this.readMapping = "";
            this.sourceRecordId = ""; this.verificationStatus = ""; this.nativeName = "";
            this.catalogKey = ""; this.vehicleSystemVersion = ""; this.catalogOrigin = "";
            this.contributorNickname = ""; this.adjustmentMode = ADJUST_STEP;
            this.formula = ""; this.mapping = ""; this.functionRule = "";
            this.adbCommand = ""; this.adbOptions = "";
            // Default strobe interval; stored values are clamped by FogIntervalCodec on both read
            // and write.
            this.fogStrobeIntervalMs = 300;
            this.capabilityType = ""; this.capabilityCategory = ""; this.menuCategory = "";
            this.capabilityAccess = ""; this.capabilityName = "";
            this.capabilityDescription = ""; this.capabilityAreaName = "";
            this.capabilityDataType = ""; this.icon = "auto";
            this.showInSelector = false; this.inputModes = "";
        }
        /**
         * Every field is a primitive or a String, so the field-by-field clone shares only
         * immutable values and edits to the copy do not reach the original.
         */
        Binding copy() {
            try {
                return (Binding) super.clone();
            } catch (CloneNotSupportedException e) {
                // Binding implements Cloneable, so this branch cannot be taken.
                throw new AssertionError(e);
            }
        }
    }

    /** User combination kept separate from the car catalogue. */
    public static final class Combo {
        public String id, title;
        public List<DeviceRepository.ActionDelay> steps;
        /**
         * Ids and titles are trimmed, a null title becomes the default label, and null steps are
         * skipped while the rest are copied into new ActionDelay objects, so later changes to the
         * caller's list do not reach the combo.
         */
        public Combo(String id, String title, List<DeviceRepository.ActionDelay> steps) { this.id = id == null ? "" : id.trim(); this.title = title == null ? "组合" : title.trim(); this.steps = new ArrayList<>(); if (steps != null) for (DeviceRepository.ActionDelay s : steps) if (s != null) this.steps.add(new DeviceRepository.ActionDelay(s.action, s.delayMs)); }
    }

    /** True when key points to a custom combination. */
    public static boolean isComboKey(String action) {
        // The bare prefix "combo:" with nothing after it is not a combo key.
        return action != null && action.startsWith(COMBO_PREFIX) && action.length() > COMBO_PREFIX.length();
    }

    /** Builds the stored key for a combination identifier. */
    public static String comboKeyFor(String id) { return id == null || id.trim().isEmpty() ? "NONE" : COMBO_PREFIX + id.trim(); }

    /** Reads the combination identifier or empty when key is invalid. */
    public static String comboIdOf(String action) { return isComboKey(action) ? action.substring(COMBO_PREFIX.length()) : ""; }

    public void saveBinding(Binding binding) {
        // An entry without an id is ignored so that no unaddressable entry is stored.
        if (binding == null || binding.id == null || binding.id.isEmpty()) return;
        List<Binding> bindings = allBindings();
        boolean replaced = false;
        // Replaces the first entry with the same id in place, keeping its position; otherwise the
        // entry goes to the end.
        for (int i = 0; i < bindings.size(); i++) {
            if (binding.id.equals(bindings.get(i).id)) { bindings.set(i, binding); replaced = true; break; }
        }
        if (!replaced) bindings.add(binding);
        saveBindings(bindings);
    }

    private void saveBindings(List<Binding> bindings) {
        // The whole list is serialized through toJsonArray, which normalizes and clamps every
        // entry, and written with asynchronous apply.
        prefs.edit().putString("list", toJsonArray(bindings).toString()).apply();
    }

    public void removeBinding(String id) {
        try {
            // The list is read as raw JSON, so fields that Binding does not model stay in the
            // remaining entries.
            JSONArray active = new JSONArray(rawList());
            JSONArray remaining = new JSONArray();
            JSONArray retained = new JSONArray(menuLibrary());
            for (int i = 0; i < active.length(); i++) {
                JSONObject o = active.getJSONObject(i);
                // Every entry with the given id is removed; a removed entry that has a catalog key
                // leaves a deleted marker so the catalog entry stays out of the menu.
                if (!id.equals(o.getString("id"))) remaining.put(o);
                else if (!o.optString("catalogKey").isEmpty()) retained.put(tombstone(o));
            }
            // One synchronous commit writes list, library and the prepared flag together; on any
            // exception nothing is written.
            prefs.edit().putString("list", remaining.toString()).putString("menu_library",
                retained.toString()).putBoolean("menu_prepared", true).commit();
        } catch (Exception ignored) {}
    }

    /** Removes several functions, leaving deleted markers for catalog entries. */
    boolean removeBindings(Collection<String> ids) {
        try {
            String list = rawList();
            String library = menuLibrary();
            JSONArray active = new JSONArray(list);
            JSONArray remaining = new JSONArray();
            JSONArray libraryArray = new JSONArray(library);
            // The ids are copied into a set so each entry check is a hash lookup, and duplicate
            // ids in the argument collapse.
            Set<String> removed = new HashSet<>(ids);
            for (int i = 0; i < active.length(); i++) {
                JSONObject o = active.getJSONObject(i);
                if (!removed.contains(o.getString("id"))) remaining.put(o);
                else if (!o.optString("catalogKey").isEmpty()) libraryArray.put(tombstone(o));
            }
            // Commits only if neither the list nor the library changed since they were read here;
            // otherwise returns false without writing.
            return commitPair(list, library, remaining, libraryArray, true);
        } catch (Exception e) {
            return false;
        }
    }

    /** Moves functions to the retained list so they can be restored later. */
    boolean retireBindings(Collection<String> ids) {
        // Holds the class-wide lock shared with the other synchronized writers so two writers
        // cannot interleave their read-modify-write cycles.
        synchronized (FunctionCatalog.class) {
            try {
                String list = rawList();
                String library = menuLibrary();
                // Keeps the original texts and the prepared flag so the state can be written back
                // if the commit fails.
                String retained = prefs.getString("retained_bindings", "[]");
                boolean prepared = isMenuPrepared();
                JSONArray active = new JSONArray(list);
                JSONArray remaining = new JSONArray();
                JSONArray libraryArray = new JSONArray(library);
                JSONArray retainedArray = new JSONArray(retained);
                Set<String> removed = new HashSet<>(ids);
                Set<String> retainedIds = new HashSet<>();
                // Collects ids already retained so retiring the same entry twice keeps one
                // retained copy.
                for (int i = 0; i < retainedArray.length(); i++) {
                    retainedIds.add(retainedArray.getJSONObject(i).getString("id"));
                }
                for (int i = 0; i < active.length(); i++) {
                    JSONObject o = active.getJSONObject(i);
                    String id = o.getString("id");
                    if (!removed.contains(id)) {
                        remaining.put(o);
                    } else {
                        // The full stored object is kept for restoration, and a catalog-backed
                        // entry also gets a deleted marker in the library.
                        if (retainedIds.add(id)) retainedArray.put(o);
                        if (!o.optString("catalogKey").isEmpty()) libraryArray.put(tombstone(o));
                    }
                }
                // All four keys go in one commit; a true result means the whole change is stored.
                if (prefs.edit().putString("list", remaining.toString())
                        .putString("retained_bindings", retainedArray.toString())
                        .putString("menu_library", libraryArray.toString())
                        .putBoolean("menu_prepared", true).commit()) {
                    return true;
                }
                // Write the previous state back when the commit failed.
                prefs.edit().putString("list", list).putString("retained_bindings", retained)
                    .putString("menu_library", library).putBoolean("menu_prepared", prepared).commit();
                return false;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /** Moves a retained function back to the active list and drops its deleted marker. */
    boolean restoreRetainedBinding(String id) {
        synchronized (FunctionCatalog.class) {
            try {
                // Entry already active: restoring would create a second entry with the same id, so
                // the call returns false.
                JSONArray active = new JSONArray(rawList());
                JSONArray retained = new JSONArray(prefs.getString("retained_bindings", "[]"));
                JSONArray stillRetained = new JSONArray();
                for (int i = 0; i < active.length(); i++) {
                    if (id.equals(active.getJSONObject(i).getString("id"))) return false;
                }
                JSONObject restored = null;
                // Every retained entry with this id moves to the active list; the rest stay
                // retained in their order.
                for (int i = 0; i < retained.length(); i++) {
                    JSONObject o = retained.getJSONObject(i);
                    if (id.equals(o.getString("id"))) {
                        active.put(o);
                        restored = o;
                    } else {
                        stillRetained.put(o);
                    }
                }
                if (restored == null) return false;
                JSONArray library = new JSONArray(menuLibrary());
                JSONArray keptLibrary = new JSONArray();
                for (int i = 0; i < library.length(); i++) {
                    JSONObject o = library.getJSONObject(i);
                    // Drops only deleted markers whose source and vehicle both match the restored
                    // entry, so markers for other profiles of the same catalog entry remain.
                    if (!o.optBoolean("deleted")
                            || !o.optString("sourceId").equals("@function:" + restored.optString("catalogKey"))
                            || !o.optString("vehicleId").equals(restored.optString("vehicleProfileId"))) {
                        keptLibrary.put(o);
                    }
                }
                // The prepared flag is left as stored; list, retained list and library are written
                // in one commit.
                return prefs.edit().putString("list", active.toString())
                    .putString("retained_bindings", stillRetained.toString())
                    .putString("menu_library", keptLibrary.toString()).commit();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Parses with the same defaults as the active list, so retained entries come back as full
     * Binding objects.
     */
    List<Binding> retainedBindings() { return parseBindings(prefs.getString("retained_bindings", "[]")); }

    /** Deleted marker for a catalog function in the menu library. */
    static JSONObject tombstone(JSONObject binding) throws JSONException {
        // Each marker gets a random id, so retiring the same catalog entry twice appends two
        // markers; restoreRetainedBinding removes every matching marker.
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("deleted", true)
            .put("sourceId", "@function:" + binding.optString("catalogKey"))
            .put("vehicleId", binding.optString("vehicleProfileId")).put("name", "");
    }

    /** Replaces the active list and reruns migrations from schema 17. */
    public void importList(JSONArray list) {
        if (list == null) return;
        // Resetting the schema to 17 makes migrateSchema rerun the 18 and 19 steps on the imported
        // data; migrations run only after a successful commit.
        if (prefs.edit().putString("list", list.toString()).putInt("schema", 17).commit()) migrateSchema();
    }

    boolean updateAdbCommand(Binding expected, String title, String command,
            String inputModes) {
        // Keeps the entry's current ADB options, for callers that change only title, command and
        // modes.
        return updateAdbCommandFull(expected, title, command,
            expected == null ? "" : expected.adbOptions, inputModes);
    }

    boolean updateAdbCommandFull(Binding expected, String title, String command,
            String options, String inputModes) {
        synchronized (FunctionCatalog.class) {
            try {
                // The command and options are replaced by the values that AdbPair yields before
                // any checks run.
                AdbPair data = new AdbPair(command, options);
                command = data.action; options = data.rawConfig;
                // Rejects entries that are not local ADB commands, a blank title and a mode list
                // with neither button nor rotary.
                if (expected == null || !AdbCommands.isLocalAdbCommand(expected.action)
                        || title.trim().isEmpty() || normalizeInputModes(inputModes).isEmpty()) return false;
                JSONArray bindings = new JSONArray(prefs.getString("list", "[]"));
                for (int i = 0; i < bindings.length(); i++) {
                    JSONObject o = bindings.getJSONObject(i);
                    if (!expected.id.equals(o.optString("id"))) continue;
                    // Compare-and-set: the stored entry must still match every field the caller
                    // saw, including normalized input modes; any difference means another edit
                    // happened and nothing is written.
                    if (!AdbCommands.isLocalAdbCommand(o.optString("action"))
                            || !expected.adbCommand.equals(o.optString("adbCommand"))
                            || !expected.adbOptions.equals(o.optString("adbOptions", ""))
                            || !expected.title.equals(o.optString("title"))
                            || !expected.vehicleProfileId.equals(o.optString("vehicleProfileId"))
                            || !expected.inputModes.equals(inputModesFrom(o.opt("inputModes"))))
                        return false;
                    // Marks the entry as user edited and stores the modes as a JSON array, the
                    // form inputModesFrom reads back.
                    o.put("title", title.trim()).put("adbCommand", command)
                        .put("adbOptions", options).put("userEdited", true)
                        .put("inputModes", toInputModeArray(inputModes));
                    // Only the first entry with the id is considered; if no entry has the id the
                    // loop ends and false is returned.
                    return prefs.edit().putString("list", bindings.toString()).commit();
                }
            } catch (Exception ignored) {}
            return false;
        }
    }

    boolean updateCatalogRevision(String id, long revision, boolean withdrawn) {
        try {
            JSONArray bindings = new JSONArray(prefs.getString("list", "[]"));
            for (int i = 0; i < bindings.length(); i++) {
                JSONObject o = bindings.getJSONObject(i);
                if (!id.equals(o.optString("id"))) continue;
                o.put("catalogRevision", revision).put("catalogWithdrawn", withdrawn);
                // Uses asynchronous apply, so true means the change was handed to the editor, not
                // that it reached storage.
                prefs.edit().putString("list", bindings.toString()).apply();
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    boolean updateAction(Binding expected, String title, String action, String modes) {
        synchronized (FunctionCatalog.class) {
            try {
                // Modes are normalized first, so an argument such as "rotary button" is accepted
                // and stored as ["button","rotary"].
                modes = normalizeInputModes(modes);
                // Both the old and the new action must carry a known broadcast prefix. A title may
                // exceed 96 characters only when it equals the described form of the new action.
                if (expected == null || modes.isEmpty() || !BroadcastPolicy.hasActionPrefix(expected.action)
                        || !BroadcastPolicy.hasActionPrefix(action) || title == null
                        || title.trim().isEmpty()
                        || (!title.equals(BroadcastPolicy.describeAction(action))
                            && title.trim().length() > 96)) return false;
                // Any exception from these BroadcastPolicy calls falls into the catch below and
                // makes the method return false before anything is written.
                BroadcastPolicy.buildActionValue(BroadcastPolicy.prefixOf(action),
                    BroadcastPolicy.buildActionValue(action));
                JSONArray bindings = new JSONArray(prefs.getString("list", "[]"));
                for (int i = 0; i < bindings.length(); i++) {
                    JSONObject o = bindings.getJSONObject(i);
                    if (!expected.id.equals(o.optString("id"))) continue;
                    // The stored entry must still hold the action, title, profile and modes the
                    // caller saw; otherwise the update is refused.
                    if (!expected.action.equals(o.optString("action"))
                            || !expected.title.equals(o.optString("title"))
                            || !expected.vehicleProfileId.equals(o.optString("vehicleProfileId"))
                            || !expected.inputModes.equals(inputModesFrom(o.opt("inputModes"))))
                        return false;
                    o.put("action", action).put("title", title.trim()).put("userEdited", true)
                        .put("inputModes", toInputModeArray(modes));
                    return prefs.edit().putString("list", bindings.toString()).commit();
                }
            } catch (Exception ignored) {}
            return false;
        }
    }

    /** Updates one active entry only when currentAction still matches. */
    boolean updateActionForKey(String id, String currentAction, String newAction,
            String inputModes) {
        if (!BroadcastPolicy.hasActionPrefix(currentAction)
                || !BroadcastPolicy.hasActionPrefix(newAction)) return false;
        Binding binding = findBinding(id);
        if (binding == null || !currentAction.equals(binding.action)) return false;
        // A title that still equals the automatic description of the old action follows the new
        // action; a custom title is kept.
        String title = binding.title.equals(BroadcastPolicy.describeAction(currentAction))
            ? BroadcastPolicy.describeAction(newAction) : binding.title;
        // findBinding also searches retained entries, but updateAction writes only to the active
        // list, so a retained match returns false.
        return updateAction(binding, title, newAction, inputModes);
    }

    public void add(Binding binding) {
        // Appends without an id check; appendBindings is the path that rejects duplicate ids.
        List<Binding> bindings = allBindings();
        bindings.add(binding);
        saveBindings(bindings);
    }

    /** Moves logical function between two valid persisted positions. */
    public boolean moveBinding(String id, int delta) {
        if (id == null || id.trim().isEmpty() || delta == 0) return false;
        List<Binding> bindings = allBindings();
        int from = indexOfId(bindings, id);
        if (from < 0) return false;
        // The target is clamped to the list, for example five entries, from 3 and delta +4 give to
        // = 4; a clamp back to the same index returns false.
        int to = Math.max(0, Math.min(bindings.size() - 1, from + delta));
        if (from == to) return false;
        bindings.add(to, bindings.remove(from));
        saveBindings(bindings);
        return true;
    }

    /** Moves an instance inside the current-car page; hidden functions keep their slots. */
    public boolean moveVisible(String id, int target) {
        try {
            // Visible positions come from current-car filtering, so the target is an index among
            // those entries only.
            List<Binding> visible = visibleBindings();
            int from = indexOfId(visible, id);
            // The target is clamped before the from check, so an out-of-range target still moves
            // the entry to the first or last visible slot.
            target = Math.max(0, Math.min(visible.size() - 1, target));
            if (from < 0 || from == target) return false;
            JSONArray list = new JSONArray(prefs.getString("list", "[]"));
            List<Integer> indexes = new ArrayList<>();
            List<JSONObject> visibleItems = new ArrayList<>();
            // Records the raw list slots held by visible entries; hidden entries are never moved.
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                if (indexOfId(visible, item.optString("id")) >= 0) {
                    indexes.add(i);
                    visibleItems.add(item);
                }
            }
            JSONObject moved = visibleItems.remove(from);
            visibleItems.add(target, moved);
            // Trace: list [A,h,B,C] with h hidden, moving C to 0 gives slots [0,2,3] and items
            // [C,A,B], so the list becomes [C,h,A,B].
            for (int i = 0; i < indexes.size(); i++) list.put(indexes.get(i), visibleItems.get(i));
            return prefs.edit().putString("list", list.toString()).commit();
        } catch (Exception e) { return false; }
    }

    boolean appendBinding(Binding binding) { return appendBindings(Collections.singletonList(binding)); }

    /** Atomically appends prevalidated rows or leaves active order unchanged. */
    boolean appendBindings(List<Binding> bindings) {
        if (bindings == null) return false;
        // An empty batch needs no write and counts as success.
        if (bindings.isEmpty()) return true;
        try {
            JSONArray active = new JSONArray(prefs.getString("list", "[]"));
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < active.length(); i++) {
                JSONObject entry = active.optJSONObject(i);
                // A non-object element in the stored list aborts the append instead of silently
                // dropping that element on rewrite.
                if (entry == null) return false;
                ids.add(entry.optString("id"));
            }
            for (Binding binding : bindings) {
                // Rejects a null entry, a missing id and any id already active or repeated in the
                // batch; the set collects both.
                if (binding == null || binding.id == null || binding.id.isEmpty()
                        || !ids.add(binding.id)) return false;
            }
            JSONArray addition = toJsonArray(bindings);
            // toJsonArray stops at its first failing entry, so a shorter result means some entry
            // could not be serialized and nothing is appended.
            if (addition.length() != bindings.size()) return false;
            for (int i = 0; i < addition.length(); i++) active.put(addition.getJSONObject(i));
            return prefs.edit().putString("list", active.toString()).commit();
        } catch (Exception e) { return false; }
    }

    /** Moves logical function between two valid persisted positions. */
    public boolean moveBindingTo(String id, int target) {
        if (id == null || id.trim().isEmpty()) return false;
        List<Binding> bindings = allBindings();
        int from = indexOfId(bindings, id);
        if (from < 0) return false;
        // Absolute target clamped to the list bounds, for example target 99 in a list of four
        // becomes 3.
        target = Math.max(0, Math.min(bindings.size() - 1, target));
        if (from == target) return false;
        bindings.add(target, bindings.remove(from));
        saveBindings(bindings);
        return true;
    }

    /** Counts car-matching functions that fit the software panel. */
    public int countSelectable() {
        int count = 0;
        // Counts only through the car filter; unlike selectableBindings, showInSelector is not
        // checked.
        for (Binding b : allBindings()) if (FunctionFilter.isSelectedForCar(b)) count++;
        return count;
    }

    /**
     * Ids start with "fn_" followed by a random UUID.
     */
    public String newFunctionId() { return "fn_" + UUID.randomUUID().toString(); }

    /** Finds a combination by id. */
    public Combo findCombo(String comboId) { for (Combo c : loadCombos()) if (c.id.equals(comboId)) return c; return null; }

    /** Loads custom combinations separately from functions. */
    public List<Combo> loadCombos() {
        List<Combo> combos = new ArrayList<>();
        try {
            // Combos live under their own key and never appear in the function list.
            JSONArray array = new JSONArray(prefs.getString("combos", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) continue;
                List<DeviceRepository.ActionDelay> steps = new ArrayList<>();
                JSONArray arr = o.optJSONArray("actions");
                if (arr != null) for (int j = 0; j < arr.length(); j++) {
                    Object item = arr.opt(j);
                    // A step may be stored as an object with action and delay or as a plain value,
                    // which becomes the action with delay 0.
                    String action = item instanceof JSONObject ? ((JSONObject) item).optString("action", "NONE") : String.valueOf(item);
                    long delay = item instanceof JSONObject ? ((JSONObject) item).optLong("delayMs", 0) : 0;
                    // "NONE" steps are dropped, and a combo left with no steps or no id is skipped
                    // below.
                    if (!"NONE".equals(action)) steps.add(new DeviceRepository.ActionDelay(action, delay));
                }
                if (o.optString("id", "").length() > 0 && !steps.isEmpty()) combos.add(new Combo(o.optString("id"), o.optString("title", "组合"), steps));
            }
        } catch (Throwable ignored) {}
        return combos;
    }

    /** Saves or replaces one combination. */
    public void saveCombo(Combo combo) {
        // Combos without an id or without steps are not saved, matching what loadCombos would drop
        // on the next read.
        if (combo == null || combo.id.isEmpty() || combo.steps.isEmpty()) return;
        List<Combo> combos = loadCombos(); boolean replaced = false;
        // Replaces the first combo with the same id in place, keeping its position; otherwise
        // appends.
        for (int i = 0; i < combos.size(); i++) if (combos.get(i).id.equals(combo.id)) { combos.set(i, combo); replaced = true; break; }
        if (!replaced) combos.add(combo);
        JSONArray array = new JSONArray();
        // A combo that fails to serialize is left out of the rewritten array, and the rest are
        // kept.
        for (Combo item : combos) try { JSONArray steps = new JSONArray(); for (DeviceRepository.ActionDelay s : item.steps) steps.put(new JSONObject().put("action", s.action).put("delayMs", s.delayMs)); array.put(new JSONObject().put("id", item.id).put("title", item.title).put("actions", steps)); } catch (Throwable ignored) {}
        prefs.edit().putString("combos", array.toString()).apply();
    }

    /** Removes a combination and keeps the list valid. */
    public void removeCombo(String comboId) {
        // Rewriting from loadCombos also drops stored entries that loadCombos skipped as invalid.
        List<Combo> combos = loadCombos();
        JSONArray array = new JSONArray();
        for (Combo item : combos) {
            if (item.id.equals(comboId)) continue;
            try { JSONArray steps = new JSONArray(); for (DeviceRepository.ActionDelay s : item.steps) steps.put(new JSONObject().put("action", s.action).put("delayMs", s.delayMs)); array.put(new JSONObject().put("id", item.id).put("title", item.title).put("actions", steps)); } catch (Throwable ignored) {}
        }
        // Written with asynchronous apply, like saveCombo.
        prefs.edit().putString("combos", array.toString()).apply();
    }

    public static int clampTrackHeight(int h) { return normalizeTrackHeight(h); }
    /**
     * A null binding reads as height 0, which gives a hidden track.
     */
    public static int trackHeight(Binding b) { return normalizeTrackHeight(b == null ? 0 : b.controlTrackHeight); }
    /**
     * Hidden means a normalized height of 0, which covers every stored height of 36 or less.
     */
    public static boolean isTrackHidden(Binding b) { return trackHeight(b) <= 0; }
    /**
     * Continuous commands take their step from LightHelper; other entries parse the sanitized step
     * text, and any failure gives 1.
     */
    public static double stepValue(Binding b) { if (b == null) return 1; if (EffectSettings.isContinuousCommand(b.action)) return LightHelper.stepValue(b.action); try { return Double.parseDouble(sanitizeStep(b.step)); } catch (Throwable ignored) { return 1; } }
    public static String controlType(Binding b) {
        // Order matters: fog strobe is always direct and continuous commands always sliders, even
        // when an explicit control mode is stored; only after that does the stored mode apply.
        if (b == null || "FOG_STROBE".equals(b.action)) return TYPE_DIRECT;
        if (EffectSettings.isContinuousCommand(b.action)) return TYPE_SLIDER;
        String explicit = normalizeControlMode(b.controlMode);
        if (explicit.length() > 0) return explicit;
        // Entries without an explicit mode fall back to a type chosen from the action name, with
        // direct as the final default.
        if (isVolumeLike(b.action)) return TYPE_SLIDER;
        if ("HVAC_POWER".equals(b.action) || "DRIVE_MODE".equals(b.action)) return TYPE_OPTIONS;
        return TYPE_DIRECT;
    }
    /**
     * True for both bar and split; an unknown stored style normalizes to bar and so also counts.
     */
    public static boolean isBar(Binding b) { return isBarOrSplit(displayStyle(b)); }
    public static boolean isBarOrSplit(String style) { style = normalizeDisplayStyle(style); return DISPLAY_BAR.equals(style) || DISPLAY_SPLIT.equals(style); }
    public static boolean isSplit(Binding b) { return DISPLAY_SPLIT.equals(displayStyle(b)); }
    /** Label describing the display style. */
    public static String displayHint(Binding b) {
        String s = displayStyle(b);
        // Selector, split and all other styles map to three fixed labels, with bar the default.
        return DISPLAY_SELECTOR.equals(s) ? "功能卡片" : DISPLAY_SPLIT.equals(s) ? "只出调节条" : "功能和调节条一起";
    }
    public static String displayStyle(Binding b) { return b == null ? DISPLAY_BAR : normalizeDisplayStyle(b.displayStyle); }
    /** Actions that default to a slider control. */
    public static boolean isVolumeLike(String action) { return "AIKTV_A8_LEVEL".equals(action) || "VOLUME".equals(action) || "VOLUME_UP".equals(action) || "VOLUME_DOWN".equals(action) || "HVAC_TEMP".equals(action) || "HVAC_TEMP_UP".equals(action) || "HVAC_TEMP_DOWN".equals(action) || "HVAC_FAN".equals(action) || "HVAC_FAN_UP".equals(action) || "HVAC_FAN_DOWN".equals(action); }
    /**
     * An empty requested mode accepts any entry; an entry with no stored modes splits to a single
     * empty item and matches no named mode.
     */
    public static boolean acceptsMode(Binding b, String mode) { if (b == null) return false; if (mode == null || mode.length() == 0) return true; for (String item : normalizeInputModes(b.inputModes).split(",")) if (mode.equals(item)) return true; return false; }
    /**
     * Entries with a fixed write value or a known built-in action are not range editable. For
     * actions AccountStore supports only continuous commands are, and for others the play, skip
     * and mute keys are excluded and the rest need a slider or options type.
     */
    public static boolean isRangeEditable(Binding b) { if (b != null && ((b.writeValue != null && !b.writeValue.trim().isEmpty()) || "LINGSHI_MARK".equals(b.action) || FunctionCenter.isKnownAction(b.action) || PlaybackUri.isKnown(b.action))) return false; return b == null ? false : AccountStore.isSupportedAction(b.action) ? EffectSettings.isContinuousCommand(b.action)
            : !("PLAY_PAUSE".equals(b.action) || "NEXT".equals(b.action) || "PREV".equals(b.action) || "MUTE".equals(b.action)) && (TYPE_SLIDER.equals(controlType(b)) || TYPE_OPTIONS.equals(controlType(b))); }
    /** Slider and options values also change on the car, so they are read live; write-only ones never are. */
    public static boolean prefersLive(Binding b) { return b != null && !b.writeOnly && isSliderOrOptions(b); }
    /** A slider or options function can be turned through its values with the knob. */
    public static boolean supportsRotation(Binding b) { return b != null && isSliderOrOptions(b); }
    /**
     * minValue returns null when the stored text is empty or not a number, so callers must handle
     * an open range.
     */
    public static boolean isSliderOrOptions(Binding b) { String s=controlType(b); return TYPE_SLIDER.equals(s)||TYPE_OPTIONS.equals(s);} public static Double minValue(Binding b) { return parseNumber(b == null ? "" : b.minValue); }
    public static Double maxValue(Binding b) { return parseNumber(b == null ? "" : b.maxValue); }
    /**
     * Any stored mode other than formula or mapping reads as step.
     */
    public static String adjustmentMode(Binding b) { return b == null ? ADJUST_STEP : normalizeAdjustment(b.adjustmentMode); }
    /** The adjustment parameters after normalization, so entries stored by different paths compare equal. */
    public static String parameterKey(Binding b) { return adjustmentMode(b) + "|" + normalizeInputModes(b == null ? "" : b.inputModes); }
    /** A catalog item's extra text as a function stores it: trimmed, never null. */
    static String parseExtra(String extra) { return extra == null ? "" : extra.trim(); }

    /** Returns the property/area pair for built-in actions, or null. */
    public static int[] idPairForKey(String action) {
        if ("HVAC_TEMP".equals(action) || "HVAC_TEMP_UP".equals(action) || "HVAC_TEMP_DOWN".equals(action)) return new int[]{358614275, 1};
        if ("HVAC_FAN".equals(action) || "HVAC_FAN_UP".equals(action) || "HVAC_FAN_DOWN".equals(action)) return new int[]{356517120, 5};
        if ("HVAC_POWER".equals(action)) return new int[]{354419984, 5};
        // The property id is read from DriveModes at call time, so it follows later changes to
        // that value.
        if ("DRIVE_MODE".equals(action)) return new int[]{DriveModes.currentModeId, 0};
        if ("FOG".equals(action)) return new int[]{289410578, 0};
        if ("HAZARD".equals(action)) return new int[]{289410579, 0};
        // Any other action, including null, has no built-in pair.
        return null;
    }

    /** A built-in key that stands for a numeric vehicle property (see idPairForKey). */
    public static boolean isNumericKey(String action) { return idPairForKey(action) != null; }

    /**
     * Always lists button before rotary, the same order normalizeInputModes produces.
     */
    public static String inputModesOf(boolean button, boolean rotary) { return button && rotary ? "button,rotary" : button ? "button" : rotary ? "rotary" : ""; }

    /** Keeps only "button" and "rotary", in that order, from a separated list. */
    static String normalizeInputModes(String modes) {
        boolean button = false;
        boolean rotary = false;
        if (modes != null) {
            // Splits on commas, full-width commas, semicolons and whitespace; unknown tokens are
            // ignored and repeats collapse, so "rotary; button, rotary" gives "button,rotary".
            for (String item : modes.split("[,\uff0c;\\s]+")) {
                if (MODE_BUTTON.equals(item)) button = true;
                else if (MODE_ROTARY.equals(item)) rotary = true;
            }
        }
        if (button && rotary) return "button,rotary";
        if (button) return "button";
        return rotary ? "rotary" : "";
    }

    /** Reads input modes stored either as a JSON array or as text. */
    static String inputModesFrom(Object value) {
        // Array elements are joined with commas and normalized, so ["rotary","button"] gives
        // "button,rotary"; any other value is normalized as text and null gives "".
        if (value instanceof JSONArray) {
            StringBuilder builder = new StringBuilder();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                if (builder.length() > 0) builder.append(',');
                builder.append(array.optString(i, ""));
            }
            return normalizeInputModes(builder.toString());
        }
        return normalizeInputModes(value != null ? String.valueOf(value) : "");
    }

    static JSONArray toInputModeArray(String modes) {
        JSONArray array = new JSONArray();
        String normalized = normalizeInputModes(modes);
        if (normalized.length() > 0) {
            // An empty result yields an empty array, never an array holding "".
            for (String item : normalized.split(",")) array.put(item);
        }
        return array;
    }

    /** Human-readable list of the input modes a function accepts. */
    public static String inputModesLabel(Binding b) {
        if (b == null) return "";
        StringBuilder builder = new StringBuilder();
        // The two labels are joined with " · " only when both modes are accepted; none gives "".
        if (acceptsMode(b, MODE_BUTTON)) builder.append("按键适用");
        if (acceptsMode(b, MODE_ROTARY)) {
            if (builder.length() > 0) builder.append(" · ");
            builder.append("旋钮适用");
        }
        return builder.toString();
    }

    /**
     * Every entry is normalized on write. An exception ends the loop, returning the entries
     * serialized before it, which appendBindings detects by comparing lengths.
     */
    static JSONArray toJsonArray(List<Binding> bindings) { JSONArray array = new JSONArray(); try {
        for (Binding b : bindings) { JSONObject o = new JSONObject(); o.put("id", b.id).put("title", b.title).put("action", b.action).put("propertyId", b.propertyId).put("areaId", b.areaId).put("source", b.source).put("vehicleProfileId", b.vehicleProfileId).put("propertySource", AdaptApiNames.normalizeAdaptApi(b.propertySource)).put("readPropertyId", b.readPropertyId).put("readAreaId", b.readAreaId).put("readPropertySource", AdaptApiNames.normalizeAdaptApi(b.readPropertySource)).put("readMapping", b.readMapping).put("sourceRecordId", b.sourceRecordId).put("nativeName", b.nativeName).put("catalogKey", b.catalogKey).put("catalogRevision", b.catalogRevision).put("catalogWithdrawn", b.catalogWithdrawn).put("vehicleSystemVersion", b.vehicleSystemVersion).put("catalogOrigin", b.catalogOrigin == null ? "" : b.catalogOrigin).put("contributorNickname", b.contributorNickname == null ? "" : b.contributorNickname).put("verificationStatus", b.verificationStatus).put("writeValue", b.writeValue == null ? "" : b.writeValue).put("step", sanitizeStep(b.step));
            // A direction is stored only when ButtonDirectionCodec keeps it non-zero;
            // parseBindings reads a missing value as 0.
            if (ButtonDirectionCodec.sanitizeStep(b.buttonDirection) != 0) o.put("buttonDirection", b.buttonDirection);
            o.put("controlMode", normalizeControlMode(b.controlMode)).put("minValue", normalizeRangeValue(b.minValue)).put("maxValue", normalizeRangeValue(b.maxValue))
                .put("adjustmentMode", normalizeAdjustment(b.adjustmentMode)).put("formula", b.formula == null ? "" : b.formula)
                .put("mapping", b.mapping == null ? "" : b.mapping).put("functionRule", b.functionRule == null ? "" : b.functionRule);
            // ADB command and options are written only for local ADB actions, so these fields on
            // other entries are dropped on save.
            if (AdbCommands.isLocalAdbCommand(b.action)) o.put("adbCommand", b.adbCommand == null ? "" : b.adbCommand).put("adbOptions", b.adbOptions == null ? "" : b.adbOptions);
            o.put("userEdited", b.userEdited);
            o.put("unit", b.unit == null ? "" : b.unit);
            o.put("builtIn", b.builtIn).put("pinned", b.pinned).put("dedicated", b.dedicated).put("locked", b.locked).put("catalogBacked", b.catalogBacked).put("momentary", b.momentary).put("fromMijia", b.fromMijia).put("writeOnly", b.writeOnly).put("imported", b.imported).put("verified", b.verified).put("repeatable", b.repeatable)
                .put("note", b.note).put("deviceJson", b.deviceJson).put("positionHint", b.positionHint).put("configHint", b.configHint).put("extra", b.extra).put("originRef", b.originRef).put("verifiedBy", b.verifiedBy).put("reviewNote", b.reviewNote).put("target", b.target).put("timeout", b.timeout).put("verifiedAt", b.verifiedAt);
            o.put("fogStrobeIntervalMs", FogIntervalCodec.clampInterval(b.fogStrobeIntervalMs));
            // Position, size and alpha are clamped here as well, so a stored list always holds
            // values within the clamp ranges.
            o.put("displayStyle", normalizeDisplayStyle(b.displayStyle)).put("controlWidth", clampControlWidth(b.controlWidth)).put("controlHeight", clampControlHeight(b.controlHeight)).put("controlTextSize", clampTextSize(b.controlTextSize)).put("controlTrackHeight", normalizeTrackHeight(b.controlTrackHeight)).put("controlX", clampX(b.controlX)).put("controlY", clampY(b.controlY)).put("controlAlpha", clampAlpha(b.controlAlpha)).put("capabilityType", b.capabilityType == null ? "" : b.capabilityType).put("capabilityCategory", b.capabilityCategory == null ? "" : b.capabilityCategory).put("menuCategory", b.menuCategory == null ? "" : b.menuCategory).put("capabilityAccess", b.capabilityAccess == null ? "" : b.capabilityAccess).put("capabilityWritable", b.capabilityWritable).put("capabilityName", b.capabilityName == null ? "" : b.capabilityName).put("capabilityDescription", b.capabilityDescription == null ? "" : b.capabilityDescription).put("capabilityAreaName", b.capabilityAreaName == null ? "" : b.capabilityAreaName).put("capabilityDataType", b.capabilityDataType == null ? "" : b.capabilityDataType).put("showInSelector", b.showInSelector).put("icon", IconResolver.normalizeKey(b.icon)).put("inputModes", toInputModeArray(b.inputModes));
            array.put(o);
        }
    } catch (Exception ignored) {} return array; }

    /** Returns current-car functions selected for the software panel. */
    public static List<Binding> selectableBindings(List<Binding> bindings) { List<Binding> out = new ArrayList<>(); for (Binding b : bindings) if (b != null && b.showInSelector && FunctionFilter.isSelectedForCar(b)) out.add(b); return out; }
    /** Keeps only functions allowed by hardware input mode. */
    public static List<Binding> filterByInputMode(List<Binding> bindings, String mode) { List<Binding> out = new ArrayList<>(); if (bindings == null) return out; for (Binding b : bindings) if (acceptsMode(b, mode)) out.add(b); return out; }

    static String normalizeStep(String step) { return sanitizeStep(step); }
    public static boolean isTemperatureBinding(Binding b) { return b != null && isTemperatureAction(b.action, b.propertyId, b.title); }
    /**
     * Zero or negative width becomes 820, and the rest is clamped to 480..2200, so 300 becomes
     * 480.
     */
    private static int clampControlWidth(int width) { if (width <= 0) width = 820; return Math.max(480, Math.min(2200, width)); }
    /**
     * A temperature entry is recognized by action, by property id or by a title that starts with
     * the fixed temperature label.
     */
    public static boolean isTemperatureAction(String action, int propertyId, String title) { return "HVAC_TEMP".equals(action) || "HVAC_TEMP_UP".equals(action) || "HVAC_TEMP_DOWN".equals(action) || propertyId == 358614275 || (title != null && (title.equals("空调温度") || title.startsWith("空调温度"))); }
    /**
     * Zero or negative height becomes 200 here, while the constructor and the controlHeight
     * accessor pass 168 as their default.
     */
    private static int clampControlHeight(int height) { if (height <= 0) height = 200; return Math.max(120, Math.min(480, height)); }
    /**
     * Zero or negative size becomes 24; others are clamped to 14..32, so 40 becomes 32.
     */
    private static int clampTextSize(int size) { if (size <= 0) size = 24; return Math.max(14, Math.min(32, size)); }
    static int clampX(int x) { return Math.max(-800, Math.min(800, x)); }
    static int clampY(int y) { return Math.max(-500, Math.min(500, y)); }
    /** Negative alpha falls back to 55; other values are clamped to 0..100. */
    static int clampAlpha(int alpha) {
        if (alpha < 0) return 55;
        return Math.max(0, Math.min(100, alpha));
    }
    public static int alpha(Binding b) { return b == null ? 100 : clampAlpha(b.controlAlpha); }
    /**
     * Heights of 36 or less mean a hidden track (0); larger ones are clamped to 48..120, so 40
     * becomes 48 and 200 becomes 120.
     */
    private static int normalizeTrackHeight(int height) { return height > 36 ? Math.max(48, Math.min(120, height)) : 0; }
    public static int textSize(Binding b) { return clampTextSize(b == null ? 24 : b.controlTextSize); }

    /** Accepts only slider/options/direct control types. */
    private static String normalizeControlMode(String mode) { if (mode == null) mode = ""; mode = mode.trim(); return TYPE_SLIDER.equals(mode) || TYPE_OPTIONS.equals(mode) || TYPE_DIRECT.equals(mode) ? mode : ""; }
    public static int controlWidth(Binding b) { return clampControlWidth(b == null ? 820 : b.controlWidth); }
    public static int controlHeight(Binding b) { return clampControlHeight(b == null ? 168 : b.controlHeight); }
    public static int controlX(Binding b) { return clampX(b == null ? DEFAULT_OFFSET : b.controlX); }
    /** Accepts only bar/selector/split display styles. */
    private static String normalizeDisplayStyle(String style) {
        if (style == null) style = "";
        // Unknown or null styles become bar.
        style = style.trim(); return DISPLAY_SELECTOR.equals(style) || DISPLAY_SPLIT.equals(style) || DISPLAY_BAR.equals(style) ? style : DISPLAY_BAR;
    }
    public static int controlY(Binding b) { return clampY(b == null ? DEFAULT_OFFSET : b.controlY); }

    /** Normalizes a positive numeric step; anything else becomes "1". */
    private static String sanitizeStep(String step) {
        String normalized = step == null ? "" : step.trim();
        if (normalized.isEmpty()) return "1";
        // The original trimmed text is kept when valid, so "0.5" stays "0.5"; zero, negatives,
        // NaN, infinity and unparsable text give "1".
        try { double parsed = Double.parseDouble(normalized); return Double.isNaN(parsed) || Double.isInfinite(parsed) || parsed <= 0 ? "1" : normalized; }
        catch (Throwable ignored) { return "1"; }
    }
    /**
     * Only finite numbers survive, as trimmed text; anything else, including null, becomes "",
     * meaning no bound.
     */
    private static String normalizeRangeValue(String value) { if (value == null) value = ""; value = value.trim(); if (value.isEmpty()) return ""; try { double d = Double.parseDouble(value); return Double.isNaN(d) || Double.isInfinite(d) ? "" : value; } catch (Throwable ignored) { return ""; } }

    /** Raw JSON of the active list. */
    String rawList() { return prefs.getString("list", "[]"); }
    /**
     * Optimistic commit: under the class lock, writes only when list and library still equal the
     * texts the caller read.
     */
    boolean commitPair(String expectedList, String expectedLibrary, JSONArray list,
            JSONArray library, boolean prepared) { synchronized (FunctionCatalog.class) {
        if (!expectedList.equals(rawList()) || !expectedLibrary.equals(menuLibrary())) return false;
        return prefs.edit().putString("list", list.toString()).putString("menu_library",
            library.toString()).putBoolean("menu_prepared", prepared || isMenuPrepared()).commit();
    } }
    boolean isMenuPrepared() { return prefs.getBoolean("menu_prepared", false); }
    String menuLibrary() { return prefs.getString("menu_library", "[]"); }
    /**
     * Each call parses the stored text again and returns new objects; changes to them persist only
     * through a save method.
     */
    public List<Binding> allBindings() { return parseBindings(prefs.getString("list", "[]")); }
    /**
     * Defaults here differ from the Binding constructor. Missing showInSelector and
     * capabilityWritable read as true, missing controlAlpha as 100, missing source as "AUTO" and
     * missing displayStyle as bar. A non-object element is skipped; any other parse error ends
     * parsing, returning the entries read before it. The two AIKTV titles are rewritten on read;
     * the stored text changes only when the list is saved again.
     */
    private List<Binding> parseBindings(String json) { List<Binding> result = new ArrayList<>(); try { JSONArray a = new JSONArray(json); for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o == null) continue; Binding b = new Binding(o.optString("id"), o.optString("title"), o.optString("action"), o.optInt("propertyId"), o.optInt("areaId"), o.optString("source", "AUTO"), o.optString("writeValue", ""), o.optString("step", "1"), o.optString("controlMode", ""), o.optString("minValue", ""), o.optString("maxValue", ""), o.optString("displayStyle", DISPLAY_BAR), o.optInt("controlWidth", 820), o.optInt("controlHeight", 168), o.optInt("controlTextSize", 24), o.optInt("controlTrackHeight", 0)); b.capabilityType = o.optString("capabilityType", ""); b.vehicleProfileId = o.optString("vehicleProfileId", ""); b.propertySource = AdaptApiNames.normalizeAdaptApi(o.optString("propertySource", "")); b.readPropertyId = o.optInt("readPropertyId", 0); b.readAreaId = o.optInt("readAreaId", 0); b.readPropertySource = AdaptApiNames.normalizeAdaptApi(o.optString("readPropertySource", "AUTO")); b.readMapping = o.optString("readMapping", ""); b.sourceRecordId = o.optString("sourceRecordId", ""); b.nativeName = o.optString("nativeName", ""); b.catalogKey = o.optString("catalogKey", ""); b.catalogRevision = o.optLong("catalogRevision", 0); b.catalogWithdrawn = o.optBoolean("catalogWithdrawn", false); b.vehicleSystemVersion = o.optString("vehicleSystemVersion", ""); b.catalogOrigin = o.optString("catalogOrigin", ""); b.contributorNickname = o.optString("contributorNickname", ""); b.verificationStatus = o.optString("verificationStatus", ""); b.capabilityCategory = o.optString("capabilityCategory", ""); b.menuCategory = o.optString("menuCategory", ""); b.capabilityAccess = o.optString("capabilityAccess", ""); b.capabilityWritable = o.optBoolean("capabilityWritable", true); b.capabilityName = o.optString("capabilityName", ""); b.capabilityDescription = o.optString("capabilityDescription", ""); b.capabilityAreaName = o.optString("capabilityAreaName", ""); b.capabilityDataType = o.optString("capabilityDataType", ""); b.showInSelector = o.optBoolean("showInSelector", true); b.icon = IconResolver.normalizeKey(o.optString("icon", "auto")); b.inputModes = inputModesFrom(o.opt("inputModes")); b.adjustmentMode = normalizeAdjustment(o.optString("adjustmentMode", ADJUST_STEP)); b.buttonDirection = ButtonDirectionCodec.sanitizeStep(o.optInt("buttonDirection", 0)); b.formula = o.optString("formula", ""); b.mapping = o.optString("mapping", ""); b.functionRule = o.optString("functionRule", ""); b.adbCommand = o.optString("adbCommand", ""); b.adbOptions = o.optString("adbOptions", ""); b.fogStrobeIntervalMs = FogIntervalCodec.clampInterval(o.optInt("fogStrobeIntervalMs", 300)); b.userEdited = o.optBoolean("userEdited", false); b.builtIn = o.optBoolean("builtIn"); b.pinned = o.optBoolean("pinned"); b.dedicated = o.optBoolean("dedicated"); b.locked = o.optBoolean("locked"); b.catalogBacked = o.optBoolean("catalogBacked"); b.momentary = o.optBoolean("momentary"); b.fromMijia = o.optBoolean("fromMijia"); b.writeOnly = o.optBoolean("writeOnly"); b.imported = o.optBoolean("imported"); b.verified = o.optBoolean("verified"); b.repeatable = o.optBoolean("repeatable"); b.note = o.optString("note", ""); b.deviceJson = o.optString("deviceJson", ""); b.positionHint = o.optString("positionHint", ""); b.configHint = o.optString("configHint", ""); b.extra = o.optString("extra", ""); b.originRef = o.optString("originRef", ""); b.verifiedBy = o.optString("verifiedBy", ""); b.reviewNote = o.optString("reviewNote", ""); b.target = o.optString("target", ""); b.timeout = o.optInt("timeout", 0); b.verifiedAt = o.optLong("verifiedAt", 0L); b.unit = o.optString("unit", ""); b.controlX = clampX(o.optInt("controlX", DEFAULT_OFFSET)); b.controlY = clampY(o.optInt("controlY", DEFAULT_OFFSET)); b.controlAlpha = o.has("controlAlpha") ? clampAlpha(o.optInt("controlAlpha")) : 100; if ("AIKTV · 只打开应用".equals(b.title) && "com.geely.gpt.ktv".equals(CapabilityStore.appName(b.action))) b.title = "AIKTV · 打开并开启无麦K歌"; if ("无麦K歌 · 关闭 A8".equals(b.title) && "AIKTV_A8_CLOSE".equals(b.action)) b.title = StateStepper.mapKey("AIKTV_A8_CLOSE"); result.add(b); } } catch (Exception ignored) {} return result; }

    private static int indexOfId(List<Binding> bindings, String id) {
        if (bindings == null || id == null) return -1;
        for (int i = 0; i < bindings.size(); i++) if (id.equals(bindings.get(i).id)) return i;
        return -1;
    }

    /** Finds an active or retained function by id. */
    public Binding findBinding(String id) { if (DeviceRepository.isFunctionAction(id)) id = id.substring(3); for (Binding b : allBindings()) if (b.id.equals(id)) return b; for (Binding b : retainedBindings()) if (b.id.equals(id)) return b; return null; }
    /**
     * Keeps the stored order, filtered to entries that match the current car.
     */
    public List<Binding> visibleBindings() { List<Binding> result = new ArrayList<>(); for (Binding b : allBindings()) if (FunctionFilter.matchesCurrentCar(b)) result.add(b); return result; }
    /**
     * Labels are produced in stored order, so index i matches ids()[i] and indexOf.
     */
    public String[] displayLabels() { List<Binding> items = allBindings(); String[] out = new String[items.size()]; for (int i = 0; i < out.length; i++) out[i] = VehicleLabels.functionLabel(items.get(i)); return out; }
    public String[] ids() { List<Binding> items = allBindings(); String[] out = new String[items.size()]; for (int i = 0; i < out.length; i++) out[i] = items.get(i).id; return out; }
    /**
     * A parse failure gives an empty array instead of an exception.
     */
    public JSONArray rawJsonList() { try { return new JSONArray(prefs.getString("list", "[]")); } catch (Exception ignored) { return new JSONArray(); } }
    public int indexOf(String id) { return indexOfId(allBindings(), id); }
    public int visibleIndexOf(String id) { return indexOfId(visibleBindings(), id); }

    /** Resolves a device action key that refers to a stored function. */
    public Binding bindingForDevice(String action) {
        // Action keys that are not function references give null, so callers fall back to a
        // command description.
        return DeviceRepository.isFunctionAction(action) ? findBinding(DeviceRepository.stripPrefixIfValid(action)) : null;
    }

    public String labelFor(String action) {
        if (isComboKey(action)) {
            // A combo key whose combo is gone gets the fixed deleted label instead of the raw key.
            Combo combo = findCombo(comboIdOf(action)); return combo == null ? "组合已删除" : combo.title;
        }
        Binding binding = bindingForDevice(action);
        return binding == null ? DeviceRepository.describeCommand(action) : VehicleLabels.functionLabel(binding);
    }

    /**
     * Blank, null or unparsable text gives null; values are parsed after trimming.
     */
    private static Double parseNumber(String value) { try { return value == null || value.trim().isEmpty() ? null : Double.valueOf(value.trim()); } catch (Throwable ignored) { return null; } }
    /**
     * Returns formula or mapping only on an exact match after trimming; any other value gives
     * step.
     */
    private static String normalizeAdjustment(String mode) { if (mode == null) mode = ""; mode = mode.trim(); return ADJUST_FORMULA.equals(mode) || ADJUST_MAPPING.equals(mode) ? mode : ADJUST_STEP; }
}
