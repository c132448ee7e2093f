/*
 * Validates, caches and migrates per-vehicle cloud function catalogs stored as JSON strings in the
 * "startx_cloud_catalog" preferences file, keyed by vehicle id. syncCatalog downloads a base
 * catalog, lets VehicleVersionMerger merge version-specific downloads into it, and validates each
 * download and the merged result. saveCatalog is the only writer of a catalog, and
 * loadCachedCatalog is the only reader. The revision of the cached catalog is the floor that every
 * later download or save must reach, so a catalog never moves back to an older revision. Bindings
 * created from catalog entries are later checked against the stored bindings, and counted against
 * a catalog for the sync summary.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudCatalog {
    /**
     * Preference flag set once migrateLegacyCatalog has finished, so the migration runs at most
     * once per preferences file.
     */
    private static final String MODEL_YEAR_ISOLATED_FLAG = "issue52_model_year_isolated";
    /**
     * The one catalog key that the migration strips from the legacy catalog and records as
     * withdrawn.
     */
    private static final String CLOUD_COMMUNITY_KEY =
            "cloud:community-352bb027f7524ebf82a353325600a26b";

    private CloudCatalog(){}

    /**
     * Builds a fresh FunctionCatalog on each call and delegates to isEntryUpToDate.
     */
    public static boolean isUsable(Context context, FunctionCatalog.Binding binding) {
        return isEntryUpToDate(new FunctionCatalog(context), binding);
    }

    /**
     * Only bindings whose catalog key starts with "cloud:" are checked; a null binding or a local
     * one returns true. A cloud binding is usable only when its model is not hidden and the stored
     * binding with the same id still exists, is not withdrawn, and has the same catalog revision
     * and vehicle profile. For example, a binding at revision 3 against a stored binding at
     * revision 4 returns false.
     */
    static boolean isEntryUpToDate(
            FunctionCatalog store, FunctionCatalog.Binding binding) {
        if (binding != null && binding.catalogKey.startsWith("cloud:")) {
            if(CarModels.findModel(binding.vehicleProfileId).hidden) return false;
            FunctionCatalog.Binding current = store.findBinding(binding.id);
            return current != null && !current.catalogWithdrawn
                    && current.catalogRevision == binding.catalogRevision
                    && current.vehicleProfileId.equals(binding.vehicleProfileId);
        }
        return true;
    }

    /**
     * Returns null, never throws: a missing context, an empty entry, unparsable JSON or any failed
     * validation all give null. Validation uses a floor of 0 because the cached copy has nothing
     * older to compare against; the model's order then acts as the minimum revision, so a cached
     * revision 2 is dropped once the model's order is 3.
     */
    static JSONObject loadCachedCatalog(Context context, String vehicleId) {
        if (context == null) return null;
        String cached = context.getSharedPreferences("startx_cloud_catalog", Context.MODE_PRIVATE)
                .getString(vehicleId, "");
        if (cached == null || cached.length() == 0) return null;
        try {
            JSONObject catalog=validateCatalog(new JSONObject(cached),vehicleId,0);
            CarModels.CarModel model=CarModels.findModel(vehicleId);
            return !model.hidden&&catalog.optLong("revision",0)>=model.order?catalog:null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static JSONObject fetchCatalog(Context context, String vehicleId) throws Exception {
        return syncCatalog(context, vehicleId, "");
    }

    /**
     * An empty systemVersion falls back to the version recorded in the cached catalog, which is
     * how fetchCatalog reuses the last chosen version.
     */
    public static JSONObject syncCatalog(
            Context context, String vehicleId, String systemVersion) throws Exception {
        JSONObject current = loadCachedCatalog(context, vehicleId);
        // The cached revision becomes the floor for every download in this sync, so the server
        // cannot hand back an older catalog.
        long currentRevision = current == null ? 0 : current.optLong("revision", 0);
        String currentVersion = systemVersion.isEmpty()
                ? (current == null ? "" : current.optString("systemVersion"))
                : systemVersion;
        // The loader is called first with an empty version for the base catalog; the merger may
        // call it again for the chosen version.
        VehicleVersionMerger.VersionLoader loader = version ->
                downloadCatalog(context, vehicleId, currentRevision, version);
        JSONObject catalog = VehicleVersionMerger.mergeVersions(
                loader.loadVersion(""), vehicleId, currentVersion, loader);
        // The merged result is validated again, because merging can combine items from several
        // downloads.
        return validateCatalog(catalog, vehicleId, currentRevision);
    }

    /**
     * Both query values are URL-encoded, so an empty systemVersion is sent as an empty parameter.
     * Each downloaded catalog is validated before the merger sees it.
     */
    private static JSONObject downloadCatalog(Context context, String vehicleId,
            long currentRevision, String systemVersion) throws Exception {
        String path = "/api/property-library/catalog?vehicle="
                + URLEncoder.encode(vehicleId, "UTF-8") + "&functionRules=1&systemVersion="
                + URLEncoder.encode(systemVersion, "UTF-8");
        JSONObject catalog = new JSONObject(AppInfo.fetchText(context, path));
        return validateCatalog(catalog, vehicleId, currentRevision);
    }

    /**
     * Checks run in this order: a hidden model or a revision below the model's order, then a
     * catalog that still requires a version choice, then full validation against the cached
     * revision. Nothing is written unless all of them pass.
     */
    public static void saveCatalog(Context context, String vehicleId,
            JSONObject catalog) throws Exception {
        CarModels.CarModel model = CarModels.findModel(vehicleId);
        if (model.hidden || catalog.optLong("revision", 0) < model.order) {
            throw new IllegalArgumentException("车型已删除或功能目录已过期，请重新同步");
        }
        if (catalog.optBoolean("requiresVersionSelection", false)) {
            throw new IllegalArgumentException("请先选择车机版本");
        }
        JSONObject current = loadCachedCatalog(context, vehicleId);
        validateCatalog(catalog, vehicleId,
                current == null ? 0 : current.optLong("revision", 0));
        SharedPreferences prefs = context.getSharedPreferences(
                "startx_cloud_catalog", Context.MODE_PRIVATE);
        // commit() writes synchronously and returns false on failure, which is turned into an
        // exception so the caller never assumes the catalog was saved.
        if (!prefs.edit().putString(vehicleId, catalog.toString()).commit())
            throw new IllegalStateException("目录保存失败");
    }

    /**
     * Throws IllegalArgumentException or a JSON exception on the first problem; on success it
     * returns the same object unchanged. The revision may equal the current one but not fall below
     * it: with current 5, revision 5 passes and revision 4 is rejected.
     */
    static JSONObject validateCatalog(JSONObject catalog, String vehicleId,
            long currentRevision) throws Exception {
        if (catalog.optInt("schema", 0) != 1
                || !vehicleId.equals(catalog.optString("vehicleId", "")))
            throw new IllegalArgumentException("云端目录车型或格式不匹配");
        if (catalog.optInt("cloudOnlySchema", 0) != 1) {
            throw new IllegalArgumentException("云端目录尚未升级，请稍后重新同步");
        }
        long nextRevision = catalog.getLong("revision");
        if(nextRevision < currentRevision || nextRevision < 0) {
            throw new IllegalArgumentException("云端目录版本回退，保留本地目录");
        }
        JSONArray items = catalog.getJSONArray("items");
        if (items.length() > 10000) throw new IllegalArgumentException("云端功能目录过大");
        // Keys from media/camera items and property items share this set, so a key repeated
        // anywhere in the items array is rejected.
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String action = item.optString("builtinAction", "");
            // An item with a function rule must have no builtin action and no fixed write value,
            // and its rule must be an object. It still goes through the property checks below.
            if (item.has("functionRule")) {
                if (!action.isEmpty()
                        || item.optJSONObject("functionRule") == null
                        || !item.optString("writeValue").isEmpty()) {
                    throw new IllegalArgumentException("云端功能规则无效");
                }
                FeatureRule.validate(item.getJSONObject("functionRule").toString(),
                        item.optString("mapping"), item.optString("controlMode"),
                        item.optString("dataType"), item.optString("access"),
                        item.optString("source"), item.optInt("propertyId"),
                        item.optInt("areaId"));
            }
            // Media and camera actions carry no vehicle property. They must have propertyId and
            // areaId 0, no source or record id, an explicit matching vehicleProfileId, and a
            // revision above 0. VOLUME must be a slider and every other action of this kind must
            // be direct. They skip the property checks through continue.
            boolean media = isMediaOrSurcamAction(action);
            if (media) {
                String key = item.getString("key");
                String expectedMode = "VOLUME".equals(action) ? "slider" : "direct";
                if (!key.startsWith("cloud:") || !keys.add(key)
                        || item.getString("name").trim().isEmpty()
                        || !vehicleId.equals(item.getString("vehicleProfileId"))
                        || item.getInt("propertyId") != 0
                        || item.getInt("areaId") != 0
                        || !item.optString("source").isEmpty()
                        || !item.optString("propertyRecordId").isEmpty()
                        || item.getLong("catalogRevision") <= 0
                        || !expectedMode.equals(item.getString("controlMode"))) {
                    throw new IllegalArgumentException("云端应用动作无效：" + key);
                }
                continue;
            }
            // Apart from the media and camera actions, FOG_STROBE is the only builtin action
            // accepted.
            if (!action.isEmpty()&&!"FOG_STROBE".equals(action))
                throw new IllegalArgumentException("不支持的云端执行动作");
            String key = item.getString("key");
            String source = AdaptApiNames.normalizeAdaptApi(item.getString("source"));
            String dataType = item.getString("dataType");
            String access = item.getString("access");
            long propertyId = item.getLong("propertyId");
            long areaId = item.getLong("areaId");
            // Unlike media items, a missing vehicleProfileId defaults to the catalog's vehicle.
            // propertyId must fit a positive int, from 1 to Integer.MAX_VALUE. An AUTO source is
            // allowed only for FOG_STROBE.
            if (!key.startsWith("cloud:") || !keys.add(key)
                    || item.getString("name").trim().isEmpty()
                    || !vehicleId.equals(item.optString("vehicleProfileId", vehicleId))
                    || !(FunctionFilter.CAR_PROPERTY_SOURCES.contains(source)
                         || ("FOG_STROBE".equals(action) && "AUTO".equals(source)))
                    || propertyId <= 0 || propertyId > Integer.MAX_VALUE
                    || !FunctionFilter.isValidInt32Range(source, areaId)
                    || (!"W".equals(access) && !"RW".equals(access))) {
                throw new IllegalArgumentException("云端功能身份资料不完整：" + key);
            }
            // FOG_STROBE is pinned to one exact property identity, so the catalog cannot point
            // this action at a different property, area, type, mapping or control mode.
            if ("FOG_STROBE".equals(action)
                    && (propertyId != 289410578L || areaId != 0L
                    || !"Int32".equals(dataType)
                    || !"RW".equals(access)
                    || !"FOG_LIGHTS_SWITCH".equals(item.optString("nativeName"))
                    || !"0=关;1=开".equals(item.optString("mapping"))
                    || !"direct".equals(item.optString("controlMode")))) {
                throw new IllegalArgumentException("雾灯爆闪接口身份无效");
            }
            FunctionFilter.defaultWriteOnlyValue(dataType);
            if (item.getLong("catalogRevision") <= 0)
                throw new IllegalArgumentException("缺少功能版本：" + key);
            String mapping = item.optString("mapping", "");
            String writeValue = item.optString("writeValue", "");
            String controlMode = item.optString("controlMode", "");
            if (!"slider".equals(controlMode) && !"options".equals(controlMode)
                    && !"direct".equals(controlMode)) {
                throw new IllegalArgumentException("功能控制方式无效：" + key);
            }
            // A fixed write value and every mapped key must parse as the item's dataType; a
            // mapping that parses to no keys is rejected.
            if (!writeValue.isEmpty()) FunctionFilter.parseValue(writeValue, dataType);
            if (!mapping.isEmpty()) {
                String[] mappedValues = KeyValueList.parse(mapping).keys;
                if (mappedValues.length == 0)
                    throw new IllegalArgumentException("功能映射为空：" + key);
                for (String raw : mappedValues) {
                    FunctionFilter.parseValue(raw, dataType);
                }
            }
            // Sliders need minValue, maxValue and step. getString throws when any of them is
            // absent, and all three must parse as the dataType. Options and direct items must
            // instead provide a mapping or a fixed write value.
            if ("slider".equals(controlMode)) {
                CarControl.ControlItem test = new CarControl.ControlItem();
                test.controlMode = controlMode;
                test.minValue = item.getString("minValue");
                test.maxValue = item.getString("maxValue");
                test.step = item.getString("step");
                if (!CarControl.isValidSlider(test))
                    throw new IllegalArgumentException("滑块范围无效：" + key);
                FunctionFilter.parseValue(test.minValue, dataType);
                FunctionFilter.parseValue(test.maxValue, dataType);
                FunctionFilter.parseValue(test.step, dataType);
            } else if(mapping.isEmpty() && writeValue.isEmpty()) {
                throw new IllegalArgumentException("功能缺少明确写入值：" + key);
            }
        }
        // Runs after the loop because it needs the complete set of item keys. A menu schema is
        // parsed only as a check, and its result is discarded.
        validateCatalogEntries(catalog, keys);
        if(catalog.has("menuSchema"))CarHeaderUpdater.parseMenuSchema(catalog, vehicleId);
        return catalog;
    }

    static boolean isMediaOrSurcamAction(String action) {
        return "VOLUME".equals(action) || "PLAY_PAUSE".equals(action)
                || "NEXT".equals(action) || "PREV".equals(action)
                || "LINGSHI_MARK".equals(action)
                || "SURCAM_START".equals(action) || "SURCAM_STOP".equals(action)
                || "SURCAM_MARK".equals(action)
                || "SURCAM_RAIN_ON".equals(action) || "SURCAM_RAIN_OFF".equals(action)
                || "SURCAM_REAR_SHOW".equals(action)
                || "SURCAM_REAR_HIDE".equals(action);
    }

    /** 一次性迁移：从 lynk-07 的本地目录中移除社区条目并将其记为已下架。 */
    static boolean migrateLegacyCatalog(SharedPreferences prefs) {
        if (prefs == null || prefs.getBoolean(MODEL_YEAR_ISOLATED_FLAG, false)) return false;
        String raw = prefs.getString("lynk-07", "");
        try {
            if (raw == null || raw.length() <= 0) {
                return prefs.edit().putBoolean(MODEL_YEAR_ISOLATED_FLAG, true).commit();
            }
            JSONObject catalog = new JSONObject(raw);
            // A missing items, catalogEntries or withdrawnKeys array comes back as an empty array.
            catalog.put("items", removeItemsWithKey(
                    catalog.optJSONArray("items"), "key", CLOUD_COMMUNITY_KEY));
            catalog.put("catalogEntries", removeItemsWithKey(
                    catalog.optJSONArray("catalogEntries"), "key", CLOUD_COMMUNITY_KEY));
            JSONArray menuCategories = catalog.optJSONArray("menuCategories");
            for (int index = 0; menuCategories != null && index < menuCategories.length();
                 index++) {
                JSONObject category = menuCategories.optJSONObject(index);
                if (category != null) category.put("recipeKeys",
                        removeStringValue(category.optJSONArray("recipeKeys"),
                                CLOUD_COMMUNITY_KEY));
            }
            // The key is removed before it is appended, so withdrawnKeys holds it exactly once
            // even if it was already there.
            JSONArray withdrawnKeys = removeStringValue(
                    catalog.optJSONArray("withdrawnKeys"), CLOUD_COMMUNITY_KEY);
            withdrawnKeys.put(CLOUD_COMMUNITY_KEY);
            catalog.put("withdrawnKeys", withdrawnKeys);
            // The catalog and the flag go into one commit, so the flag is never set without the
            // cleaned catalog.
            return prefs.edit().putString("lynk-07", catalog.toString())
                    .putBoolean(MODEL_YEAR_ISOLATED_FLAG, true).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds a new array rather than editing in place. Elements that are not objects are dropped
     * along with the matching ones.
     */
    private static JSONArray removeItemsWithKey(
            JSONArray source, String field, String blockedValue) throws Exception {
        JSONArray result = new JSONArray();
        for (int index = 0; source != null && index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item != null && !blockedValue.equals(item.optString(field))) {
                result.put(item);
            }
        }
        return result;
    }

    /**
     * Each element is read through optString, so the kept values are written back as strings.
     */
    private static JSONArray removeStringValue(
            JSONArray source, String blockedValue) throws Exception {
        JSONArray result = new JSONArray();
        for (int index = 0; source != null && index < source.length(); index++) {
            String value = source.optString(index, "");
            if (!blockedValue.equals(value)) result.put(value);
        }
        return result;
    }

    /**
     * Requires the catalog to declare itself complete. Each entry's key must be one of the item
     * keys, and every item key must have an entry, so the two key sets end up equal. Key, name and
     * category are trimmed before the length, uniqueness and control-character checks, and order
     * must lie in 0..999999.
     */
    private static void validateCatalogEntries(
            JSONObject catalog, Set<String> controlKeys) throws Exception {
        if (catalog.optInt("catalogAuthoritySchema", 0) != 1
                || !catalog.optBoolean("catalogComplete", false)) {
            throw new IllegalArgumentException("云端车型目录发布清单不完整");
        }
        JSONArray entries = catalog.getJSONArray("catalogEntries");
        if (entries.length() > 10000) throw new IllegalArgumentException("云端车型目录过大");
        Set<String> entryKeys = new HashSet<>();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.getJSONObject(index);
            String key = entry.getString("key").trim();
            String name = entry.getString("name").trim();
            String category = entry.getString("category").trim();
            long order = entry.getLong("order");
            if (key.isEmpty() || key.length() > 256 || !entryKeys.add(key)
                    || name.isEmpty() || name.length() > 80
                    || category.isEmpty() || category.length() > 32
                    || hasControlChars(key) || hasControlChars(name)
                    || hasControlChars(category)
                    || order < 0 || order > 999999 || !key.startsWith("cloud:")
                    || !controlKeys.contains(key)) {
                throw new IllegalArgumentException("云端车型目录条目无效：" + key);
            }
        }
        if (!entryKeys.containsAll(controlKeys)) {
            throw new IllegalArgumentException("云端功能未进入完整发布清单");
        }
    }

    /**
     * Flags C0 control characters, which include tab and newline, and DEL (0x7F).
     */
    private static boolean hasControlChars(String value) {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character < 0x20 || character == 0x7F) return true;
        }
        return false;
    }

    static boolean isPresentAndActive(
            FunctionCatalog.Binding binding, JSONObject catalog) {
        if (binding == null || binding.catalogWithdrawn) return false;
        return true;
    }

    static int countPending(FunctionCatalog store, JSONObject catalog) {
        return 0;
    }

    /**
     * Looks only at cloud bindings for this catalog's vehicle. A binding whose key is no longer
     * published counts as unpublished unless it is already withdrawn. A published binding counts
     * as an update for each matching item whose revision differs, or when the binding is
     * withdrawn. For example, a binding at revision 2 against an item at revision 3 adds one
     * update. The summary text states that local bindings are kept either way.
     */
    public static String buildSyncSummary(
            FunctionCatalog store, JSONObject catalog) {
        Set<String> published = collectItemKeys(catalog);
        JSONArray items = catalog.optJSONArray("items");
        int updates = 0;
        int unpublished = 0;
        for (FunctionCatalog.Binding binding : store.allBindings()) {
            if (!catalog.optString("vehicleId").equals(binding.vehicleProfileId)
                    || !binding.catalogKey.startsWith("cloud:")) continue;
            if (!published.contains(binding.catalogKey)) {
                if (!binding.catalogWithdrawn) unpublished++;
                continue;
            }
            for (int index = 0; items != null && index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null || !binding.catalogKey.equals(
                        item.optString("key"))) continue;
                if (binding.catalogRevision != item.optLong("catalogRevision")
                        || binding.catalogWithdrawn) updates++;
            }
        }
        return "适用版本："
                + catalog.optString("systemVersion", "未提供") + "\n"
                + "云端已发布 " + published.size() + " 项；"
                + "有新版本 " + updates + " 项；"
                + "云端已下架 " + unpublished + " 项。\n"
                + "已添加的分类、功能及设备分配全部保留。读取后可逐个选择更新或另存一份；"
                + "下架不会停用本地功能。";
    }

    /**
     * Items without a key contribute an empty string to the set.
     */
    private static Set<String> collectItemKeys(JSONObject catalog) {
        Set<String> keys = new HashSet<>();
        JSONArray items = catalog.optJSONArray("items");
        for (int index = 0; items != null && index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null) keys.add(item.optString("key"));
        }
        return keys;
    }
}
