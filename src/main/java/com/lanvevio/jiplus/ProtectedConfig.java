/*
 * Decides which preference keys may leave the device in a configuration backup. Fixed file lists
 * under the "de" and "ce" directories define what a backup must contain, and isExportableKey
 * judges each key by the store it lives in. extractProtectedValues filters values for export.
 * validateBackup checks an incoming backup against the same lists and rules. mergeStoreValues
 * carries non-exportable incoming startx_store entries over the current values.
 */
package com.lanvevio.jiplus;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

final class ProtectedConfig {
    static final String STORE_KEY = "startx_store";

    private static final Set<String> STORE_SCOPE_KEYS = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList(STORE_KEY)));

    private static final Set<String> CE_SCOPE_KEYS = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList(
                    "startx_funcs",
                    "automation_v1",
                    "automation_property_overrides_v1",
                    "audio_functions",
                    "outside_audio_assets",
                    "outside_audio_routes",
                    "settings_ui",
                    "startx_rejected",
                    "play_local")));

    private static final Set<String> IDENTITY_KEYS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "install_id",
                    "cloud_url",
                    "vehicle_vin",
                    "psn")));

    /**
     * Scope here is a directory name, "de" or "ce", not a store name; any other value yields an
     * empty set and so false.
     */
    static boolean isInScope(String scope, String key) {
        return getScopeKeys(scope).contains(key);
    }

    /**
     * Finds a quoted JSON member name from the list, in any letter case, followed by optional
     * spaces and a colon. For example {"Token" : 1} matches, while {"api_token":1} does not, since
     * the quote must sit right before the listed word.
     */
    private static final Pattern SECRET_HINT = Pattern.compile(
            "(?i)\\\"(?:bind[_-]?key|key|secret|credential|token|password|psn)\\\"\\s*:");

    private ProtectedConfig() {
    }

    /**
     * User-facing Chinese text listing what a backup does not carry over, such as licensing,
     * install identity, server credentials and device keys, and saying devices must be paired
     * again.
     */
    static String nonTransferNotice() {
        return "授权、安装标识、服务端凭据、完整 VIN、设备 PSN／协议密钥、投稿回执和运行记录不迁移；设备需重新配对";
    }

    /**
     * Starts from a sorted copy of current and, for startx_store only, copies in each incoming
     * entry whose key is not exportable, so incoming values replace current ones for those keys.
     * Any other scope, or a null incoming map, returns the copy unchanged.
     */
    static Map<String, Object> mergeStoreValues(String scope,
            Map<String, Object> current, Map<String, ?> incoming) throws IOException {
        TreeMap<String, Object> result = new TreeMap<>(current);
        if (!STORE_KEY.equals(scope) || incoming == null) return result;
        for (Map.Entry<String, ?> entry : incoming.entrySet()) {
            if (isExportableKey(scope, entry.getKey())) continue;
            Object value = entry.getValue();
            // Only scalar preference types and string sets are taken; values of other types,
            // including null, are skipped without error here, unlike in extractProtectedValues.
            if (value instanceof Boolean || value instanceof Integer
                    || value instanceof Long || value instanceof Float
                    || value instanceof String) {
                result.put(entry.getKey(), value);
            } else if (value instanceof Set) {
                Set<String> values = new TreeSet<>();
                for (Object item : (Set<?>) value) {
                    if (!(item instanceof String)) {
                        throw new IOException("unsupported protected string set");
                    }
                    values.add((String) item);
                }
                result.put(entry.getKey(), values);
            }
        }
        return result;
    }

    /**
     * Despite the name, returns the entries that isExportableKey allows, sorted by key, with
     * string sets copied into sorted sets. Null keys and null values are dropped; any other
     * unsupported type aborts with IOException.
     */
    static Map<String, Object> extractProtectedValues(String scope,
            Map<String, ?> values) throws IOException {
        if (values == null) return new TreeMap<>();
        TreeMap<String, Object> result = new TreeMap<>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            String key = entry.getKey();
            if (key == null || !isExportableKey(scope, key)) continue;
            Object value = entry.getValue();
            // In startx_store, device_profiles and any device_operation* value is a JSON string;
            // if one holds a secret-looking member name, the whole export fails rather than
            // dropping that entry.
            if (STORE_KEY.equals(scope) && value instanceof String
                    && ("device_profiles".equals(key)
                    || key.startsWith("device_operation"))
                    && containsSecretJson((String) value)) {
                throw new IOException("protected device material embedded in configuration JSON");
            }
            if (value instanceof Boolean || value instanceof Integer
                    || value instanceof Long || value instanceof Float
                    || value instanceof String) {
                result.put(key, value);
            } else if (value instanceof Set) {
                Set<String> stringSet = new TreeSet<>();
                for (Object item : (Set<?>) value) {
                    if (!(item instanceof String)) {
                        throw new IOException("unsupported preference string set");
                    }
                    stringSet.add((String) item);
                }
                result.put(key, stringSet);
            } else if (value != null) {
                throw new IOException("unsupported preference type");
            }
        }
        return result;
    }

    private static boolean containsSecretJson(String json) {
        return json != null && SECRET_HINT.matcher(json).find();
    }

    /**
     * Scope is the store name. For example, in startx_store "refresh_token" and "token_x" are
     * blocked but "tokenizer" passes, since token only counts as the whole key or at an underscore
     * edge.
     */
    static boolean isExportableKey(String scope, String key) {
        if (key == null || key.length() == 0) return false;
        if (STORE_KEY.equals(scope)) {
            if (IDENTITY_KEYS.contains(key)) return false;
            String lower = key.toLowerCase(Locale.US);
            if (lower.contains("credential") || lower.contains("license")
                    || lower.contains("signature") || lower.contains("receipt")
                    || lower.contains("password") || lower.contains("nonce")
                    || lower.equals("token") || lower.endsWith("_token")
                    || lower.startsWith("token_")) {
                return false;
            }
        }
        // Only "rules" and a prefix plus a 1 to 80 character id of letters, digits, dot,
        // underscore or dash pass: "master_enabled/zone-1" is allowed, "master_enabled/" and
        // "organizer_order/a b" are not.
        if ("automation_v1".equals(scope)) {
            if ("rules".equals(key)) return true;
            for (String prefix : new String[] {"organizer_order/",
                    "organizer_groups/", "master_enabled/"}) {
                if (key.startsWith(prefix)) {
                    return key.substring(prefix.length())
                            .matches("[A-Za-z0-9._-]{1,80}");
                }
            }
            return false;
        }
        if ("outside_audio_assets".equals(scope)) {
            return "items".equals(key);
        }
        return true;
    }

    static Set<String> getScopeKeys(String scope) {
        if ("de".equals(scope)) {
            return STORE_SCOPE_KEYS;
        }
        if ("ce".equals(scope)) {
            return CE_SCOPE_KEYS;
        }
        return Collections.emptySet();
    }

    /**
     * Requires exactly the expected files, plus an optional music library, with only exportable
     * keys in each. Any missing or extra file, or any blocked key, rejects the whole backup.
     */
    static void validateBackup(BackupStore.BackupData section) throws IOException {
        Set<String> expectedKeys = new HashSet<>();
        for (String key : STORE_SCOPE_KEYS) expectedKeys.add("de/" + key);
        for (String key : CE_SCOPE_KEYS) expectedKeys.add("ce/" + key);
        // The library is optional but, when present, must be a single "json" string of at most
        // 16777216 characters.
        if (section.stores.containsKey("ce/jilisten_library")) {
            expectedKeys.add("ce/jilisten_library");
            Map<String, Object> library = section.stores.get("ce/jilisten_library");
            if (library.size() != 1 || !(library.get("json") instanceof String)
                    || ((String) library.get("json")).length()
                    > 16777216) {
                throw new IOException("invalid music library backup");
            }
        }
        if (!section.stores.keySet().equals(expectedKeys)) {
            throw new IOException("backup configuration list is incomplete or unknown");
        }
        for (Map.Entry<String, Map<String, Object>> file : section.stores.entrySet()) {
            // Text after the first slash is the store name, e.g. "ce/automation_v1" gives
            // "automation_v1", which selects the automation rules in isExportableKey.
            String scope = file.getKey().substring(file.getKey().indexOf('/') + 1);
            for (String key : file.getValue().keySet()) {
                if (!isExportableKey(scope, key)) {
                    throw new IOException("backup contains protected configuration");
                }
            }
        }
    }
}
