/*
 * Fills in how a vehicle function binding is shown and controlled, using property metadata JSON
 * plus profiles parsed from a bundled raw JSON resource. loadProfiles parses that resource once
 * into maps keyed by property and area, findProfile picks the best entry from them, and
 * applyMetadata combines that profile with the metadata to set the binding's title, control mode,
 * value mapping, slider range and card size. Both public methods return early, with nothing
 * changed or null, unless CarModels reports the current vehicle model as the default one. Mapping,
 * step and range values the binding already holds are kept; only blank ones are filled.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceProfileStore {
    private final Context appContext;
    /**
     * Both maps stay null until the first loadProfiles call; the non-null check on profilesByKey
     * is what makes loading happen only once.
     */
    private Map<String, ProfileEntry> profilesByKey;
    /**
     * Keys are "propertyId:areaId", "propertyId:any" for the first entry seen for that property,
     * and "propertyId:mapped" for the first one with a non-empty value map.
     */
    private Map<String, ProfileEntry> profilesByPropertyArea;

    public static final class ProfileEntry {
        public String key = "";
        public String name = "";
        public int propertyId;
        public int areaId;
        public boolean realtime;
        /**
         * Raw value to label pairs from the resource's "map" object, kept in insertion order so
         * joinMap emits them in the order they were read.
         */
        public Map<String, String> keyLabels = new LinkedHashMap<String, String>();
    }

    public DeviceProfileStore(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns the exact property/area entry if present, else the property's first entry with
     * labels, else its first entry at all, else null. Example: with entries 5:1 (no map) and 5:2
     * (map), a lookup of 5:1 returns the 5:1 entry with 5:2's labels copied into it, and 5:9
     * returns the 5:2 entry.
     */
    public ProfileEntry findProfile(int propertyId, int areaId) {
        if (!CarModels.isDefaultModel(CarModels.getCurrent().id)) {
            return null;
        }
        loadProfiles();
        ProfileEntry exact = profilesByPropertyArea.get(propertyId + ":" + areaId);
        ProfileEntry mappedAnyArea = profilesByPropertyArea.get(propertyId + ":mapped");
        if (exact != null) {
            // Copies into the cached entry itself, so the merged labels persist for every later
            // lookup of the same key.
            if (exact.keyLabels.isEmpty() && mappedAnyArea != null && !mappedAnyArea.keyLabels.isEmpty()) {
                exact.keyLabels.putAll(mappedAnyArea.keyLabels);
            }
            return exact;
        }
        if (mappedAnyArea != null) {
            return mappedAnyArea;
        }
        return profilesByPropertyArea.get(propertyId + ":any");
    }

    public void applyMetadata(FunctionCatalog.Binding entry, JSONObject meta) {
        // Returns without changes for a null binding, a withdrawn catalog entry, or when the
        // binding's vehicle profile or the current vehicle is not the default model.
        if (entry == null || entry.catalogWithdrawn || !CarModels.isDefaultModel(entry.vehicleProfileId) || !CarModels.isDefaultModel(CarModels.getCurrent().id)) {
            return;
        }
        ProfileEntry profile = entry.propertyId == 0 ? null : findProfile(entry.propertyId, entry.areaId);
        String label = entry.title == null ? "" : entry.title;
        String dataType = "";
        String access = "";
        JSONArray enums = null;
        String nativeName = entry.title == null ? "" : entry.title;
        if (meta != null) {
            dataType = meta.optString("dataType", "");
            access = meta.optString("access", "");
            // nativeName starts as the current title and takes the metadata "name" only when that
            // title is null or empty.
            nativeName = nativeName == null || nativeName.isEmpty() ? meta.optString("name", "") : nativeName;
            String resolved = VehicleLabels.resolveName(meta.optString("description", ""), meta.optString("name", ""), "", "");
            if (resolved != null && !resolved.isEmpty()) {
                label = resolved;
            }
            enums = meta.optJSONArray("enumOptions");
            if (enums == null) {
                enums = meta.optJSONArray("enums");
            }
            // The title is replaced by the resolved label only when it is blank or still equals
            // the profile's name, so a title that differs from the profile name survives.
            if (resolved != null && !resolved.isEmpty()
                    && (entry.title == null || entry.title.isEmpty() || profile != null && profile.name.equals(entry.title))) {
                entry.title = resolved;
            }
            if (!access.isEmpty()) {
                entry.capabilityAccess = access;
                entry.capabilityWritable = isWritable(access);
            }
            if (!dataType.isEmpty()) {
                entry.capabilityDataType = dataType;
            }
            // Runs after the resolved-label step, so the native name is a last resort when no
            // resolved label was found.
            if (!nativeName.isEmpty() && isBlank(entry.title)) {
                entry.title = nativeName;
            }
        } else if (profile != null && !profile.name.isEmpty() && (entry.title == null || entry.title.isEmpty())) {
            entry.title = profile.name;
        }
        // Option lists are tried in a fixed priority: the drive mode spec, the fixed massage
        // program list, metadata enums, then the profile's value map; the first match wins.
        String explicitOptions = "";
        if (DriveModes.matchesCurrentMode(entry.propertyId)
                || "DRIVE_MODE".equals(entry.action)
                || nativeName != null && nativeName.contains("DRIVE_MODE_SELECT")
                || label != null && label.contains("驾驶模式")) {
            explicitOptions = DriveModes.currentModeSpec;
        } else if (MassageConstants.isMagic(entry.propertyId)
                || nativeName != null && nativeName.contains("MASSAGE_PROGRAM")
                || (label != null && label.contains("按摩程序"))) {
            explicitOptions = "0=结束按摩;1=渐进疏通;2=交替点按;3=循环活络;4=放松舒压;5=柔和开背;6=腰部推拿;7=背部推拿";
        } else if (enums != null && enums.length() > 0) {
            explicitOptions = parseEnumOptions(enums);
        } else if (profile != null && !profile.keyLabels.isEmpty()) {
            explicitOptions = joinMap(profile.keyLabels);
        }
        // Metadata access takes precedence; without it the binding's existing writable flag
        // decides. Example: access "READ" gives readOnlyLike true, which widens a temperature
        // range to 0..40 and blocks the generic numeric slider.
        boolean readOnlyLike = !access.isEmpty() ? !isWritable(access) : !entry.capabilityWritable;
        // Control style is chosen by the first matching case: options, boolean type or switch-like
        // label, temperature or Float type, fan speed, writable numeric type, else direct if no
        // mode was set before.
        if (explicitOptions.length() > 0) {
            entry.controlMode = "options";
            entry.adjustmentMode = "mapping";
            if (isBlank(entry.mapping)) {
                entry.mapping = explicitOptions;
            }
        } else if (isBoolType(dataType) || isSwitchLike(label, nativeName)) {
            entry.controlMode = "options";
            entry.adjustmentMode = "mapping";
            if (isBlank(entry.mapping)) {
                entry.mapping = "false=关;true=开";
            }
        } else if (isTemperature(label, nativeName) || "Float".equalsIgnoreCase(dataType)) {
            entry.controlMode = "slider";
            entry.adjustmentMode = "step";
            if (isBlank(entry.step)) {
                entry.step = isTemperature(label, nativeName) ? "0.5" : "1";
            }
            if (isTemperature(label, nativeName)) {
                if (isBlank(entry.minValue)) {
                    entry.minValue = readOnlyLike ? "0" : "16";
                }
                if (isBlank(entry.maxValue)) {
                    entry.maxValue = readOnlyLike ? "40" : "32";
                }
            } else {
                if (isBlank(entry.minValue)) {
                    entry.minValue = "0";
                }
                if (isBlank(entry.maxValue)) {
                    entry.maxValue = "40";
                }
            }
        } else if (isFanSpeed(label, nativeName)) {
            entry.controlMode = "slider";
            entry.adjustmentMode = "step";
            if (isBlank(entry.step)) {
                entry.step = "1";
            }
            if (isBlank(entry.minValue)) {
                entry.minValue = "0";
            }
            if (isBlank(entry.maxValue)) {
                entry.maxValue = "9";
            }
        } else if (isNumericType(dataType) && !readOnlyLike) {
            entry.controlMode = "slider";
            entry.adjustmentMode = "step";
            if (isBlank(entry.step)) {
                entry.step = "1";
            }
            if (isBlank(entry.minValue)) {
                entry.minValue = "0";
            }
            if (isBlank(entry.maxValue)) {
                entry.maxValue = "100";
            }
        } else if (entry.controlMode == null || entry.controlMode.isEmpty()) {
            entry.controlMode = "direct";
        }
        // Enforce the minimum card dimensions of the split layout.
        if (entry.controlWidth <= 0 || entry.controlWidth < 720) {
            entry.controlWidth = 820;
        }
        if (entry.controlHeight <= 0 || entry.controlHeight < 168) {
            entry.controlHeight = 200;
        }
        if (entry.controlTextSize <= 0 || entry.controlTextSize < 18) {
            entry.controlTextSize = 24;
        }
        // A track height below 12 is set to 0 rather than raised to a larger default.
        if (entry.controlTrackHeight <= 0 || entry.controlTrackHeight < 12) {
            entry.controlTrackHeight = 0;
        }
        if (isBlank(entry.displayStyle)) {
            entry.displayStyle = "split";
        }
        // Catches an options binding that reached here with a blank mapping, such as one whose
        // mode was already "options" before this call, and gives it a two-state default.
        if ("options".equals(entry.controlMode) && (entry.mapping == null || entry.mapping.trim().length() == 0)) {
            entry.mapping = "0=关闭;1=开启";
            entry.adjustmentMode = "mapping";
        }
    }

    private void loadProfiles() {
        // A failed or empty load still leaves non-null maps, so parsing is not retried for the
        // life of this object.
        if (profilesByKey != null) {
            return;
        }
        profilesByKey = new HashMap<String, ProfileEntry>();
        profilesByPropertyArea = new HashMap<String, ProfileEntry>();
        try {
            InputStream input = appContext.getResources().openRawResource(R.raw.lynk08_aidl_linkage);
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            JSONArray items = new JSONObject(builder.toString()).optJSONArray("items");
            if (items == null) {
                return;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                ProfileEntry entry = new ProfileEntry();
                entry.key = item.optString("key", "");
                entry.name = item.optString("name", "");
                entry.propertyId = item.optInt("propertyId", 0);
                entry.areaId = item.optInt("areaId", 0);
                entry.realtime = item.optBoolean("realtime", false);
                JSONObject map = item.optJSONObject("map");
                if (map != null) {
                    Iterator<String> keys = map.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        entry.keyLabels.put(key, map.optString(key, key));
                    }
                }
                if (entry.key.length() > 0) {
                    profilesByKey.put(entry.key, entry);
                }
                // Indexed by exact property/area, plus the first entry per property and the first one with a value map.
                if (entry.propertyId != 0) {
                    // A later entry with the same property and area replaces an earlier one, while
                    // the :any and :mapped slots keep the first.
                    profilesByPropertyArea.put(entry.propertyId + ":" + entry.areaId, entry);
                    if (!profilesByPropertyArea.containsKey(entry.propertyId + ":any")) {
                        profilesByPropertyArea.put(entry.propertyId + ":any", entry);
                    }
                    if (!entry.keyLabels.isEmpty() && !profilesByPropertyArea.containsKey(entry.propertyId + ":mapped")) {
                        profilesByPropertyArea.put(entry.propertyId + ":mapped", entry);
                    }
                }
            }
        } catch (Throwable ignored) {
            // Any parse or I/O failure, caught as any Throwable, resets both maps to empty so
            // lookups return null rather than partial data.
            profilesByKey = new HashMap<String, ProfileEntry>();
            profilesByPropertyArea = new HashMap<String, ProfileEntry>();
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static boolean isBoolType(String dataType) {
        String lower = dataType == null ? "" : dataType.toLowerCase(Locale.US);
        return lower.contains("bool");
    }

    private static boolean isNumericType(String dataType) {
        String lower = dataType == null ? "" : dataType.toLowerCase(Locale.US);
        return lower.contains("int") || lower.contains("float") || lower.contains("double") || lower.contains("long");
    }

    private static boolean isWritable(String access) {
        // Access strings are upper-cased with underscores removed, so "read_write" becomes
        // "READWRITE" and counts as writable while "READ" does not; plain "RW" and "W" also match.
        String upper = access == null ? "" : access.toUpperCase(Locale.US).replace("_", "");
        return upper.contains("WRITE") || upper.contains("MUTABLE") || upper.contains("READWRITE") || "RW".equals(upper) || "W".equals(upper);
    }

    private static boolean isFanSpeed(String label, String name) {
        String combined = (label + " " + name).toLowerCase(Locale.US);
        return combined.contains("风速") || combined.contains("fan");
    }

    private static boolean isTemperature(String label, String name) {
        String combined = (label + " " + name).toLowerCase(Locale.US);
        return combined.contains("温度") || combined.contains("temp");
    }

    private static boolean isSwitchLike(String label, String name) {
        String combined = label + " " + name;
        return combined.contains("开关") || combined.contains("电源") || combined.contains("双闪") || combined.contains("雾灯");
    }

    /**
     * Produces "key=value" pairs separated by ';', the same format as the mapping strings set in
     * applyMetadata.
     */
    private static String joinMap(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> mapEntry : map.entrySet()) {
            if (builder.length() > 0) {
                builder.append(';');
            }
            builder.append(mapEntry.getKey()).append('=').append(mapEntry.getValue());
        }
        return builder.toString();
    }

    /**
     * Accepts items as "key=value", "key:value" or a bare key, preferring '=' when both appear.
     * Example: ["1:ON", "AUTO", "=x"] yields entries for 1 and AUTO with values from
     * VehicleLabels.translateValue and drops "=x" for its empty key; pairs
     * VehicleLabels.isUnknownState flags are dropped too.
     */
    private static String parseEnumOptions(JSONArray enums) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < enums.length(); i++) {
            String raw = enums.optString(i, "").trim();
            if (raw.length() == 0) {
                continue;
            }
            int separator = raw.indexOf('=');
            if (separator < 0) {
                separator = raw.indexOf(':');
            }
            String key = separator >= 0 ? raw.substring(0, separator).trim() : raw;
            String value = separator >= 0 ? raw.substring(separator + 1).trim() : "";
            if (key.length() == 0) {
                continue;
            }
            // A missing value or one equal to the key is translated from the key, and an empty
            // translation falls back to the key when appended.
            if (value.length() == 0 || value.equals(key)) {
                value = key;
            }
            value = VehicleLabels.translateValue(value);
            if (VehicleLabels.isUnknownState(key, value)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(';');
            }
            builder.append(key).append('=').append(value.length() == 0 ? key : value);
        }
        return builder.toString();
    }
}
