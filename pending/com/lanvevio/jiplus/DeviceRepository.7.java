package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceRepository {
    public static final String ACTION_PREV = "PREV";
    public static final String KEY_TYPE_MI_EIGHT = "mi_eight";
    public static final String KEY_TYPE_KNOB_X = "knob_x";
    public static final String ACTION_SIDANDE_TEMPERATURE = "SIDANDE_TEMPERATURE";
    public static final String ACTION_SIDANDE_COLOR = "SIDANDE_COLOR";
    public static final String KEY_TYPE_STEERING_LEFT = "steering_left";
    public static final String KEY_TYPE_STEERING_RIGHT = "steering_right";
    public static final String CARD_STYLE_CLASSIC = "classic";
    public static final String CARD_STYLE_NEON_GLASS = "neon_glass";
    public static final String ACTION_SURCAM_MARK = "SURCAM_MARK";
    public static final String ACTION_SURCAM_RAIN_ON = "SURCAM_RAIN_ON";
    public static final String PLATE_DOCK = "dock";
    public static final String PLATE_SHOWCASE = "showcase";
    public static final String ACTION_HVAC_FAN_DOWN = "HVAC_FAN_DOWN";
    public static final String PLATE_STAGE = "stage";
    public static final String CARD_STYLE_NATIONAL_CARD = "national_card";
    public static final String PLATE_STAGE_FIT_SIZE = "stage_fit_size";
    public static final String CARD_STYLE_DUSK_GOLD = "dusk_gold";
    public static final String PLATE_STAGE_FIT_GAP = "stage_fit_gap";
    public static final String CARD_STYLE_CREAM_SUN = "cream_sun";
    public static final String PLATE_STAGE_FIT_FONT = "stage_fit_font";
    public static final String CARD_STYLE_GLACIER_REALM = "glacier_realm";
    public static final String ACTION_FOG = "FOG";
    public static final String PLATE_BREATH = "breath";
    public static final String CARD_STYLE_CHAMPAGNE = "champagne";
    public static final String PLATE_DUAL = "dual";
    public static final String CARD_STYLE_MOCHA_LEATHER = "mocha_leather";
    public static final String PLATE_SOLID = "solid";
    public static final String CARD_STYLE_PEACH_CORAL = "peach_coral";
    public static final String ACTION_SELECTOR = "SELECTOR";
    public static final String SELECTOR_LAYOUT_CENTER = "center";
    public static final String CARD_STYLE_GRAPHITE_BIZ = "graphite_biz";
    public static final String FUNCTION_KEY_PREFIX = "fn:";
    public static final String SELECTOR_LAYOUT_SIDE = "side";
    public static final String CARD_STYLE_MATCHA_BREEZE = "matcha_breeze";
    public static final String BAR_STYLE_FLYME = "flyme";
    public static final String SELECTOR_LAYOUT_BOTTOM = "bottom";
    public static final String MODE_ALWAYS = "always";
    public static final String SELECTOR_LAYOUT_CORNER = "corner";
    public static final String SELECTOR_LAYOUT_FOCUS = "focus";
    public static final String BAR_STYLE_FLAT = "flat";
    public static final String KIND_KNOB = "knob";
    public static final String TRIGGER_SELECTOR_ITEM = "selector_item";
    public static final String CARD_STYLE_NIGHT_PRO = "night_pro";
    public static final String BAR_STYLE_OUTLINE = "outline";
    public static final String TRIGGER_VARIABLE = "variable";
    public static final String CARD_STYLE_GOLD_PRO = "gold_pro";
    public static final String CARD_STYLE_LUXE = "luxe";
    public static final String VEHICLE_LYNK = "lynk";
    public static final String VEHICLE_LYNK08 = "lynk08";
    public static final String CARD_STYLE_EASY = "easy";
    public static final String BAR_STYLE_GRADIENT = "gradient";
    public static final String VEHICLE_ZEEKR = "zeekr";
    public static final String GESTURE_LONG = "long";
    public static final String BAR_STYLE_SOFT = "soft";
    public static final String VEHICLE_MI = "mi";
    public static final String GESTURE_ROTATE = "rotate";
    public static final String GESTURE_STICKER = "sticker";
    public static final String CARD_STYLE_BUGATTI_MUSE = "bugatti_muse";
    public static final String THEME_ORANGE = "orange";
    public static final String DISPLAY_SYSTEM_TOAST = "system_toast";
    public static final String KEY_TYPE_AUTO = "auto";
    public static final String BG_MODE_DARK = "dark";
    public static final String CARD_STYLE_KOENIGSEGG_JESKO = "koenigsegg_jesko";
    public static final String CARD_STYLE_SAKURA = "sakura";
    public static final String DISPLAY_ASSISTANT = "assistant";
    /**
     * Same string as VEHICLE_LYNK, just as KEY_TYPE_MI equals VEHICLE_MI. Comparing a key type
     * with a vehicle id by value cannot tell them apart.
     */
    public static final String KEY_TYPE_LYNK = "lynk";
    public static final String ACTION_VOLUME_DOWN = "VOLUME_DOWN";
    public static final String KEY_TYPE_STICKER = "sticker";
    public static final String CARD_STYLE_NATIONAL_LYNK_Z20 = "national_lynk_z20";
    public static final String ACTION_PLAY_PAUSE = "PLAY_PAUSE";
    public static final String KEY_TYPE_UNIVERSAL = "universal";
    public static final String KEY_TYPE_MI = "mi";
    public static final String[] GESTURES = {"click", "double", "long", "rotate", "left", "right", "sticker"};
    public static final String[] KEY_TYPES = {"auto", "lynk", "zeekr", "sticker", "universal", "mi", "mi_eight", "knob_x",
            "mi_knob", "mi_button", "steering_left", "steering_right"};
    public static final String[] SELECTOR_LAYOUTS = {"center", "side", "bottom", "corner", "focus"};
    /**
     * One label per SELECTOR_LAYOUTS entry, five each. Keep both arrays the same length and order.
     */
    public static final String[] SELECTOR_LAYOUT_LABELS = {"\u5c45\u4e2d\u6a2a\u6761", "\u4fa7\u8fb9\u9009\u62e9",
            "\u8d34\u5e95\u5927\u6570\u503c", "\u89d2\u843d\u5217\u8868", "\u4e2d\u7f6e\u7126\u70b9\u5361\u7247"};
    public static final String[] BAR_WEIGHTS = {"slim", "standard", "bold"};

    private final Context context;
    private final SharedPreferences prefs;

    /**
     * name and kind are assigned before brand because the default brand is derived from the
     * already trimmed name and the defaulted kind. deviceId is derived from the normalized mac,
     * not the raw argument.
     */
    public static final class DeviceInfo { public String mac, name, kind, firmware, brand, deviceId; public DeviceInfo(String m, String n, String k, String f, String b) { mac = normalizeKey(m); name = n == null ? "" : n.trim(); kind = k == null || k.length() == 0 ? KIND_KNOB : k; firmware = f != null ? f.trim() : ""; brand = b == null || b.length() == 0 ? defaultKeyFor(name, kind) : b; deviceId = toBleName(mac); } }

    /* ===== 按键解析：按键 → 功能 ===== */
    public String resolveKeyAction(int keyCode, boolean hasMed, boolean ignoreFlow) {
        String gesture = getKeyGesture(keyCode, hasMed);
        if (gesture == null) {
            return "NONE";
        }
        String action;
        if ("sticker".equals(gesture)) {
            action = getMapStickerAction();
        } else {
            // keyCode 为字符 '1'..'6' 的编码
            switch (keyCode) {
                case 49:
                    action = getMapClickAction();
                    gesture = "click";
                    break;
                case 50:
                    action = getMapDoubleAction();
                    gesture = "double";
                    break;
                case 52:
                    action = getMapLongAction();
                    gesture = "long";
                    break;
                case 53:
                    action = getMapRightAction();
                    gesture = "right";
                    break;
                case 54:
                    action = getMapLeftAction();
                    gesture = "left";
                    break;
                default:
                    return "NONE";
            }
        }
        // When the flow condition for the resolved gesture is "evcc", the flow's else action
        // replaces the mapped action. Passing ignoreFlow = true always returns the plain mapped
        // action.
        return "evcc".equals(getFlowCondition(gesture)) && !ignoreFlow ? getFlowElse(gesture) : action;
    }

    public List<Scene> findScenes(String trigger, String deviceMac) {
        return filterScenes(getScenes(), trigger, deviceMac, "", false);
    }

    public boolean hasDeviceIcon(String mac) {
        // Only the presence of the key counts.
        return prefs.contains("device_icon" + deviceSuffix(mac));
    }

    int getMenuCardBrowseStep(String key, boolean clockwise) {
        try {
            JSONObject object = new JSONObject(prefs.getString("menu_card_browse_direction", "{}")).optJSONObject(normalizeKey(key));
            // A missing key entry passes 0 to toStep. Only unparsable JSON short-circuits to a
            // plain +1 or -1 step.
            return BrowseDirection.toStep(object != null ? object.optInt(clockwise ? "clockwise" : "counterclockwise", 0) : 0, clockwise);
        } catch (Exception e) {
            return clockwise ? 1 : -1;
        }
    }

    /** 按当前车辆保存的顺序排列设备卡片，未记录的排在末尾。 */
    List<String> sortDeviceCards(List<String> cards) {
        // The LinkedHashSet drops duplicate cards and keeps the input order for cards with no
        // saved position. remove() succeeds once per card, so a card repeated in the saved order
        // is placed only once, and saved cards absent from the input are skipped.
        Set<String> remaining = new LinkedHashSet<>(cards);
        List<String> ordered = new ArrayList<>();
        try {
            // The order is stored per vehicle id. Unparsable JSON skips to the fallback, leaving
            // every card in input order.
            JSONArray array = new JSONArray(prefs.getString("device_card_order/" + CarSession.getCurrent().id, "[]"));
            for (int i = 0; i < array.length(); i++) {
                String card = array.optString(i);
                if (remaining.remove(card)) {
                    ordered.add(card);
                }
            }
        } catch (Exception e) {}
        ordered.addAll(remaining);
        return ordered;
    }

    public List<Scene> findScenes(String trigger, String deviceMac, String functionId) {
        return selectScenes(getScenes(), trigger, deviceMac, functionId);
    }

    public int getSelectorY() {
        // The default y depends on the selector style. Both stored and default values are clamped
        // to 0..1200.
        return loadClampedInt("y", defaultYForStyle(getSelectorStyle()), 0, 1200);
    }

    boolean setLongPressOnDown(String mac, boolean onDown) {
        // commit() is synchronous, so false covers both a non-configurable device and a failed
        // write.
        return isDeviceConfigurable(mac) && prefs.edit().putBoolean("long_press_on_down" + deviceSuffix(mac), onDown).commit();
    }

    public void setSelectorFunctions(String mac, List<String> functionIds) {
        String suffix = deviceSuffix(mac);
        // Without a device suffix nothing is stored. There is no global fallback here, unlike the
        // lock setter.
        if (suffix.length() == 0) {
            return;
        }
        // Ids are trimmed, blank or null ids are skipped, and the rest are joined with commas: ["
        // a ", "", "b"] becomes "a,b". A null list stores "", which clears the list.
        StringBuilder builder = new StringBuilder();
        if (functionIds != null) {
            for (String id : functionIds) {
                if (id != null && id.trim().length() > 0) {
                    if (builder.length() > 0) {
                        builder.append(',');
                    }
                    builder.append(id.trim());
                }
            }
        }
        prefs.edit().putString("selector_functions" + suffix, builder.toString()).apply();
    }

    String getDirectSetSelected(String mac, String scope, String target, DirectSetCatalog.Property property) {
        // The key is direct_set_selected plus the device suffix, then scope/target/property id,
        // separated by "/". A missing value is resolved from "".
        return property.resolve(prefs.getString("direct_set_selected" + deviceSuffix(mac) + "/" + scope + "/" + target + "/" + property.id, "")).id;
    }

    /** 任一键名或键值包含该文本即返回 true。 */
    boolean containsInPrefs(String text) {
        // The match is case-sensitive and runs on each key and on String.valueOf of each value.
        // Empty text matches the first entry of any non-empty prefs.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().contains(text) && !String.valueOf(entry.getValue()).contains(text)) {
                continue;
            }
            return true;
        }
        return false;
    }

    String getMenuOverlayCardStyle(String key) {
        try {
            // The stored style is passed through normalizeCardStyle. Unparsable JSON gives
            // "classic".
            return normalizeCardStyle(new JSONObject(prefs.getString("menu_overlay_card_style", "{}")).optString(normalizeKey(key), "classic"));
        } catch (Exception e) {
            return "classic";
        }
    }

    boolean selectKnobOption(String mac, String vehicleId, String layoutId, String optionId) {
        if (hasDevice(mac) && CarSession.getCurrent().id.equals(vehicleId)) {
            ActionConfig config = getDeviceOperation(mac);
            KnobTemplates.Template template = config.knobTemplate(vehicleId);
            // A template is selectable only for the current vehicle, when enabled, on the same
            // layout, and when its signature matches the actions resolved now. A template saved
            // against a different action set is rejected.
            if (config.valid && template != null && template.enabled && template.layoutId.equals(layoutId)
                    && template.signature.equals(KnobTemplates.signature(ActionResolver.resolveActions(this, mac, resolveBrand(mac))))) {
                boolean found = false;
                for (KnobTemplates.Option option : template.options) {
                    if (option.id.equals(optionId)) {
                        found = true;
                    }
                }
                if (!found) {
                    return false;
                }
                String key = "device_operation" + deviceSuffix(mac);
                // previous defaults to "{}", so a failed write followed by a restore leaves "{}"
                // stored even if the key was absent before.
                String previous = prefs.getString(key, "{}");
                // This changes the template object held by config, and config.toJson() below picks
                // the change up.
                template.selected = optionId;
                config.putKnobTemplate(vehicleId, template);
                if (prefs.edit().putString(key, config.toJson()).commit()) {
                    return true;
                }
                // 写入失败时恢复原值
                prefs.edit().putString(key, previous).commit();
            }
        }
        return false;
    }

    public void setAdjustmentBarEnabled(boolean enabled) {
        prefs.edit().putBoolean("adjustment_bar_enabled", enabled).apply();
    }

    public void setMapClick(String action) {
        setMapAction("click", "map_click", action);
    }

    public void setSelectorFunctionLocked(String mac, boolean locked) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            // An empty suffix means no device, so the lock is applied to the global key instead.
            setSelectorFunctionLockedGlobal(locked);
            return;
        }
        prefs.edit().putBoolean("selector_function_locked" + suffix, locked).apply();
    }

    public JSONObject exportSettings() {
        JSONObject object = new JSONObject();
        // Any exception ends the export and returns what was put so far, so a failing getter
        // truncates every later section.
        try {
            object.put("evaOptions", EvaOptions.toJson(prefs));
            object.put("evaHomeSize", EvaHomeSizes.normalize(prefs.getInt("eva_home_size", 100)));
            object.put("evaHomeAvatar", EvaAvatars.normalize(prefs.getString("eva_home_avatar", "classic")));
            object.put("mac", getDeviceMac()).put("name", getDeviceName()).put("kind", getDeviceKind()).put("brand", getDeviceBrand()).put("icon", getDeviceIcon())
                    .put("psn", getDevicePsn()).put("fw", getDeviceFirmware()).put("theme", getTheme()).put("bgMode", getBgMode()).put("shellStyle", getShellStyle())
                    .put("cloudUrl", getCloudUrl()).put("enabled", isEnabled()).put("gattOk", isGattOk()).put("gattEnhance", isGattEnhance())
                    .put("gattAutoDisconnect", isGattAutoDisconnect()).put("autoStart", isAutoStart()).put("selectorX", getSelectorX()).put("selectorY", getSelectorY())
                    .put("selectorWidth", getSelectorWidth()).put("selectorHeight", getSelectorHeight()).put("selectorScale", getSelectorScale())
                    .put("selectorTextSize", getSelectorTextSize()).put("selectorAlpha", getSelectorAlpha()).put("selectorDuration", getSelectorDuration())
                    .put("selectorEnabled", isSelectorEnabled()).put("selectorWakeGesture", getSelectorWakeGesture()).put("deviceControlMode", getDeviceControlMode(""))
                    .put("selectorOrientation", getSelectorOrientation()).put("selectorColumns", getSelectorColumns()).put("selectorRows", getSelectorRows())
                    .put("selectorStyle", getSelectorStyle()).put("voiceAnnounce", isVoiceAnnounce())
                    .put("toastPositions", prefs.getString("toast_positions", "{}")).put("operationToastEnabled", isOperationToastEnabled())
                    .put("operationDisplayMode", getOperationDisplayMode()).put("adjustmentBarEnabled", isAdjustmentBarEnabled()).put("voiceAudioUsage", getVoiceAudioUsage())
                    .put("controlBarStyle", getControlBarStyle()).put("selectorChipTheme", getSelectorChipTheme()).put("selectorPlate", getSelectorPlate())
                    .put("selectorDisplayId", getSelectorDisplayId())
                    .put("menuOverlayPositions", prefs.getString("menu_overlay_positions", "{}"))
                    .put("menuOverlayLayouts", prefs.getString("menu_overlay_layouts", "{}"))
                    .put("menuOverlaySizes", prefs.getString("menu_overlay_sizes", "{}"))
                    .put("menuOverlayShowAll", prefs.getString("menu_overlay_show_all", "{}"))
                    .put("menuOverlayListWrap", prefs.getString("menu_overlay_list_wrap", "{}"))
                    .put("menuOverlayRemember", prefs.getString("menu_overlay_remember", "{}"))
                    .put("menuOperationHints", prefs.getString("menu_operation_hints", "{}"))
                    .put("menuOverlayCursor", prefs.getString("menu_overlay_cursor", "{}"))
                    .put("menuOverlayAdjust", prefs.getString("menu_overlay_adjust", "{}"))
                    .put("menuOverlayAdjustStyle", prefs.getString("menu_overlay_adjust_style", "{}"))
                    .put("menuOverlayAdjustDayNight", prefs.getString("menu_overlay_adjust_daynight", "{}"))
                    .put("menuCardBrowseDirection", prefs.getString("menu_card_browse_direction", "{}"))
                    .put("volumeGroupId", getVolumeGroupId()).put("mapClick", getMapClickAction()).put("mapDouble", getMapDoubleAction()).put("mapLong", getMapLongAction())
                    .put("mapLeft", getMapLeftAction()).put("mapRight", getMapRightAction()).put("mapSticker", getMapStickerAction());
            JSONArray devices = new JSONArray();
            for (DeviceInfo device : getDevices()) {
                devices.put(new JSONObject().put("mac", device.mac).put("deviceId", device.deviceId).put("name", device.name).put("kind", device.kind)
                        .put("fw", device.firmware).put("brand", device.brand).put("deviceEnabled", isDeviceEnabled(device.mac)).put("customName", getCustomName(device.mac))
                        .put("icon", getDeviceIconFor(device.mac)).put("selectorFunctionIds", joinIds(getSelectorFunctionIds(device.mac)))
                        .put("selectorFunctionOverrides", getSelectorFunctionOverrides(device.mac)).put("selectorActiveFunctionId", getSelectorActiveFunctionId(device.mac))
                        .put("selectorWakeGesture", getSelectorWakeGestureFor(device.mac)).put("controlMode", getDeviceControlMode(device.mac))
                        .put("selectorReturnGesture", getSelectorReturnGesture(device.mac)).put("selectorEnabled", isSelectorEnabledFor(device.mac))
                        .put("selectorAutoConfirm", isSelectorAutoConfirm(device.mac)).put("dwellAutoLock", isDwellAutoLock(device.mac))
                        .put("dwellAutoLockSeconds", getDwellAutoLockSeconds(device.mac)).put("temporaryMenuWakeGesture", getTemporaryMenuWakeGesture(device.mac))
                        .put("knobNavigation", new JSONObject(getKnobNavigation(device.mac).toJson()))
                        .put("deviceOperation", new JSONObject(getDeviceOperation(device.mac).toJson()))
                        .put("deviceOperationRaw", prefs.getString("device_operation" + deviceSuffix(device.mac), "{}"))
                        .put("cycleFunctionId", getCycleFunctionId(device.mac)).put("longPressOnDown", isLongPressOnDown(device.mac)).put("gattEnhance", isGattEnhanceFor(device.mac))
                        .put("gattAutoDisconnect", isGattAutoDisconnectFor(device.mac)));
            }
            object.put("devices", devices);
            // The categories go out raw and parsed. If they cannot be parsed, only the raw string
            // is present.
            object.put("menuCategoriesRaw", prefs.getString("menu_categories", "{}"));
            try {
                object.put("menuCategories", new JSONObject(prefs.getString("menu_categories", "{}")));
            } catch (Exception e) {}
            JSONArray scenes = new JSONArray();
            for (Scene scene : getScenes()) {
                JSONObject sceneJson = new JSONObject().put("id", scene.id).put("name", scene.name).put("trigger", scene.trigger);
                // A null mac or function id is exported as "", so the exported fields are never
                // null.
                String deviceMac = scene.deviceMac;
                if (deviceMac == null) {
                    deviceMac = "";
                }
                JSONObject withMac = sceneJson.put("deviceMac", deviceMac);
                String functionId = scene.functionId;
                if (functionId == null) {
                    functionId = "";
                }
                scenes.put(withMac.put("functionId", functionId).put("vehicleId", scene.vehicleId).put("restoreSceneId", scene.restoreSceneId)
                        .put("enabled", scene.enabled).put("draft", scene.draft).put("branchMode", scene.branchMode).put("cooldownMs", scene.cooldownMs));
            }
            object.put("scenes", scenes);
            JSONObject flow = new JSONObject();
            for (Scene scene : getScenes()) {
                String id = scene.id;
                // Flow entries are keyed by scene id, so a later scene with the same id overwrites
                // an earlier one.
                flow.put(id,
                        new JSONObject().put("condition", getFlowCondition(id)).put("else", getFlowElse(id)).put("selectorItem", getFlowSelectorItem(id))
                        .put("propertyId", getFlowPropertyId(id)).put("areaId", getFlowAreaId(id)).put("operator", getFlowOperator(id)).put("value", getFlowValue(id)));
                flow.getJSONObject(id).put("actions", actionsToJson(getFlowActions(id)));
                flow.getJSONObject(id).put("elseActions", actionsToJson(getFlowElseActions(id)));
                flow.getJSONObject(id).put("conditions", conditionsToJson(getFlowConditions(id)));
                JSONArray order = new JSONArray();
                // String.split on an empty order string returns one empty element, so an empty
                // order exports as [""].
                String[] parts = getFlowOrder(id).split(",");
                for (String part : parts) {
                    order.put(part);
                }
                flow.getJSONObject(id).put("order", order);
            }
            object.put("flow", flow);
        } catch (Exception e) {}
        return object;
    }

    public boolean isRecommendChecked(String mac) {
        String suffix = deviceSuffix(mac);
        // Only the presence of the key counts, not its value. A device with no suffix is never
        // checked.
        return suffix.length() > 0 && prefs.contains("recommend_checked" + suffix);
    }

    boolean isMenuOverlayCards3d(String key) {
        try {
            return new JSONObject(prefs.getString("menu_overlay_cards3d", "{}")).optBoolean(normalizeKey(key), false);
        } catch (Exception e) {
            return false;
        }
    }

    boolean setDirectSetSelected(String mac, String scope, String target, DirectSetCatalog.Property property, String value) {
        // Only a canonical value is stored, meaning one that property.resolve maps to an id equal
        // to itself.
        if (hasDevice(mac) && property.resolve(value).id.equals(value)) {
            String key = "direct_set_selected" + deviceSuffix(mac) + "/" + scope + "/" + target + "/" + property.id;
            // previous is read as null when absent, so a failed write can be undone exactly: the
            // key is removed or its old string is put back.
            String previous = prefs.getString(key, null);
            if (prefs.edit().putString(key, value).commit()) {
                return true;
            }
            // 写入失败时恢复原值
            SharedPreferences.Editor editor = prefs.edit();
            if (previous == null) {
                editor.remove(key);
            } else {
                editor.putString(key, previous);
            }
            editor.commit();
        }
        return false;
    }

    public void setAutoStart(boolean enabled) {
        // apply() updates the in-memory prefs at once, so AutoStartHelper.sync reads the new value
        // even before the disk write finishes. Only a sync failure shows the toast.
        prefs.edit().putBoolean("auto_start", enabled).apply();
        Context context = this.context;
        if (context != null) {
            try {
                AutoStartHelper.sync(context);
            } catch (Exception e) {
                AutoStartHelper.showToast(this.context,
                        "\u6062\u590d\u5f00\u5173\u540c\u6b65\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5b58\u50a8\u540e\u91cd\u8bd5");
            }
        }
    }

    public void setMapDouble(String action) {
        setMapAction("double", "map_double", action);
    }

    public void setSelectorFunctionLockedGlobal(boolean locked) {
        prefs.edit().putBoolean("selector_function_locked", locked).apply();
    }

    int getToastAnchor(String key, boolean horizontal) {
        int anchor = -1;
        try {
            JSONObject object = new JSONObject(prefs.getString("toast_positions", "{}")).optJSONObject(key);
            if (object != null) {
                // -1 means no anchor: no entry, a missing field, or unparsable JSON.
                anchor = object.optInt(horizontal ? "anchorX" : "anchorY", -1);
            }
        } catch (Exception e) {}
        return anchor;
    }

    /** 能力位 2 和 4 同时具备时返回 true。 */
    public boolean isDualCapable(String mac) {
        if (StringUtil.isEmpty(mac)) {
            return false;
        }
        // Mask 6 tests both bits: flags 7 gives 6 (true), while flags 4 gives 4 (false).
        return (getCapabilityFlags(mac) & 6) == 6;
    }

    String[] getSelectorSnapshot(String mac) {
        // Fixed slots: 0 normalized mac, 1 overrides, 2 function list, 3 the global menu
        // categories.
        String[] snapshot = new String[4];
        String suffix = deviceSuffix(mac);
        snapshot[0] = normalizeKey(mac);
        snapshot[1] = prefs.getString("selector_function_overrides" + suffix, "");
        snapshot[2] = prefs.getString("selector_functions" + suffix, "");
        snapshot[3] = prefs.getString("menu_categories", "{}");
        return snapshot;
    }

    public int getCurrentDeviceState() {
        return getDeviceState(getDeviceMac());
    }

    boolean selectKeyOption(String mac, String vehicleId, String templateId, String optionId) {
        if (hasDevice(mac) && CarSession.getCurrent().id.equals(vehicleId)) {
            ActionConfig config = getDeviceOperation(mac);
            KeyTemplates.Template template = config.keyTemplate(vehicleId);
            if (config.valid && template != null && template.enabled && template.id.equals(templateId)) {
                boolean found = false;
                for (KeyTemplates.Option option : template.options) {
                    if (option.id.equals(optionId)) {
                        found = true;
                    }
                }
                if (!found) {
                    return false;
                }
                String key = "device_operation" + deviceSuffix(mac);
                String previous = prefs.getString(key, "{}");
                template.selected = optionId;
                config.putKeyTemplate(vehicleId, template);
                if (prefs.edit().putString(key, config.toJson()).commit()) {
                    return true;
                }
                // 写入失败时恢复原值
                prefs.edit().putString(key, previous).commit();
            }
        }
        return false;
    }

    /** 批量写入设备操作配置；任一设备校验不通过则不写，提交失败则回滚。 */
    boolean commitDeviceOperations(Map<String, ActionConfig> operations, Map<String, Long> revisions, Map<String, String> snapshots) {
        // An empty map commits nothing and reports success. Otherwise every device is checked
        // before anything is written, and one failed check returns false before commit(), so the
        // editor is dropped and no device changes.
        if (operations.isEmpty()) {
            return true;
        }
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, Object> backup = new LinkedHashMap<>();
        Map<String, ?> all = prefs.getAll();
        for (Map.Entry<String, ActionConfig> entry : operations.entrySet()) {
            String mac = entry.getKey();
            ActionConfig operation = entry.getValue();
            // A write is accepted only if all of these hold: the device is known, its stored
            // config is valid, and the new config is valid both as given and after a toJson round
            // trip. A revision must also be supplied that equals the current knob_nav_revision,
            // and the current stored JSON must equal the caller's snapshot. Any change made since
            // the caller read the config makes this fail.
            if (hasDevice(mac) && getDeviceOperation(mac).valid && operation.valid && new ActionConfig(operation.toJson()).valid && revisions.containsKey(mac)
                    && getKnobNavRevision(mac) == revisions.get(mac).longValue() && getDeviceOperation(mac).toJson().equals(snapshots.get(mac))) {
                String operationKey = "device_operation" + deviceSuffix(mac);
                String revisionKey = "knob_nav_revision" + deviceSuffix(mac);
                // The backup comes from a single getAll() taken before the loop, so the rollback
                // restores the values from before this batch. A null backup means the key was
                // absent.
                backup.put(operationKey, all.get(operationKey));
                backup.put(revisionKey, all.get(revisionKey));
                // The revision goes up by one per committed write. An absent revision counts as 0,
                // so the first write stores 1.
                editor.putString(operationKey, operation.toJson()).putLong(revisionKey, prefs.getLong(revisionKey, 0L) + 1L);
                continue;
            }
            return false;
        }
        if (editor.commit()) {
            return true;
        }
        // The rollback restores each key by the type it had: absent keys are removed, strings are
        // put back as strings, and anything else is put back as a long.
        SharedPreferences.Editor rollback = prefs.edit();
        for (Map.Entry<String, Object> entry : backup.entrySet()) {
            if (entry.getValue() == null) {
                rollback.remove(entry.getKey());
                continue;
            }
            if (entry.getValue() instanceof String) {
                rollback.putString(entry.getKey(), (String) entry.getValue());
                continue;
            }
            rollback.putLong(entry.getKey(), (Long) entry.getValue());
        }
        rollback.commit();
        return false;
    }

    public void setMapLeft(String action) {
        setMapAction("left", "map_left", action);
    }

    public boolean setSelectorFunctionEnabled(String mac, List<FunctionCatalog.Item> catalog, String functionId, boolean enabled) {
        // Edits need a known device suffix, a catalog, and canEditSelectorFunctions. The function
        // must appear in the catalog and pass FunctionRules.isSelectable.
        if (deviceSuffix(mac).length() != 0 && catalog != null && canEditSelectorFunctions(mac)) {
            boolean found = false;
            for (FunctionCatalog.Item item : catalog) {
                if (item != null && item.id.equals(functionId) && FunctionRules.isSelectable(item)) {
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
            // resolveEnabledItems runs before overrides and ids are read, so the read sees its
            // effect.
            resolveEnabledItems(mac, catalog);
            JSONObject overrides = getSelectorFunctionOverrides(mac);
            if (overrides == null) {
                overrides = new JSONObject();
            }
            try {
                overrides.put(functionId, enabled);
            } catch (Exception e) {
                return false;
            }
            List<String> ids = getSelectorFunctionIds(mac);
            // remove() then add() moves an enabled id to the end of the list. Disabling removes
            // only the first occurrence.
            ids.remove(functionId);
            if (enabled) {
                ids.add(functionId);
            }
            return saveSelectorFunctions(mac, overrides, ids);
        }
        return false;
    }

    /**
     * With no entry for key, x is 50 and y is -1. With an entry that lacks the field, x is 50 and
     * y is 85. Stored values are clamped to 0..100, so 130 becomes 100 and -5 becomes 0.
     * Unparsable JSON leaves the no-entry default.
     */
    public int getToastPosition(String key, boolean horizontal) {
        int defaultX = 50;
        int position = horizontal ? 50 : -1;
        try {
            JSONObject object = new JSONObject(prefs.getString("toast_positions", "{}")).optJSONObject(key);
            if (object != null) {
                position = Math.max(0, Math.min(100, object.optInt(horizontal ? "x" : "y", !horizontal ? 85 : defaultX)));
            }
        } catch (Exception e) {}
        return position;
    }

    public boolean isAdjustmentBarEnabled() {
        SharedPreferences prefs = this.prefs;
        // When adjustment_bar_enabled was never written, the value falls back to
        // direct_gesture_control_bar, then to true.
        return prefs.getBoolean("adjustment_bar_enabled", prefs.getBoolean("direct_gesture_control_bar", true));
    }

    public boolean isDwellAutoLock(String mac) {
        String suffix = deviceSuffix(mac);
        // A device with no suffix never auto-locks.
        return suffix.length() > 0 && prefs.getBoolean("dwell_auto_lock" + suffix, false);
    }
}
