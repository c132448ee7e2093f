/*
 * Loads the current vehicle's catalog of car-control items from a cached cloud JSON document. It
 * turns those items into FunctionCatalog.Binding entries, reusing a matching binding in the store
 * when one exists. Public getters call ensureLoaded, which reloads items and categories whenever
 * the current CarModels profile id differs from the one last loaded. Parsing runs ensureLoaded,
 * then applySchema, then applyCloudCatalog, which builds a context-free instance whose
 * parseCatalog and parseItem apply the per-item checks, and then keeps only the items named in the
 * release list. Static helpers build the Chinese labels that describe a control's kind, origin and
 * verification state.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CarControl {
    /**
     * One catalog row. Fields start with non-null defaults, and parseItem fills every string
     * through optString defaults, so the matching code compares them with equals() without null
     * checks.
     */
    public static final class ControlItem {
        public String key = "";
        public String legacyCatalogKey = "";
        public String name = "";
        public String category = "推荐";
        public int propertyId;
        public int areaId;
        public String builtinAction = "";
        public String controlMode = "";
        public String adjustmentMode = "";
        public String mapping = "";
        public String functionRule = "";
        public String step = "1";
        public String minValue = "";
        public String maxValue = "";
        public String hint = "";
        public String writeValue = "";
        public boolean showInSelector = true;
        public boolean recommended;
        public boolean realtime;
        public String profileId = "";
        public String source = "";
        public String sourceRecordId = "";
        public String dataType = "";
        public String access = "";
        public String areaName = "";
        public String verificationStatus = "";
        public String nativeName = "";
        public long catalogRevision;
        public String systemVersion = "";
        public String origin = "";
        public String contributorNickname = "";
        public String inputModes = "";
        public String extra = "";
        /** Built-in list entries are not removable; catalog items are. */
        public boolean removable = true;
    }

    /**
     * Accepts only controlMode "slider" whose min, max and step all parse as doubles. Both bounds
     * must be finite with min < max, and step must be finite and positive. Example: "16", "32",
     * "0.5" passes, while "32", "16", "1" fails. An empty bound throws NumberFormatException,
     * which is caught and reported as false. The explicit NaN checks matter because parseDouble
     * accepts the text "NaN".
     */
    static boolean isValidSlider(ControlItem item) {
        if (!"slider".equals(item.controlMode)) return false;
        try {
            double min = Double.parseDouble(item.minValue);
            double max = Double.parseDouble(item.maxValue);
            double step = Double.parseDouble(item.step);
            return !Double.isNaN(min) && !Double.isInfinite(min)
                    && !Double.isNaN(max) && !Double.isInfinite(max)
                    && min < max && step > 0 && !Double.isInfinite(step);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Builds a new catalog-backed binding tagged with source "CATALOG". An empty builtinAction
     * becomes "NONE" and an empty step becomes "1". The recommended argument, not
     * item.recommended, decides showInSelector.
     */
    static FunctionCatalog.Binding toControl(ControlItem item,
                                                 String key,
                                                 boolean recommended,
                                                 String actionSourceHint) {
        String action = item.builtinAction == null || item.builtinAction.length() == 0
                ? "NONE" : item.builtinAction;
        FunctionCatalog.Binding binding = new FunctionCatalog.Binding(
                key, item.name, action, item.propertyId, item.areaId,
                "CATALOG",
                item.writeValue == null ? "" : item.writeValue,
                item.step == null || item.step.length() == 0 ? "1" : item.step,
                item.controlMode,
                item.minValue, item.maxValue, "split", 820, 200, 24, 0);
        // The assignments below run after copyFromSpec, so for every field they set, the value
        // written here is the one the binding keeps.
        ParamMatcher.copyFromSpec(item, binding);
        binding.note = "";
        binding.capabilityType = "property";
        binding.menuCategory = item.category;
        // A non-blank hint, once trimmed, is used as the category as given. A null or blank hint
        // falls back to guessing from the name, action and menu category.
        String capabilityCategory = actionSourceHint == null ? "" : actionSourceHint.trim();
        if (capabilityCategory.length() <= 0) {
            capabilityCategory = ActionDialogs.guessCategory(item.name, item.builtinAction, item.category);
        }
        binding.capabilityCategory = capabilityCategory;
        binding.catalogBacked = true;
        binding.vehicleProfileId = item.profileId;
        binding.source = item.source;
        binding.sourceRecordId = item.sourceRecordId;
        binding.verificationStatus = item.verificationStatus;
        binding.nativeName = item.nativeName;
        binding.catalogKey = item.key;
        binding.catalogRevision = item.catalogRevision;
        binding.vehicleSystemVersion = item.systemVersion;
        applyOrigin(binding, item);
        binding.capabilityAccess = item.access;
        binding.capabilityDataType = item.dataType;
        binding.capabilityAreaName = item.areaName;
        binding.catalogKey = item.key;
        // A null hint, or one that VehicleLabels treats as a rotate description, leaves the
        // description empty.
        binding.capabilityDescription = item.hint == null || VehicleLabels.isRotateDescription(item.hint)
                ? "" : item.hint;
        binding.showInSelector = recommended;
        binding.icon = IconResolver.mapTextToKey(item.name);
        binding.inputModes = FunctionCatalog.normalizeInputModes(item.inputModes);
        binding.mapping = item.mapping == null ? "" : item.mapping;
        binding.functionRule = item.functionRule;
        // An explicit adjustmentMode wins. Otherwise a non-empty mapping such as "0=关;1=开" gives
        // "mapping", and an empty mapping gives "step".
        binding.adjustmentMode = item.adjustmentMode == null || item.adjustmentMode.length() == 0
                ? (binding.mapping.length() > 0 ? "mapping" : "step") : item.adjustmentMode;
        return binding;
    }

    /**
     * A null item counts as a match. Otherwise the item matches by action MUTE or HAZARD, or by
     * its trimmed name, so a renamed row with the right action still matches.
     */
    static boolean isHazardOrMute(ControlItem item) {
        if (item == null) return true;
        String action = item.builtinAction;
        if ("MUTE".equals(action) || "HAZARD".equals(action)) return true;
        String name = item.name == null ? "" : item.name.trim();
        return "双闪".equals(name) || "静音".equals(name);
    }

    /**
     * Temperature, fan and volume actions, including their up and down variants, map to "slider".
     * Four discrete actions map to "options". Any other action, or null, gives "".
     */
    public static String controlModeFor(String action) {
        if ("HVAC_TEMP".equals(action) || "HVAC_TEMP_UP".equals(action)
                || "HVAC_TEMP_DOWN".equals(action) || "HVAC_FAN".equals(action)
                || "HVAC_FAN_UP".equals(action) || "HVAC_FAN_DOWN".equals(action)
                || "VOLUME".equals(action) || "VOLUME_UP".equals(action)
                || "VOLUME_DOWN".equals(action)) {
            return "slider";
        }
        if ("DRIVE_MODE".equals(action) || "HVAC_POWER".equals(action)
                || "FOG".equals(action) || "HAZARD".equals(action)) {
            return "options";
        }
        return "";
    }

    public static String describeControl(FunctionCatalog.Binding entry) {
        return describeControlDetail(entry, entry != null && entry.showInSelector);
    }

    /**
     * The special action families are checked first and return fixed text, so their source and
     * control type are never shown. For the rest, the text is built as source label, then
     * interaction style, then the pinned and withdrawn flags. Example: source "CATALOG", a slider
     * type with range 16 to 32, and pinned gives "一键车控 · 拧旋钮调节 16–32 · 已进悬浮层".
     */
    public static String describeControlDetail(FunctionCatalog.Binding entry,
                                               boolean pinnedToFloatingPanel) {
        if (entry == null) return "";
        if (ReadyChecker.isEvaAction(entry.action)) {
            return "EVA 机器人 · 表情与动作 · 可绑定按键、旋钮和自动执行";
        }
        if (AdbCommands.isLocalAdbCommand(entry.action)) {
            return "ADB 指令 · 支持设备绑定与自动化";
        }
        if (BroadcastPolicy.isLegacyTalkAction(entry.action)) {
            return "旧版 Say 喊话方式已移除，请在 Say 功能中重新添加“Say 开始喊话”和“Say 停止喊话”，再重新绑定。";
        }
        if (BroadcastPolicy.hasActionPrefix(entry.action)) {
            return "适配 8295 平台的领克及部分银河，具体以实车为准";
        }
        if (FunctionCenter.isKnownAction(entry.action)) {
            return "咕咕车 · 设备与手势由你配置"
                    + (pinnedToFloatingPanel ? " · 已进悬浮层" : "");
        }
        if (AccountStore.isSupportedAction(entry.action)) {
            return "流光 190 · 先配对灯，再配置设备与手势"
                    + (pinnedToFloatingPanel ? " · 已进悬浮层" : "");
        }
        if ("LINGSHI_MARK".equals(entry.action)) {
            return "灵视标记 · 设备与手势由你配置"
                    + (pinnedToFloatingPanel ? " · 已进悬浮层" : "");
        }
        // The wording comes from FunctionCatalog.typeOf, not from entry.controlMode directly.
        String type = FunctionCatalog.controlType(entry);
        StringBuilder detail = new StringBuilder();
        detail.append("CATALOG".equals(entry.source) ? "一键车控"
                : "FRIEND".equals(entry.source) ? "好友直传 · 未经审核"
                : "MEDIA".equals(entry.source) ? "媒体控制"
                : "ANDROID".equals(entry.source) ? "系统功能"
                : entry.source == null || entry.source.length() <= 0 ? "自定义" : entry.source);
        // The numeric range is appended only when both bounds are non-empty. A half-filled range
        // shows no numbers.
        if ("slider".equals(type)) {
            detail.append(" · 拧旋钮调节");
            if (entry.minValue != null && entry.minValue.length() > 0
                    && entry.maxValue != null && entry.maxValue.length() > 0) {
                detail.append(' ').append(entry.minValue).append('–').append(entry.maxValue);
            }
        } else {
            // A non-slider binding reads as gear switching when its type is "options" or its
            // adjustment mode is "mapping". Otherwise it reads as a single tap.
            detail.append("options".equals(type)
                    || "mapping".equals(FunctionCatalog.adjustmentMode(entry)) ?
                    " · 拧旋钮切换档位" : " · 单击执行");
        }
        if (pinnedToFloatingPanel) detail.append(" · 已进悬浮层");
        if (entry.catalogWithdrawn) detail.append(" · 已下架，配置保留");
        return detail.toString();
    }

    public static String describeItemOrigin(ControlItem item) {
        return describeOrigin(item == null ? "" : item.origin,
                item == null ? "" : item.contributorNickname);
    }

    public static String describeControlOrigin(FunctionCatalog.Binding entry) {
        return describeOrigin(entry == null ? "" : entry.catalogOrigin,
                entry == null ? "" : entry.contributorNickname);
    }

    /**
     * Only "packaged", "friend" and "community" have their own labels. Any other origin, including
     * "" and the "cloud" value that applyOrigin stores for blanks, gets the cloud-sample label. A
     * community nickname is trimmed, and a blank one falls back to the anonymous wording.
     */
    public static String describeOrigin(String origin, String nickname) {
        if ("packaged".equals(origin)) return "本车型导出资料";
        if ("friend".equals(origin)) return "好友直传 · 未经审核";
        if ("community".equals(origin)) {
            String name = nickname == null ? "" : nickname.trim();
            return name.length() > 0 ? "车友 " + name + " 投稿" : "车友投稿";
        }
        return "示例云端下发";
    }

    /**
     * An empty or null origin is stored as "cloud", and a null nickname is stored as "", so the
     * binding's origin fields are never null after this call.
     */
    static void applyOrigin(FunctionCatalog.Binding entry, ControlItem item) {
        if (entry == null || item == null) return;
        entry.catalogOrigin = item.origin == null || item.origin.length() == 0
                ? "cloud" : item.origin;
        entry.contributorNickname = item.contributorNickname == null ? "" : item.contributorNickname;
    }

    public static String describeItemVerification(ControlItem item) {
        return describeStatus(item == null ? "" : item.origin,
                item == null ? "" : item.verificationStatus);
    }

    public static String describeEntryVerification(FunctionCatalog.Binding entry) {
        return describeStatus(entry == null ? "" : entry.catalogOrigin,
                entry == null ? "" : entry.verificationStatus);
    }

    /**
     * The order of the checks sets the priority. "needs-configuration" outranks everything,
     * including community origin. Community origin then outranks all other statuses. A null or
     * empty status with no other match gives "", and any unrecognised non-empty status gives the
     * generic "pending verification" text.
     */
    public static String describeStatus(String origin, String status) {
        if ("needs-configuration".equals(status)) {
            return "待补参数 · 请先在 EVCC 核对选项";
        }
        if ("community".equals(origin)) {
            return "车友已实测 · 请核对车机版本";
        }
        if ("user-configured".equals(status)) {
            return "已手动修改，待实车验证";
        }
        if ("needs-interface-verification".equals(status)) {
            return "用户提供，待接口与实车核验";
        }
        if ("version-conflict-needs-verification".equals(status)) {
            return "存在车机版本差异，需核对接口名称";
        }
        if ("verified".equals(status)
                || "vehicle-verified".equals(status)) {
            return "资料标记已验证 · 请核对车机版本";
        }
        return status == null || status.length() == 0 ? "" : "待实车验证";
    }

    private final Context appContext;
    /**
     * Items and categories hold the catalog for the profile id in sourceKey. They are only valid
     * while loaded is true.
     */
    private final List<ControlItem> items = new ArrayList<>();
    private final List<String> categories = new ArrayList<>();
    private boolean loaded;
    private String sourceKey = "";
    private String vehicleName = "";
    /**
     * Read from the catalog JSON. When set, the default profile category counts and lists every
     * item.
     */
    private boolean pinnedIncludesAll;

    public CarControl(Context context) {
        // Only the application context is kept, and it is used to read the cached catalog.
        appContext = context.getApplicationContext();
    }

    /**
     * Because loaded is reset first, the ensureLoaded call below always re-reads the cache, even
     * when the profile has not changed.
     */
    public synchronized void clear() {
        loaded = false;
        sourceKey = "";
        items.clear();
        categories.clear();
        vehicleName = "";
        ensureLoaded();
    }

    public synchronized void ensureLoaded() {
        CarModels.CarModel profile = CarModels.getCurrent();
        // With no current profile, the fixed key "lynk-08" selects which cached catalog is read.
        String targetKey = profile == null
                ? "lynk-08" : profile.id;
        // For a profile with its catalog disabled, the items are emptied and only the series
        // remains as a category. Loaded stays false, so every later call passes through this
        // branch again instead of hitting the cache check.
        if (profile != null && profile.catalogDisabled) {
            loaded = false;
            sourceKey = "";
            items.clear();
            categories.clear();
            categories.add(profile.series);
            vehicleName = profile.name;
            return;
        }
        if (loaded && targetKey.equals(sourceKey)) return;
        // Loaded and sourceKey are set before the read. A failed read is therefore not retried
        // until the profile changes or clear() runs.
        loaded = true;
        sourceKey = targetKey;
        items.clear();
        categories.clear();
        vehicleName = "";
        try {
            // applyCloudCatalog replaces the lists only after every entry has passed its checks. A
            // rejected catalog therefore leaves the lists just cleared above.
            JSONObject cached = CloudCatalog.loadCachedCatalog(appContext, targetKey);
            if (cached != null) applySchema(cached, profile);
        } catch (Exception ignored) {
            // An unreadable or rejected cached catalog leaves the list empty.
        }
        // Guarantees at least one category, so category pickers are never empty.
        if (categories.isEmpty()) {
            categories.add(CarFeatureUtils.defaultProfileName());
        }
        if (vehicleName.length() == 0 && profile != null) {
            vehicleName = profile.name;
        }
    }

    public int refreshCatalog(FunctionCatalog store) {
        ensureLoaded();
        return 0;
    }

    /**
     * Falls back first to the current profile's name, then to a fixed default name when there is
     * no profile.
     */
    public String getVehicle() {
        ensureLoaded();
        if (vehicleName.length() > 0) return vehicleName;
        CarModels.CarModel profile = CarModels.getCurrent();
        return profile == null ? "领克 08" : profile.name;
    }

    /**
     * A non-cloud item with a built-in action and no property id returns that action directly.
     * resolveControlInternal returns null for exactly this case, so this shortcut is what gives
     * such items an action. Other items go through resolveControl, which may add a new binding to
     * the store, and "NONE" means nothing resolved.
     */
    public String resolveAction(ControlItem item, FunctionCatalog store) {
        if (item == null) return "NONE";
        if (!item.key.startsWith("cloud:")) {
            if (item.builtinAction != null && item.builtinAction.length() > 0 && item.propertyId == 0) {
                return item.builtinAction;
            }
        }
        FunctionCatalog.Binding existing = resolveControl(store, item);
        return existing == null ? "NONE"
                : DeviceRepository.toFnCommand(existing.action);
    }

    /**
     * Same shortcut as resolveAction, but it only looks for an existing binding and never creates
     * one. It returns "" rather than "NONE" when nothing matches.
     */
    public String resolveActionStrict(ControlItem item, FunctionCatalog store) {
        if (item == null) return "NONE";
        if (!item.key.startsWith("cloud:")) {
            if (item.builtinAction != null && item.builtinAction.length() > 0 && item.propertyId == 0) {
                return item.builtinAction;
            }
        }
        FunctionCatalog.Binding existing = findMatchingControl(store, item);
        return existing == null ? "" : DeviceRepository.toFnCommand(existing.action);
    }

    /**
     * Returns a copy, so callers can't change the loaded list.
     */
    public List<ControlItem> getItems() {
        ensureLoaded();
        return new ArrayList<>(items);
    }

    public List<String> getCategories() {
        ensureLoaded();
        return new ArrayList<>(categories);
    }

    /**
     * Every known category starts at 0, in category order, and items then add to their own
     * category. Example: categories [A, B] and items in A, A, C give {A=2, B=0, C=1}. With
     * pinnedIncludesAll, the default profile name's count is replaced by the total item count.
     */
    public Map<String, Integer> countByCategory() {
        ensureLoaded();
        Map<String, Integer> result = new LinkedHashMap<>();
        for (String category : categories) result.put(category, 0);
        for (ControlItem item : items) {
            Integer old = result.get(item.category);
            result.put(item.category, old == null ? 1 : old + 1);
        }
        if (pinnedIncludesAll) {
            result.put(CarFeatureUtils.defaultProfileName(), items.size());
        }
        return result;
    }

    public FunctionCatalog.Binding resolveControl(FunctionCatalog store, ControlItem item) {
        // The item's showInSelector flag decides pinning, and dryRun is false, so a new binding
        // goes through store.add.
        return resolveControlOptions(store, item, item != null && item.showInSelector, false);
    }

    FunctionCatalog.Binding resolveControlInternal(FunctionCatalog store,
                                                       ControlItem item,
                                                       boolean pinnedToFloatingPanel,
                                                       boolean dryRun,
                                                       String actionSourceHint) {
        // Returns null for a null store, a null item, or a non-cloud built-in item with property
        // id 0. Resolving actions for that last case is left to resolveAction.
        if (store == null || item == null) return null;
        if (!item.key.startsWith("cloud:")) {
            if (item.builtinAction != null && item.builtinAction.length() > 0 && item.propertyId == 0) {
                return null;
            }
        }
        FunctionCatalog.Binding existing = findMatchingControl(store, item);
        // An existing match is returned as it is and no second binding is created for the same
        // item.
        if (existing != null) {
            if (needsReplacement(store, existing, item)) {
                existing.catalogRevision = item.catalogRevision;
                existing.catalogWithdrawn = false;
            }
            return existing;
        }
        // A new binding gets a fresh id from the store. With dryRun it is passed to appendBinding
        // and returned only if that call reports true. Otherwise it is added with store.add.
        FunctionCatalog.Binding created = toControl(item, store.newFunctionId(),
                pinnedToFloatingPanel, actionSourceHint);
        if (dryRun) {
            return store.appendBinding(created) ? created : null;
        }
        store.add(created);
        return created;
    }

    public ControlItem findItem(String key) {
        // A null or empty key returns null before loading. Otherwise this does a linear search
        // that returns the first item with an equal key.
        if (key == null || key.length() == 0) return null;
        ensureLoaded();
        for (ControlItem item : items) if (key.equals(item.key)) return item;
        return null;
    }

    /**
     * Scans the store's bindings in order and returns the first one that passes the filters below.
     */
    public FunctionCatalog.Binding findMatchingControl(FunctionCatalog store,
                                                          ControlItem item) {
        if (store == null || item == null) return null;
        String writeValue = item.writeValue == null ? "" : item.writeValue.trim();
        String key = item.key == null ? "" : item.key;
        for (FunctionCatalog.Binding entry : store.allBindings()) {
            // A FOG_STROBE action on either side only matches the same action on the other side.
            if ("FOG_STROBE".equals(item.builtinAction) || "FOG_STROBE".equals(entry.action)) {
                if (!entry.action.equals(item.builtinAction)) continue;
            }
            // A "cloud:" key on either side switches to key-only matching within the same profile,
            // first by catalog key and then by legacy key. Such pairs never fall through to
            // property or name matching.
            if (item.key.startsWith("cloud:") || entry.catalogKey.startsWith("cloud:")) {
                // Cloud rows match only by catalog key (or legacy key) within
                // the same profile.
                if (item.key.equals(entry.catalogKey) && item.profileId.equals(entry.vehicleProfileId)) {
                    return entry;
                }
                if (!item.legacyCatalogKey.isEmpty() && item.legacyCatalogKey.equals(entry.catalogKey)
                        && item.profileId.equals(entry.vehicleProfileId)) {
                    return entry;
                }
                continue;
            }
            // For non-cloud rows, a binding tied to another profile is skipped. A source on either
            // side must equal the other side's source, and a sourced item also needs the same
            // profile. Two non-empty keys that differ are skipped.
            if (entry.vehicleProfileId.length() > 0 && !entry.vehicleProfileId.equals(item.profileId)) continue;
            if (item.source.length() > 0 && (!item.profileId.equals(entry.vehicleProfileId)
                    || !item.source.equals(entry.source))) {
                continue;
            }
            if (entry.source.length() > 0 && !entry.source.equals(item.source)) continue;
            if (entry.catalogKey.length() > 0 && key.length() > 0
                    && !key.equals(entry.catalogKey)) {
                continue;
            }
            if (key.length() > 0 && (key.equals(entry.catalogKey) || key.equals(entry.catalogKey))) {
                return entry;
            }
            // Items with a property id match on property, area and trimmed write value together.
            // Example: item 100/1/" 2 " matches binding 100/1/"2". If those differ, name matching
            // is not tried.
            if (item.propertyId != 0) {
                if (entry.propertyId == item.propertyId && entry.areaId == item.areaId) {
                    String entryValue = entry.writeValue == null ? "" : entry.writeValue.trim();
                    if (writeValue.equals(entryValue)) return entry;
                }
                continue;
            }
            // The last fallback for items without a property id: the item name must equal the
            // binding title and the built-in action must equal the binding action.
            if (item.name.equals(entry.title) && item.builtinAction != null
                    && item.builtinAction.equals(entry.action)) {
                return entry;
            }
        }
        return null;
    }

    private static boolean needsReplacement(FunctionCatalog store,
                                            FunctionCatalog.Binding entry,
                                            ControlItem item) {
        return false;
    }

    /**
     * A blank category returns every item. An item is also kept when its category equals the
     * request, or when pinnedIncludesAll is set and the request is the default profile name.
     * Known-profile categories match each other, and "推荐" also takes any known-profile category.
     */
    public List<ControlItem> filterByCategory(String category) {
        ensureLoaded();
        List<ControlItem> result = new ArrayList<>();
        String wanted = category == null ? "" : category.trim();
        for (ControlItem item : items) {
            if (wanted.length() != 0 && !wanted.equals(item.category)
                    && !(pinnedIncludesAll
                    && CarFeatureUtils.defaultProfileName().equals(wanted))
                    && !(CarFeatureUtils.isKnownProfile(wanted)
                    && CarFeatureUtils.isKnownProfile(item.category))
                    && !("推荐".equals(wanted)
                    && ("推荐".equals(item.category) || CarFeatureUtils.isKnownProfile(item.category)))) {
                continue;
            }
            result.add(item);
        }
        // An empty "推荐" result falls back to the first items, at most eight. Example: three items
        // give all three, and twenty give the first eight.
        if ("推荐".equals(wanted) && result.isEmpty()) {
            for (int index = 0; index < Math.min(8, items.size()); index++) {
                result.add(items.get(index));
            }
        }
        return result;
    }

    /**
     * Fills this instance's lists straight from the JSON. Category titles are trimmed and
     * deduplicated. When pinnedIncludesAll is set and there is a profile, the first title is
     * replaced by the profile series.
     */
    private void parseCatalog(JSONObject root, CarModels.CarModel profile) {
        pinnedIncludesAll = root.optBoolean("pinnedIncludesAll", false);
        vehicleName = root.optString("vehicle", profile == null ?
                "领克 08" : profile.name);
        JSONArray categoryArray = root.optJSONArray("categories");
        if (categoryArray != null) {
            for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject entry = categoryArray.optJSONObject(i);
                if (entry == null) continue;
                String category = entry.optString("title", "").trim();
                // When the pinned pane gathers the whole profile, the first
                // category takes the profile's own title.
                if (i == 0 && pinnedIncludesAll && profile != null) {
                    category = profile.series;
                }
                if (category.length() > 0 && !categories.contains(category)) {
                    categories.add(category);
                }
            }
        }
        JSONArray itemArray = root.optJSONArray("items");
        if (itemArray == null) return;
        for (int i = 0; i < itemArray.length(); i++) {
            JSONObject record = itemArray.optJSONObject(i);
            if (record == null) continue;
            ControlItem item = parseItem(record);
            // The profile id always replaces anything in the record, so matching by profile uses
            // the current vehicle.
            if (profile != null) {
                item.profileId = profile.id;
            }
            if (item.name.length() == 0) continue;
            if (item.source.length() > 0) {
                // Source-backed items must be writable, typed, and carry a
                // mapping, a write value or a valid slider range.
                boolean writable = "W".equals(item.access) || "RW".equals(item.access);
                // && binds tighter than ||, so an item is dropped when it is not writable, has no
                // data type, or has none of mapping, write value and valid slider. Example: access
                // "RW", dataType "int", and a slider from 0 to 10 with step 1 is kept.
                if (!writable || item.dataType.length() == 0
                        || item.mapping.length() == 0 && item.writeValue.length() == 0
                        && !isValidSlider(item)) {
                    continue;
                }
            }
            items.add(item);
            // Item categories missing from the categories array are appended, in the order they
            // are first seen.
            if (!categories.contains(item.category)) categories.add(item.category);
        }
    }

    private static ControlItem parseItem(JSONObject record) {
        ControlItem item = new ControlItem();
        item.key = record.optString("key", "");
        item.legacyCatalogKey = record.optString("legacyCatalogKey", "");
        item.name = record.optString("name", "");
        item.category = record.optString("category", "推荐");
        item.propertyId = record.optInt("propertyId", 0);
        item.areaId = record.optInt("areaId", 0);
        item.builtinAction = record.optString("builtinAction", "");
        item.controlMode = record.optString("controlMode", "");
        item.adjustmentMode = record.optString("adjustmentMode", "");
        item.mapping = record.optString("mapping", "");
        // The rule is stored as JSON text, or "" when the field is absent or not an object.
        item.functionRule = record.optJSONObject("functionRule") != null
                ? record.optJSONObject("functionRule").toString()
                : "";
        item.step = record.optString("step", "1");
        item.minValue = record.optString("minValue", "");
        item.maxValue = record.optString("maxValue", "");
        item.hint = record.optString("hint", "");
        item.writeValue = record.optString("writeValue", "");
        item.showInSelector = record.optBoolean("showInSelector", true);
        item.recommended = record.optBoolean("recommended", false);
        item.realtime = record.optBoolean("realtime", false);
        item.source = AdaptApiNames.normalizeAdaptApi(
                record.optString("source", ""));
        item.sourceRecordId = record.optString("sourceRecordId", "");
        item.dataType = record.optString("dataType", "");
        item.access = record.optString("access", "");
        item.areaName = record.optString("areaName", "");
        item.verificationStatus = record.optString("verificationStatus", "");
        item.nativeName = record.optString("nativeName", "");
        item.catalogRevision = record.optLong("catalogRevision", 0L);
        item.systemVersion = record.optString("systemVersion",
                record.optString("vehicleSystemVersion", ""));
        item.origin = record.optString("origin", "");
        item.contributorNickname = record.optString("contributorNickname", "");
        item.inputModes = FunctionCatalog.inputModesFrom(record.opt("inputModes"));
        item.extra = record.optString("extra", "");
        JSONObject map = record.optJSONObject("map");
        // A "map" object is used only when "mapping" is empty. It is flattened into "name=value"
        // pairs joined by ';' in the order names() returns them, so {"1":"开"} becomes "1=开". Empty
        // modes are then set to "mapping" and "options".
        if (item.mapping.length() == 0 && map != null) {
            StringBuilder joined = new StringBuilder();
            JSONArray names = map.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String name = names.optString(i, "");
                    if (name.length() == 0) continue;
                    if (joined.length() > 0) joined.append(';');
                    joined.append(name).append('=')
                            .append(map.optString(name, name));
                }
            }
            item.mapping = joined.toString();
            if (item.adjustmentMode.length() == 0) item.adjustmentMode = "mapping";
            if (item.controlMode.length() == 0) item.controlMode = "options";
        }
        return item;
    }

    void applySchema(JSONObject root, CarModels.CarModel profile) {
        // Any catalog whose "cloudOnlySchema" is not exactly 1 is rejected. ensureLoaded catches
        // the exception and leaves the list empty.
        if (root.optInt("cloudOnlySchema", 0) != 1) {
            throw new IllegalArgumentException("云端目录尚未升级，请稍后重新同步");
        }
        applyCloudCatalog(root, profile);
    }

    /**
     * Parses through a separate context-free instance, so the per-item checks run without touching
     * this instance's lists. Only items with "cloud:" keys can be published, and a later duplicate
     * key replaces an earlier one.
     */
    private void applyCloudCatalog(JSONObject root, CarModels.CarModel profile) {
        CarControl compiled = new CarControl(root, profile);
        Map<String, ControlItem> verified = new LinkedHashMap<>();
        for (ControlItem item : compiled.items) {
            if (item.key != null && item.key.startsWith("cloud:")) {
                verified.put(item.key, item);
            }
        }
        // "catalogEntries" sets the final item set and order. A missing list, a non-object entry,
        // or a key that did not survive the checks rejects the whole catalog. Entry names and
        // categories override the parsed ones and must stay non-blank after trimming.
        JSONArray entries = root.optJSONArray("catalogEntries");
        if (entries == null) {
            throw new IllegalArgumentException("云端车型目录缺少完整发布清单");
        }
        List<ControlItem> cloudItems = new ArrayList<>();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null) {
                throw new IllegalArgumentException("云端车型目录条目格式无效");
            }
            String key = entry.optString("key", "").trim();
            ControlItem item = verified.get(key);
            if (item == null) {
                throw new IllegalArgumentException("云端功能未通过本机安全校验：" + key);
            }
            item.name = entry.optString("name", item.name).trim();
            item.category = entry.optString("category", item.category).trim();
            if (item.name.length() == 0 || item.category.length() == 0) {
                throw new IllegalArgumentException("云端车型目录名称或分类为空：" + key);
            }
            cloudItems.add(item);
        }
        // Lists are replaced only after every entry has passed. The parsed "categories" titles are
        // discarded, and categories are rebuilt from the series, when pinned, followed by each
        // item category in order.
        items.clear();
        items.addAll(cloudItems);
        categories.clear();
        // The default here is true, unlike the false default in parseCatalog.
        pinnedIncludesAll = root.optBoolean("pinnedIncludesAll", true);
        if (pinnedIncludesAll && profile != null) {
            categories.add(profile.series);
        }
        for (ControlItem item : items) {
            if (!categories.contains(item.category)) categories.add(item.category);
        }
        // With no profile, a missing "vehicle" keeps the name already in place.
        vehicleName = root.optString("vehicle",
                profile == null ? vehicleName : profile.name);
    }

    /**
     * Shows the label after the first '=' of each ';'-separated part, or the whole part if it has
     * no '='. Empty labels are skipped, and at most the first six parts are read. Example:
     * "0=关;1=开" gives "关 / 开". With seven or more parts, " …" is appended, and empty parts count
     * toward that limit.
     */
    public static String formatSummary(String spec) {
        if (spec == null || spec.trim().length() == 0) return "";
        String[] parts = spec.split(";");
        StringBuilder result = new StringBuilder();
        int maxParts = Math.min(parts.length, 6);
        for (int i = 0; i < maxParts; i++) {
            String part = parts[i].trim();
            int equals = part.indexOf('=');
            String label = equals >= 0 ? part.substring(equals + 1).trim() : part;
            if (label.length() == 0) continue;
            if (result.length() > 0) result.append(" / ");
            result.append(label);
        }
        if (parts.length > maxParts) result.append(" …");
        return result.toString();
    }

    /**
     * Decodes the stream as UTF-8 and ends every line, including the last, with '\n'. It closes
     * the reader when finished.
     */
    private static String readText(InputStream input) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                input, Charset.forName("UTF-8")));
        StringBuilder value = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            value.append(line).append('\n');
        }
        reader.close();
        return value.toString();
    }

    FunctionCatalog.Binding resolveControlOptions(FunctionCatalog store,
                                                      ControlItem item,
                                                      boolean pinnedToFloatingPanel,
                                                      boolean dryRun) {
        // Passes an empty source hint, so toControl always guesses the capability category here.
        return resolveControlInternal(store, item, pinnedToFloatingPanel, dryRun, "");
    }

    /**
     * This is a parse-only instance with no context. The profile may be null.
     */
    CarControl(JSONObject root, CarModels.CarModel profile) {
        // No context is kept. Loaded and sourceKey are set so the parsed lists count as this
        // profile's catalog.
        appContext = null;
        loaded = true;
        sourceKey = profile == null ? "" : profile.id;
        parseCatalog(root, profile);
    }
}
