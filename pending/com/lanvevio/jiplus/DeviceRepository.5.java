package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceRepository {
    public static final String SIDANDE_COLOR = "SIDANDE_COLOR";
    public static final String SHELL_CLASSIC = "classic";
    private static final String PREFS_NAME = "startx_store";
    public static final String STYLE_HUD = "hud";
    private static SharedPreferences sharedPrefs;
    public static final int UI_MODE_NIGHT = 32;
    public static final String PLATE_GLASS_QUIET = "glass_quiet";
    public static final String ACTION_HVAC_TEMP_DOWN = "HVAC_TEMP_DOWN";
    public static final String SHELL_BOARD = "board";
    public static final String PLATE_NIGHT_FUNCTION = "night_function";
    public static final String ACTION_HVAC_FAN = "HVAC_FAN";
    public static final String SHELL_DOCK = "dock";
    public static final String PLATE_CHROMA_CONTROL = "chroma_control";
    public static final String SHELL_STAGE = "stage";
    public static final String MODE_AUTO = "auto";
    public static final String ACTION_SELECTOR = "SELECTOR";
    public static final String POSITION_SIDE = "side";
    public static final String POSITION_BOTTOM = "bottom";
    public static final String CONDITION_ALWAYS = "always";
    public static final String STYLE_CARDS = "cards";
    public static final String BRAND_LYNK = "lynk";
    public static final String STYLE_CARBON = "carbon";
    public static final String PLATE_BUGATTI_SHOW = "bugatti_show";
    public static final String AUDIO_USAGE_NAVIGATION = "navigation";
    public static final String PLATE_KOENIGSEGG_JESKO = "koenigsegg_jesko";
    public static final String PLATE_SAKURA = "sakura";
    public static final String ICON_AUTO = "auto";
    public static final String ACTION_MUTE = "MUTE";
    public static final String PLATE_NATIONAL_LYNK_Z20 = "national_lynk_z20";
    public static final String ACTION_NEXT = "NEXT";
    public static final String[] BAR_SIZES = {"slim", "standard", "bold"};
    public static final String[] MODE_NAMES = {"light", "dark", "flyme", "auto"};
    public static final String[] THEME_LABELS = {"浅色卡片", "深色烟玻", "Flyme 蓝底", "跟随昼夜"};
    private final Context context;
    private final SharedPreferences prefs;

    public static final class DeviceProfile {
        public String mac;
        public String name;
        public String kind;
        public String firmware;
        public String brand;
        public String deviceId;

        public DeviceProfile(String mac, String name, String kind, String firmware, String brand) {
            // The brand guess uses the trimmed name and the defaulted kind, and deviceId is built
            // from the normalized mac, so this order must hold.
            this.mac = DeviceRepository.normalizeKey(mac);
            this.name = name == null ? "" : name.trim();
            this.kind = kind == null || kind.length() == 0 ? "knob" : kind;
            // Firmware is trimmed. Kind is only defaulted to "knob" when it is null or empty, and
            // it is not trimmed.
            this.firmware = firmware != null ? firmware.trim() : "";
            this.brand = brand == null || brand.length() == 0 ? DeviceRepository.guessBrand(this.name, this.kind) : brand;
            this.deviceId = DeviceRepository.toDeviceId(this.mac);
        }
    }

    /** Restores the settings from an exported configuration object. */
    public void importConfig(JSONObject object) {
        // Each key is copied only when it is present as a JSON string. Numbers, booleans and
        // nested objects under these names are skipped, and the stored value stays as it was.
        // These checks run before the null return below, so each one tests for null itself.
        if (object != null && object.opt("toastPositions") instanceof String) {
            prefs.edit().putString("toast_positions", object.optString("toastPositions")).apply();
        }
        if (object != null && object.opt("menuOverlayPositions") instanceof String) {
            prefs.edit().putString("menu_overlay_positions", object.optString("menuOverlayPositions")).apply();
        }
        if (object != null && object.opt("menuOverlayLayouts") instanceof String) {
            prefs.edit().putString("menu_overlay_layouts", object.optString("menuOverlayLayouts")).apply();
        }
        if (object != null && object.opt("menuOverlaySizes") instanceof String) {
            prefs.edit().putString("menu_overlay_sizes", object.optString("menuOverlaySizes")).apply();
        }
        if (object != null && object.opt("menuOverlayShowAll") instanceof String) {
            prefs.edit().putString("menu_overlay_show_all", object.optString("menuOverlayShowAll")).apply();
        }
        if (object != null && object.opt("menuOverlayListWrap") instanceof String) {
            prefs.edit().putString("menu_overlay_list_wrap", object.optString("menuOverlayListWrap")).apply();
        }
        if (object != null && object.opt("menuOverlayRemember") instanceof String) {
            prefs.edit().putString("menu_overlay_remember", object.optString("menuOverlayRemember")).apply();
        }
        if (object != null && object.opt("menuOperationHints") instanceof String) {
            prefs.edit().putString("menu_operation_hints", object.optString("menuOperationHints")).apply();
        }
        if (object != null && object.opt("menuOverlayCursor") instanceof String) {
            prefs.edit().putString("menu_overlay_cursor", object.optString("menuOverlayCursor")).apply();
        }
        if (object != null && object.opt("menuOverlayAdjust") instanceof String) {
            prefs.edit().putString("menu_overlay_adjust", object.optString("menuOverlayAdjust")).apply();
        }
        if (object != null && object.opt("menuOverlayAdjustStyle") instanceof String) {
            prefs.edit().putString("menu_overlay_adjust_style", object.optString("menuOverlayAdjustStyle")).apply();
        }
        if (object != null && object.opt("menuOverlayAdjustDayNight") instanceof String) {
            prefs.edit().putString("menu_overlay_adjust_daynight", object.optString("menuOverlayAdjustDayNight")).apply();
        }
        if (object != null && object.opt("menuCardBrowseDirection") instanceof String) {
            prefs.edit().putString("menu_card_browse_direction", object.optString("menuCardBrowseDirection")).apply();
        }
        // A null object stops here, and nothing beyond the string-valued menu keys above has been
        // written.
        if (object == null) {
            return;
        }
        EvaOptions.importFrom(prefs, object.optJSONObject("evaOptions"));
        if (object.has("evaHomeSize")) {
            prefs.edit().putInt("eva_home_size", EvaHome.clampSize(object.optInt("evaHomeSize", 100))).apply();
        }
        if (object.has("evaHomeAvatar")) {
            prefs.edit().putString("eva_home_avatar", AvatarStore.normalize(object.optString("evaHomeAvatar"))).apply();
        }
        // These global values are written before the per-device defaults below. That way a device
        // with no stored gatt flags of its own inherits the imported globals, not the old ones.
        setControlMode("", object.optString("deviceControlMode", "legacy"));
        setSelectorEnabled(object.optBoolean("selectorEnabled", true));
        setSelectorWakeGesture(object.optString("selectorWakeGesture", "click"));
        setGattEnhance(object.optBoolean("gattEnhance", false));
        setGattAutoDisconnect(object.optBoolean("gattAutoDisconnect", true));
        String mac = normalizeKey(object.optString("mac", ""));
        // A per-device gatt flag is filled in only when that device has none stored, so existing
        // per-device choices survive the import.
        if (mac.length() > 0) {
            if (!prefs.contains("gatt_enhance" + deviceSuffix(mac))) {
                setDeviceGattEnhance(mac, isGattEnhance());
            }
            if (!prefs.contains("gatt_auto_disconnect" + deviceSuffix(mac))) {
                setDeviceGattAutoDisconnect(mac, isGattAutoDisconnect());
            }
        }
        // This tests the raw mac, not the normalized one, and passes the raw value to saveDevice.
        if (object.optString("mac", "").length() > 0) {
            saveDevice(object.optString("mac"), object.optString("name"), object.optString("kind", "knob"),
                    object.optString("fw"), object.optString("brand", "lynk"));
        }
        JSONArray devices = object.optJSONArray("devices");
        if (devices != null) {
            JSONArray profiles = new JSONArray();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.optJSONObject(i);
                if (device != null) {
                    String deviceMac = normalizeKey(device.optString("mac", ""));
                    // Entries whose mac normalizes to an empty string are left out of the profile
                    // list and get no settings.
                    if (deviceMac.length() != 0) {
                        boolean isPrimary;
                        try {
                            JSONObject profile = new JSONObject().put("mac", deviceMac);
                            // The profile is added before any setting is applied. If a later step
                            // throws, the profile is still kept, but the icon step for that device
                            // is skipped.
                            profiles.put(profile.put("deviceId", toDeviceId(deviceMac)).put("name", device.optString("name", ""))
                                    .put("kind", device.optString("kind", "knob"))
                                    .put("fw", device.optString("fw", ""))
                                    .put("brand", device.optString("brand", "")));
                            setDeviceSelectorFunctions(deviceMac, parseIds(device.optString("selectorFunctionIds", "")));
                            // Old overrides and scopes are always cleared first. A device imported
                            // without selectorFunctionOverrides therefore ends up with none, not
                            // with its previous ones.
                            prefs.edit().remove("selector_function_overrides" + deviceSuffix(deviceMac))
                                    .remove("selector_override_scopes_v2" + deviceSuffix(deviceMac)).apply();
                            JSONObject overrides = device.optJSONObject("selectorFunctionOverrides");
                            if (overrides != null) {
                                prefs.edit().putString("selector_function_overrides" + deviceSuffix(deviceMac),
                                        overrides.toString()).apply();
                            }
                            if (device.has("selectorActiveFunctionId")) {
                                setSelectorActiveFunction(deviceMac, device.optString("selectorActiveFunctionId", ""));
                            }
                            if (device.has("selectorWakeGesture")) {
                                setWakeGestureFor(deviceMac, device.optString("selectorWakeGesture", "click"));
                            }
                            // controlMode and selectorReturnGesture are always written, with
                            // defaults when absent. Keys guarded by has() keep their stored values
                            // when missing.
                            setControlMode(deviceMac, device.optString("controlMode", "legacy"));
                            setSelectorReturnGesture(deviceMac, device.optString("selectorReturnGesture", "double"));
                            if (device.has("selectorEnabled")) {
                                setDeviceSelectorEnabled(deviceMac, device.optBoolean("selectorEnabled", true));
                            }
                            setSelectorAutoConfirm(deviceMac, device.optBoolean("selectorAutoConfirm", false));
                            if (device.has("dwellAutoLock")) {
                                setDwellAutoLock(deviceMac, device.optBoolean("dwellAutoLock", false));
                            }
                            if (device.has("dwellAutoLockSeconds")) {
                                setDwellAutoLockSeconds(deviceMac, device.optInt("dwellAutoLockSeconds", 2));
                            }
                            if (device.has("gattEnhance")) {
                                setDeviceGattEnhance(deviceMac, device.optBoolean("gattEnhance", false));
                            }
                            if (device.has("gattAutoDisconnect")) {
                                setDeviceGattAutoDisconnect(deviceMac, device.optBoolean("gattAutoDisconnect", true));
                            }
                            setCustomName(deviceMac, device.optString("customName", ""));
                            setLongPressOnDown(deviceMac, device.optBoolean("longPressOnDown", false));
                            // isPrimary is set last, so any failure above leaves it unset and the
                            // continue skips the icon.
                            isPrimary = normalizeKey(object.optString("mac", "")).equals(deviceMac);
                        } catch (Throwable e) {
                            continue;
                        }
                        try {
                            // The top-level icon belongs to the primary device only
                            setDeviceIcon(deviceMac, device.optString("icon", isPrimary ? object.optString("icon", "auto") : "auto"));
                        } catch (Throwable e) {}
                    }
                }
            }
            // The profile list is replaced as a whole, so devices missing from the import drop out
            // of device_profiles.
            prefs.edit().putString("device_profiles", profiles.toString()).apply();
            // This second pass runs after the profile list is stored, and it passes the raw mac
            // from each entry to the setters.
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.optJSONObject(i);
                if (device != null && device.has("knobNavigation")) {
                    setKnobNavigation(device.optString("mac", ""), KnobNavigation.parse(device.optJSONObject("knobNavigation").toString()));
                    // cycleFunctionId is imported only together with knobNavigation.
                    setCycleFunctionId(device.optString("mac", ""), device.optString("cycleFunctionId", ""));
                }
                if (device != null && device.has("deviceEnabled")) {
                    setDeviceEnabled(device.optString("mac", ""), device.optBoolean("deviceEnabled", true));
                }
                // A raw operation string takes precedence over a deviceOperation object. The raw
                // path also bumps knob_nav_revision by one, counting from 0 when it is missing.
                if (device != null && device.opt("deviceOperationRaw") instanceof String) {
                    String suffix = deviceSuffix(device.optString("mac", ""));
                    prefs.edit().putString("device_operation" + suffix, device.optString("deviceOperationRaw"))
                            .putLong("knob_nav_revision" + suffix, prefs.getLong("knob_nav_revision" + suffix, 0L) + 1L).apply();
                } else if (device != null && device.optJSONObject("deviceOperation") != null) {
                    setDeviceOperation(device.optString("mac", ""), new DeviceOperation(device.optJSONObject("deviceOperation").toString()));
                }
                if (device != null && device.has("temporaryMenuWakeGesture")) {
                    setTemporaryMenuWakeGesture(device.optString("mac", ""), device.optString("temporaryMenuWakeGesture", ""));
                }
            }
        }
        // A raw string takes precedence over an object. When neither is present, the stored
        // categories are left unchanged.
        if (object.opt("menuCategoriesRaw") instanceof String) {
            prefs.edit().putString("menu_categories", object.optString("menuCategoriesRaw")).apply();
        } else if (object.optJSONObject("menuCategories") != null) {
            prefs.edit().putString("menu_categories", object.optJSONObject("menuCategories").toString()).apply();
        }
        // Without a devices array, the top-level icon goes through setIcon, and the current
        // device's custom name is cleared.
        if (devices == null) {
            setIcon(object.optString("icon", "auto"));
            setCustomName(getCurrentMac(), "");
        }
        setPsn(object.optString("psn", ""));
        setTheme(object.optString("theme", "blue"));
        setBgMode(object.optString("bgMode", "auto"));
        if (object.has("shellStyle")) {
            setShellStyle(object.optString("shellStyle", "classic"));
        }
        setCloudUrl(object.optString("cloudUrl", ""));
        setEnabled(object.optBoolean("enabled", true));
        setGattOk(object.optBoolean("gattOk", false));
        // The gatt globals are written a second time with the same values read at the top.
        setGattEnhance(object.optBoolean("gattEnhance", false));
        setGattAutoDisconnect(object.optBoolean("gattAutoDisconnect", true));
        setAutoStart(object.optBoolean("autoStart", true));
        setSelectorX(object.optInt("selectorX", 0));
        setSelectorY(object.optInt("selectorY", 72));
        setSelectorWidth(object.optInt("selectorWidth", 900));
        setSelectorHeight(object.optInt("selectorHeight", 84));
        setSelectorScale(object.optInt("selectorScale", 100));
        setSelectorTextSize(object.optInt("selectorTextSize", 20));
        setSelectorAlpha(object.optInt("selectorAlpha", 60));
        setSelectorDuration(object.optInt("selectorDuration", 3500));
        setMapClick(object.optString("mapClick", "SELECTOR"));
        setSelectorEnabled(object.optBoolean("selectorEnabled", true));
        setSelectorWakeGesture(object.optString("selectorWakeGesture", "click"));
        setSelectorOrientation(object.optString("selectorOrientation", "horizontal"));
        setSelectorColumns(object.optInt("selectorColumns", 4));
        setSelectorRows(object.optInt("selectorRows", 2));
        setSelectorStyle(object.optString("selectorStyle", "focus"));
        setVoiceAnnounce(object.optBoolean("voiceAnnounce", true));
        // The older key directGestureToast is used as a fallback when operationToastEnabled is
        // absent. The adjustment bar line below does the same with directGestureControlBar.
        setOperationToastEnabled(object.optBoolean("operationToastEnabled", object.optBoolean("directGestureToast", true)));
        setOperationDisplayMode(object.optString("operationDisplayMode", "toast"));
        setAdjustmentBarEnabled(object.optBoolean("adjustmentBarEnabled", object.optBoolean("directGestureControlBar", true)));
        setVoiceAudioUsage(object.optString("voiceAudioUsage", "media"));
        setControlBarStyle(object.optString("controlBarStyle", "standard"));
        setSelectorChipTheme(object.optString("selectorChipTheme", "flat"));
        // The default plate is derived from the selector style stored a few lines up. Writing the
        // style after this line would base the default on the previous style.
        setSelectorPlate(object.optString("selectorPlate", plateForLayout(getSelectorStyle())));
        setSelectorDisplayId(object.optInt("selectorDisplayId", 0));
        setVolumeGroupId(object.optInt("volumeGroupId", -1));
        setMapDouble(object.optString("mapDouble", "NEXT"));
        setMapLong(object.optString("mapLong", "MUTE"));
        setMapLeft(object.optString("mapLeft", "VOLUME_DOWN"));
        setMapRight(object.optString("mapRight", "VOLUME_UP"));
        setMapSticker(object.optString("mapSticker", "PLAY_PAUSE"));
        JSONArray sceneArray = object.optJSONArray("scenes");
        if (sceneArray != null) {
            List<Scene> scenes = new ArrayList<>();
            for (int i = 0; i < sceneArray.length(); i++) {
                JSONObject item = sceneArray.optJSONObject(i);
                if (item != null) {
                    Scene scene = new Scene(item.optString("id", ""), item.optString("name", ""),
                            item.optString("trigger", "click"), item.optString("deviceMac", ""),
                            item.optString("functionId", ""));
                    scene.vehicleId = item.optString("vehicleId", "");
                    scene.restoreSceneId = item.optString("restoreSceneId", "");
                    scene.configure(item.optBoolean("enabled", true), item.optString("branchMode", "all"),
                            item.optLong("cooldownMs", 0L));
                    scene.draft = item.optBoolean("draft", false);
                    // Scenes with an empty id are dropped. With duplicate ids the first entry
                    // wins.
                    if (scene.id.length() > 0 && !containsScene(scenes, scene.id)) {
                        scenes.add(scene);
                    }
                }
            }
            saveScenes(scenes);
        } else {
            // A missing scenes array resets the scenes, not leaves them as they were.
            resetScenes();
        }
        JSONObject flow = object.optJSONObject("flow");
        if (flow != null) {
            // Flow settings are applied only to scenes that exist after the scene import. Flow
            // entries for other ids are ignored.
            for (Scene scene : getScenes()) {
                String sceneId = scene.id;
                JSONObject sceneFlow = flow.optJSONObject(sceneId);
                if (sceneFlow != null) {
                    setFlowCondition(sceneId, sceneFlow.optString("condition", "always"));
                    setFlowElse(sceneId, sceneFlow.optString("else", "NONE"));
                    setFlowSelectorItem(sceneId, sceneFlow.optString("selectorItem", ""));
                    setFlowProperty(sceneId, sceneFlow.optInt("propertyId", 0), sceneFlow.optInt("areaId", 0),
                            sceneFlow.optString("operator", "eq"), sceneFlow.optString("value", ""));
                    if (sceneFlow.has("actions")) {
                        setFlowActions(sceneId, parseActions(sceneFlow.optJSONArray("actions")));
                    }
                    if (sceneFlow.has("elseActions")) {
                        setFlowElseActions(sceneId, parseActions(sceneFlow.optJSONArray("elseActions")));
                    }
                    if (sceneFlow.has("conditions")) {
                        setFlowConditions(sceneId, parseConditions(sceneFlow.optJSONArray("conditions")));
                    }
                    JSONArray order = sceneFlow.optJSONArray("order");
                    if (order != null) {
                        StringBuilder builder = new StringBuilder();
                        // The order is stored as a comma-joined list, so ["a","b"] becomes "a,b".
                        // An empty array yields "", which setFlowOrder ignores, so the previous
                        // order stays.
                        for (int i = 0; i < order.length(); i++) {
                            if (i > 0) {
                                builder.append(',');
                            }
                            builder.append(order.optString(i));
                        }
                        setFlowOrder(sceneId, builder.toString());
                    }
                }
            }
        }
        // Migration and repair run last, once every device setting is in place.
        for (DeviceProfile profile : getDevices()) {
            migrateDevice(profile.mac);
        }
        if (!hasCurrentDevice() || !hasDevice(getCurrentMac())) {
            repairCurrentDevice();
        }
    }

    public boolean isDarkMode(Context context) {
        boolean nightMode = false;
        try {
            // 0x30 is the night mask of uiMode, 32 means night
            if (((context != null ? context.getResources() : Resources.getSystem()).getConfiguration().uiMode & 0x30)
                    == 32) {
                nightMode = true;
            }
        } catch (Throwable e) {}
        return isLightPlate(getPlate(), nightMode);
    }

    public void saveIdArray(String key, String[] ids) {
        List<String> list = new ArrayList<>();
        // A null array saves an empty list and does not leave the old one in place.
        if (ids != null) {
            Collections.addAll(list, ids);
        }
        saveIdList(key, list);
    }

    public void setPsn(String psn) {
        prefs.edit().putString("psn", psn == null ? "" : psn).apply();
    }

    public void setVoiceAudioUsage(String value) {
        // Only the listed usages are kept. Null and any other value are stored as "media".
        String clean = !"navigation".equals(value) && !"assistant".equals(value) && !"notification".equals(value)
                && !"alarm".equals(value) && !"voice_call".equals(value) && !"accessibility".equals(value)
                ? "media" : value;
        prefs.edit().putString("voice_audio_usage", clean).apply();
    }

    public String getThemeLabel() {
        String mode = getPlate();
        // MODE_NAMES and THEME_LABELS are index-aligned. An unknown plate falls back to the first
        // label.
        for (int i = 0; i < MODE_NAMES.length; i++) {
            if (MODE_NAMES[i].equals(mode)) {
                return THEME_LABELS[i];
            }
        }
        return THEME_LABELS[0];
    }

    public void setFlowOrder(String sceneId, String order) {
        // A null or empty order is ignored, so this cannot clear a stored order.
        if (order != null && order.length() > 0) {
            prefs.edit().putString("flow_order_" + sceneId, order).apply();
        }
    }

    public boolean saveRecommendChecked(String mac, List<String> ids) {
        String suffix = deviceSuffix(mac);
        // An empty suffix returns false without writing anything.
        if (suffix.length() == 0) {
            return false;
        }
        String value = joinIds(ids);
        // commit() is synchronous. The value is also read back, so true means the stored value
        // matches.
        return prefs.edit().putString("recommend_checked" + suffix, value).commit()
                && value.equals(prefs.getString("recommend_checked" + suffix, ""));
    }

    public void setVolumeGroupId(int id) {
        // The id is clamped to the range -1 to 31. For example, 40 becomes 31 and -5 becomes -1.
        prefs.edit().putInt("volume_group_id", Math.max(-1, Math.min(31, id))).apply();
    }

    JSONObject getMenuCategories() {
        try {
            // Stored text that is not valid JSON yields an empty object, not an exception.
            return new JSONObject(prefs.getString("menu_categories", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public String getSelectorReturnGesture(String mac) {
        // Anything other than "long", including unknown stored values, reads as "double".
        return "long".equals(prefs.getString("selector_return_gesture" + deviceSuffix(mac), "double")) ? "long" : "double";
    }

    public void setFlowProperty(String sceneId, int propertyId, int areaId, String operator, String value) {
        String cleanOperator = normalizeOperator(operator);
        // Negative ids are stored as 0, and the value is trimmed, with null stored as "".
        prefs.edit().putInt("flow_property_" + sceneId, Math.max(0, propertyId)).putInt("flow_area_" + sceneId, Math.max(0, areaId))
                .putString("flow_operator_" + sceneId, cleanOperator)
                .putString("flow_value_" + sceneId, value == null ? "" : value.trim()).apply();
    }

    public void setSceneBranchMode(String sceneId, String mode) {
        List<Scene> scenes = getScenes();
        for (Scene scene : scenes) {
            if (scene.id.equals(sceneId)) {
                String branchMode = "first";
                // Any mode other than "first", including null, becomes "all". Every scene with the
                // id is updated, and the list is saved even when no scene matches.
                if (!"first".equals(mode)) {
                    branchMode = "all";
                }
                scene.branchMode = branchMode;
            }
        }
        saveScenes(scenes);
    }

    public String getShellStyle() {
        String style = prefs.getString("shell_style", "classic");
        if ("dock".equals(style)) {
            return "dock";
        }
        if ("showcase".equals(style)) {
            return "showcase";
        }
        // "stage" reads back as "board", "dock" and "showcase" are returned as they are, and every
        // other value reads as "classic".
        if (!"board".equals(style) && !"stage".equals(style)) {
            return "classic";
        }
        return "board";
    }

    String getMenuCategory(String id) {
        return getMenuCategories().optString(id, "");
    }

    public int getRowHeight() {
        // The result is clamped to the range 52 to 220. For example, 300 gives 220.
        return Math.max(52, Math.min(220, getDefaultHeight()));
    }

    public void setFlowSelectorItem(String sceneId, String item) {
        prefs.edit().putString("flow_selector_item_" + sceneId, item == null ? "" : item.trim()).apply();
    }

    public void setSceneCooldown(String sceneId, long cooldownMs) {
        List<Scene> scenes = getScenes();
        // The cooldown is clamped to the range 0 to 3,600,000 ms. For example, 5,000,000 becomes
        // 3,600,000.
        long clean = Math.max(0L, Math.min(3600000L, cooldownMs));
        for (Scene scene : scenes) {
            if (scene.id.equals(sceneId)) {
                scene.cooldownMs = clean;
            }
        }
        saveScenes(scenes);
    }

    public int getLightBrightness() {
        // Brightness is clamped to the range 15 to 100 whatever is stored.
        return Math.max(15, Math.min(100, prefs.getInt("light_brightness", 100)));
    }

    public int getSelectorRows() {
        int rows = loadClampedInt("rows", columnsForLayout(getSelectorStyle()), 1, 12);
        String style = getSelectorStyle();
        // For bar and dock styles, a stored value above 3 is rewritten to 1, not 3. For example, 5
        // becomes 1 and is saved.
        if (!"bar".equals(style) && !"dock".equals(style) || rows <= 3) {
            return rows;
        }
        // Bar and dock styles allow at most three rows
        putScopedInt("rows", 1);
        return 1;
    }

    boolean setMenuCategories(Collection<String> ids, String category) {
        try {
            String previous = prefs.getString("menu_categories", "{}");
            JSONObject categories = new JSONObject(previous);
            for (String id : ids) {
                // A blank category removes the ids instead of storing an empty name. A null
                // category throws inside the try and returns false.
                if (category.trim().isEmpty()) {
                    categories.remove(id);
                    continue;
                }
                categories.put(id, category.trim());
            }
            // If the commit fails, the earlier text is written back and false is returned.
            if (prefs.edit().putString("menu_categories", categories.toString()).commit()) {
                return true;
            }
            prefs.edit().putString("menu_categories", previous).commit();
        } catch (Exception e) {}
        return false;
    }

    public void setSceneDeviceMac(String sceneId, String mac) {
        List<Scene> scenes = getScenes();
        String cleanMac = normalizeKey(mac);
        for (Scene scene : scenes) {
            if (scene.id.equals(sceneId)) {
                // Only the first scene with this id is changed. The other scene setters change
                // every match.
                scene.deviceMac = cleanMac;
                break;
            }
        }
        saveScenes(scenes);
    }

    public List<Scene> findScenes(String trigger, String mac, String functionId) {
        return filterScenes(getScenes(), trigger, mac, functionId, true);
    }

    public int getLightColor1() {
        return prefs.getInt("light_color1", -13668380);
    }

    public int getSelectorScale() {
        // The scale is clamped to the range 70 to 150, with a default of 100.
        return loadClampedInt("scale", 100, 70, 150);
    }

    boolean setMenuCategory(String id, String category) {
        try {
            JSONObject categories = new JSONObject(prefs.getString("menu_categories", "{}"));
            // A blank category removes the entry. The commit is synchronous, so the result reports
            // whether it was stored.
            if (category.trim().isEmpty()) {
                categories.remove(id);
            } else {
                categories.put(id, category.trim());
            }
            return prefs.edit().putString("menu_categories", categories.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    public void setSceneDraft(String sceneId, boolean draft) {
        List<Scene> scenes = getScenes();
        for (Scene scene : scenes) {
            if (scene.id.equals(sceneId)) {
                scene.draft = draft;
            }
        }
        saveScenes(scenes);
    }

    public boolean isGattAutoDisconnect() {
        return prefs.getBoolean("gatt_auto_disconnect", true);
    }

    public int getLightColor2() {
        return prefs.getInt("light_color2", -34280);
    }

    public String getSelectorStyle() {
        return normalizePosition2(prefs.getString("selector_style", "focus"));
    }
}
