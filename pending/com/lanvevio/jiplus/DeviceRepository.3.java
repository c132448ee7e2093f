package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceRepository {

    public static final String NATIONAL_LYNK07_SKIN = "national_lynk07";
    public static final String CLASSIC_STYLE = "classic";
    public static final int LAYOUT_MODE_COUNT = 12;
    public static final String BAR_LAYOUT = "bar";
    public static final String FOCUS_LAYOUT = "focus";
    public static final String DOCK_LAYOUT = "dock";
    public static final String LAYOUT_RAIL = "rail";
    public static final String GODDESS_CARD_SKIN = "goddess_card";
    public static final String HUD_LAYOUT = "hud";
    public static final String GLASS_LIGHT_SKIN = "glass_light";
    public static final String ARC_LAYOUT = "arc";
    public static final String LAYOUT_RING = "ring";
    public static final String dockStyle = "dock";
    public static final String STAGE_STYLE = "stage";
    public static final String BOLD = "bold";
    public static final String CREAM_SUN_SKIN = "cream_sun";
    public static final String GLACIER_REALM_SKIN = "glacier_realm";
    public static final String CHAMPAGNE_SKIN = "champagne";
    public static final String MOCHA_LEATHER_SKIN = "mocha_leather";
    public static final String AUTO_MODE = "auto";
    public static final String PEACH_CORAL_SKIN = "peach_coral";
    public static final String LIGHT_MODE = "light";
    public static final String SELECTOR_KEY = "SELECTOR";
    public static final String GRAPHITE_BIZ_SKIN = "graphite_biz";
    public static final String SIDE_POSITION = "side";
    public static final String MATCHA_BREEZE_SKIN = "matcha_breeze";
    public static final String BOTTOM_POSITION = "bottom";
    public static final String ALWAYS = "always";
    public static final String EVCC_KEY = "evcc";
    public static final String FOCUS_POSITION = "focus";
    public static final String CARDS_POSITION = "cards";
    public static final String STICKER_KEY = "sticker";
    public static final String GLOW_EFFECT = "glow";
    public static final String MI_BRAND = "mi";
    public static final String CLICK_GESTURE = "click";
    public static final String GLASS_EFFECT = "glass";
    public static final String LYNK_BRAND = "lynk";
    public static final String DOUBLE_GESTURE = "double";
    public static final String LAFERRARI_SKIN = "laferrari";
    public static final String AVENTADOR_SKIN = "aventador";
    public static final String GEELY_BRAND = "geely";
    public static final String BUGATTI = "bugatti";
    public static final String CARBON_SKIN = "carbon";
    public static final String BUGATTI_SHOW_SKIN = "bugatti_show";
    public static final String TOAST_STYLE = "toast";
    public static final String ORANGE = "orange";
    public static final String CONTROL = "control";
    public static final String MCLAREN_P1_SKIN = "mclaren_p1";
    public static final String MIDAUTUMN_THEME = "midautumn";
    public static final String NATIONAL_THEME = "national";
    public static final String MEDIA_STYLE = "media";
    public static final String ASTON_VALKYRIE_SKIN = "aston_valkyrie";
    public static final String NAVIGATION = "navigation";
    public static final String DARK_MODE = "dark";
    public static final String LEGACY_MODE = "legacy";
    public static final String BRAND_KOENIGSEGG_JESKO = "koenigsegg_jesko";
    public static final String VOLUME_UP_KEY = "VOLUME_UP";
    public static final String nationalLynkZ20 = "national_lynk_z20";

    /**
     * Order matters because getSkinName takes its label from the same index in THEME_LABELS_ZH.
     */
    public static final String[] SKINS = {"night_pro", "gold_pro", "luxe", "easy", "glow", "mist", "carbon", "neon_pro",
            "cream_pro", "mint", "midautumn", "national", "sunset", "sakura", "nebula", "matcha", "glacier", "graphite",
            "mocha", "peach"};

    /**
     * normalizePosition2 keeps only these values and turns anything else into "focus".
     */
    public static final String[] FOCUS_STYLE_IDS = {"focus", "bar", "dock", "rail", "hud", "arc", "ring"};

    public static final String[] STROKE_WEIGHTS = {"slim", "standard", "bold"};

    public static final String[] BAR_WIDTH_LABELS = {"细一点", "适中", "Flyme 粗蓝"};

    public static final String[] MODE_NAMES = {"light", "dark", "flyme", "auto"};

    private String menuOverlayCursorJson;
    private JSONObject menuOverlayCursor;
    private final Context context;
    private final SharedPreferences prefs;

    public static final class DeviceInfo {
        public String mac;
        public String name;
        public String kind;
        public String firmware;
        public String brand;
        public String deviceId;

        /**
         * Null fields become "", and an empty kind becomes "knob". brand and deviceId are derived
         * from the already normalized name, kind and mac, so the assignment order matters.
         */
        public DeviceInfo(String macValue, String nameValue, String kindValue, String firmwareValue, String brandValue) {
            this.mac = normalizeKey(macValue);
            this.name = nameValue == null ? "" : nameValue.trim();
            this.kind = kindValue == null || kindValue.length() == 0 ? "knob" : kindValue;
            this.firmware = firmwareValue != null ? firmwareValue.trim() : "";
            this.brand = brandValue == null || brandValue.length() == 0 ? fallbackBrand(this.name, this.kind) : brandValue;
            this.deviceId = toBleName(this.mac);
        }
    }

    /**
     * Null entries and entries with a blank id are dropped, and a null list stores "[]". Any
     * branchMode other than "first" is saved as "all". An entry that throws while being built is
     * skipped alone. org.json removes a key when put is given null, so null fields are absent from
     * the stored object.
     */
    private void saveScenes(List<DeviceEntry> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (DeviceEntry entry : list) {
                if (entry != null) {
                    String id = entry.id;
                    if (id != null && id.trim().length() != 0) {
                        try {
                            JSONObject object = new JSONObject().put("id", entry.id.trim());
                            String name = entry.name;
                            String functionId = "";
                            JSONObject withTrigger = object.put("name", name == null ? "" : name.trim())
                                    .put("vehicleId", entry.vehicleId)
                                    .put("restoreSceneId", entry.restoreSceneId)
                                    .put("trigger", normalizeGesture(entry.trigger));
                            String deviceMac = entry.deviceMac;
                            if (deviceMac == null) {
                                deviceMac = "";
                            }
                            JSONObject withMac = withTrigger.put("deviceMac", deviceMac);
                            String entryFunctionId = entry.functionId;
                            if (entryFunctionId != null) {
                                functionId = entryFunctionId;
                            }
                            array.put(withMac.put("functionId", functionId).put("vehicleId", entry.vehicleId)
                                    .put("restoreSceneId", entry.restoreSceneId)
                                    .put("enabled", entry.enabled).put("draft", entry.draft)
                                    .put("branchMode", "first".equals(entry.branchMode) ? "first" : "all")
                                    .put("cooldownMs", entry.cooldownMs));
                        } catch (Throwable ignored) {}
                    }
                }
            }
        }
        prefs.edit().putString("scene_list", array.toString()).apply();
    }

    /**
     * Unknown or null text returns 0, the same as a match at the first entry.
     */
    public static int indexOfStyle(String styleText) {
        for (int i = 0; i < ACTION_CODES.length; i++) {
            if (ACTION_CODES[i].equals(styleText)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the text after the first six characters when isSceneId accepts it, else "".
     */
    public static String extractModelSuffix(String functionId) {
        return isSceneId(functionId) ? functionId.substring(6) : "";
    }

    /**
     * Returns the text after the first four characters when isVariableId accepts it, else "".
     */
    public static String extractDeviceId(String functionId) {
        return isVariableId(functionId) ? functionId.substring(4) : "";
    }

    public static boolean isCircularPosition(String positionValue) {
        String value = normalizePosition2(positionValue);
        return ARC_LAYOUT.equals(value) || LAYOUT_RING.equals(value);
    }

    public static boolean isBarLikePosition(String positionValue) {
        String value = normalizePosition2(positionValue);
        return BAR_LAYOUT.equals(value) || DOCK_LAYOUT.equals(value)
                || LAYOUT_RAIL.equals(value);
    }

    public static boolean isFocusLikePosition(String positionValue) {
        String value = normalizePosition2(positionValue);
        return FOCUS_LAYOUT.equals(value) || HUD_LAYOUT.equals(value);
    }

    /**
     * Matching is exact and case-sensitive, so "Bar" or null becomes "focus".
     */
    public static String normalizePosition2(String positionValue) {
        if (positionValue == null) return FOCUS_LAYOUT;
        for (String item : FOCUS_STYLE_IDS) {
            if (item.equals(positionValue)) return item;
        }
        return FOCUS_LAYOUT;
    }

    /**
     * Returns true only when the commit succeeds and reading the key back gives the same JSON. The
     * overrides, the function list and the v2 scope flag go in one commit, so they are written
     * together. With an empty MAC the suffix is empty and the global keys are used.
     */
    private boolean saveFunctionOverrides(String mac, JSONObject overrides, List<String> functions) {
        String key = "selector_function_overrides" + deviceSuffix(mac);
        String json = overrides.toString();
        // commit 后再读回校验，确认写入成功
        return prefs.edit().putString(key, json)
                .putString("selector_functions" + deviceSuffix(mac), encodeFunctionList(functions))
                .putBoolean("selector_override_scopes_v2" + deviceSuffix(mac), true).commit()
                && json.equals(prefs.getString(key, ""));
    }

    /**
     * Only "control" and "system_toast" are kept. Null and anything else become "toast".
     */
    private static String normalizeToastType(String value) {
        return !CONTROL.equals(value) && !"system_toast".equals(value) ? TOAST_STYLE : value;
    }

    /**
     * Returns the trimmed value for empty text and the four listed gestures, and null otherwise.
     * "" and null are different results, and "left" or "right" give null.
     */
    private static String normalizeGesture2(String value) {
        if (value == null) return null;
        String out = value.trim();
        if (out.isEmpty() || "click".equals(out) || DOUBLE_GESTURE.equals(out)
                || "long".equals(out) || "rotate".equals(out)) {
            return out;
        }
        return null;
    }

    public static boolean isProStyle(String value) {
        if (value == null) return false;
        for (String skin : SKINS) if (skin.equals(value)) return true;
        return false;
    }

    /**
     * THEME_LABELS_ZH must be index-aligned with SKINS. An unmatched skin gets the first label.
     */
    public static String getSkinName(String value) {
        String theme = normalizeSkin(value);
        for (int i = 0; i < SKINS.length; i++) {
            if (SKINS[i].equals(theme)) return THEME_LABELS_ZH[i];
        }
        return THEME_LABELS_ZH[0];
    }

    /**
     * CAR_SKIN_LABELS must be index-aligned with CAR_SKIN_IDS. Unmatched codes get the first
     * label.
     */
    public static String getCarSkinLabel(String value) {
        String code = normalizeCarSkin(value);
        for (int i = 0; i < CAR_SKIN_IDS.length; i++) {
            if (CAR_SKIN_IDS[i].equals(code)) return CAR_SKIN_LABELS[i];
        }
        return CAR_SKIN_LABELS[0];
    }

    static String normalizeModel(String value) {
        return normalizeCommand(value);
    }

    public static boolean isKnownDeviceId(String deviceId) {
        if (deviceId == null) return false;
        for (String item : KNOWN_DEVICE_IDS) if (item.equals(deviceId)) return true;
        return false;
    }

    // 在文本中查找 17 位 VIN（不含 I/O/Q）
    public static String extractVin(String source) {
        if (source == null) return "";
        // Text is upper-cased with Locale.US first, so lower-case input matches. The lookarounds
        // reject 17 characters cut from a longer letter-digit run, so an 18-character run yields
        // nothing. The first candidate VinParser accepts wins.
        Matcher matcher = Pattern.compile("(?<![A-Z0-9])[A-HJ-NPR-Z0-9]{17}(?![A-Z0-9])").matcher(source.toUpperCase(Locale.US));
        while (matcher.find()) {
            String normalized = VinParser.normalizeVin(matcher.group());
            if (!normalized.isEmpty()) {
                return normalized;
            }
        }
        return "";
    }

    /**
     * Precedence: a matched generic or emulator device with no VIN in the text always gets the
     * development label, even when the user chose a profile. Otherwise a user choice wins, then a
     * tagged model match, then the platform strings, then a VIN starting "L6T". Anything else gets
     * the unknown label.
     */
    public static String resolveCarModel(String vinSource, String manufacturer, String model, String device) {
        String lower = ((manufacturer == null ? "" : manufacturer) + " " + (model == null ? "" : model) + " " + (device != null ? device : "")).toLowerCase(Locale.US);
        String vin = extractVin(vinSource);
        boolean genericDevice = lower.contains("xiaomi") || lower.contains("meizu") || lower.contains("honor")
            || lower.contains("houji") || lower.contains("jinghu") || lower.contains("popsicle")
            || lower.contains("sandy") || lower.contains("pixel") || lower.contains("emulator");
        if (genericDevice && vin.length() == 0) {
            return "开发机";
        }
        CarSession.Profile profile;
        if (CarSession.isUserChosen()) {
            profile = CarSession.getCurrent();
        } else {
            CarSession.Profile tagged = CarSession.matchModel(manufacturer, model, device, vinSource);
            if (tagged != null) {
                return tagged.brand;
            }
            if (lower.contains("se1000_dx11") || lower.contains("siengine") || lower.contains("dx11_slave")) {
                profile = CarSession.LYNK_08;
            } else if (vin.startsWith("L6T")) {
                profile = CarSession.getCurrent();
            } else {
                return "未知车型";
            }
        }
        return profile.brand;
    }

    public static int getDeviceIcon(String kind, String brand) {
        return resolveDeviceIcon(kind, brand, "", "");
    }

    /**
     * Brand checks come before kind checks, so a ulanzi or geely brand wins whatever the kind.
     */
    public static String getDeviceTypeName(String kind, String brand, String productModel) {
        if ("ulanzi".equals(brand)) {
            return "\u4f18\u7bee\u5b50 D100H";
        }
        if ("geely".equals(brand)) {
            return "\u94f6\u6cb3 E5 / \u661f\u8000 8 \u539f\u5382\u4e07\u80fd\u65cb\u94ae";
        }
        if ("mi".equals(kind)) {
            return "\u7c73\u5bb6\u78c1\u5438\u6309\u94ae";
        }
        if ("sticker".equals(kind)) {
            return "\u6781\u6c2a\u7075\u52a8\u8d34";
        }
        boolean zeekr = "zeekr".equals(brand);
        String zeekrName = "\u6781\u6c2a Start X";
        if (zeekr) {
            return "\u6781\u6c2a Start X";
        }
        if (productModel != null && productModel.length() > 0 && ModelCatalog.contains(productModel)) {
            return !"zeekr".equals(brand) ? "\u9886\u514b Start X" : zeekrName;
        }
        return "\u9886\u514b Start X";
    }

    /**
     * ulanzi, by brand or by product model, wins over every other check. Then come the geely
     * brand, kind "mi" split by product model, sticker, and the zeekr brand. Anything else gets
     * the lynk image.
     */
    public static int resolveDeviceIcon(String kind, String brand, String productModel, String pidVid) {
        if (!"ulanzi".equals(brand) && !"ulanzi_d100h".equals(productModel)) {
            if ("geely".equals(brand)) {
                return R.drawable.img_dev_universal;
            }
            if ("mi".equals(kind)) {
                if ("mijia_mesh_knob".equals(productModel)) {
                    return R.drawable.ic_device_mesh_knob;
                }
                if (!"xiaomi_wireless_mcn001".equals(productModel) && !"mijia_ble_btsw1".equals(productModel)) {
                    return isEightButtonModel(productModel, pidVid) ? R.drawable.img_dev_mi_eight
                            : R.drawable.img_dev_mi;
                }
                return R.drawable.ic_device_single_button;
            }
            if ("sticker".equals(kind)) {
                return R.drawable.img_zeekr_sticker;
            }
            if ("zeekr".equals(brand)) {
                return R.drawable.img_dev_zeekr;
            }
            return R.drawable.img_dev_lynk;
        }
        return R.drawable.img_dev_ulanzi;
    }

    public static int getIconRes(String id, String kind, String brand) {
        return resolveIconRes(id, kind, brand, "", "");
    }

    /**
     * Returns 0 for null or unknown names, which resolveIconRes reads as no match.
     */
    public static int getModelIcon(String managedModel) {
        if ("lynk".equals(managedModel)) return R.drawable.img_dev_lynk;
        if ("zeekr".equals(managedModel)) return R.drawable.img_dev_zeekr;
        if (STICKER_KEY.equals(managedModel)) return R.drawable.img_zeekr_sticker;
        if ("universal".equals(managedModel)) return R.drawable.img_dev_universal;
        if ("mi".equals(managedModel)) return R.drawable.img_dev_mi;
        if ("mi_eight".equals(managedModel)) return R.drawable.img_dev_mi_eight;
        if ("knob_x".equals(managedModel)) return R.drawable.img_dev_jiplus;
        if ("mi_knob".equals(managedModel)) return R.drawable.ic_device_mesh_knob;
        if ("mi_button".equals(managedModel)) return R.drawable.ic_device_single_button;
        if ("steering_left".equals(managedModel)) {
            return R.drawable.ic_device_steering_left;
        }
        if ("steering_right".equals(managedModel)) {
            return R.drawable.ic_device_steering_right;
        }
        return 0;
    }

    /**
     * A non-zero managed-model icon wins. 0 means no match, and the kind and brand rules decide.
     */
    public static int resolveIconRes(String managedModel, String kind, String brand, String productModelRaw, String pidVidRaw) {
        int modelIcon = getModelIcon(managedModel);
        return modelIcon == 0 ? resolveDeviceIcon(kind, brand, productModelRaw, pidVidRaw) : modelIcon;
    }

    /**
     * Keys are scoped by the current selector style: style "dock" and key "alpha" give
     * "ss_dock_alpha". Switching style switches to a separate set of values.
     */
    private String prefKey(String key) {
        return "ss_" + getSelectorStyle() + "_" + key;
    }

    /**
     * On API 24 and later this uses device-protected storage, which is readable before the user
     * unlocks the device. On older versions, or if the call throws, the given context is returned.
     */
    private static Context deviceProtectedContext(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            try { context = context.createDeviceProtectedStorageContext(); } catch (Throwable ignored) {}
        }
        return context;
    }

    /**
     * Values pass through normalizeCommand. Missing entries default to "NONE" and are dropped
     * along with real "NONE" results. Order and duplicates are kept.
     */
    private static List<String> parseFunctionList(JSONArray array) {
        List<String> out = new ArrayList<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            String code = normalizeCommand(array.optString(i, "NONE"));
            if (!"NONE".equals(code)) out.add(code);
        }
        return out;
    }

    private static JSONArray toJsonArray(List<String> items) {
        JSONArray array = new JSONArray();
        if (items == null) return array;
        for (String item : items) array.put(item);
        return array;
    }

    /**
     * The first read for a style copies the global selector value into the scoped key. Later
     * changes to the global value no longer reach this style.
     */
    private String getPrefOrDefault(String key, String defaultValue) {
        String scoped = prefKey(key);
        if (prefs.contains(scoped)) return prefs.getString(scoped, defaultValue);
        String value = readSelectorOrientation(key, defaultValue);
        prefs.edit().putString(scoped, value).apply();
        return value;
    }

    /**
     * An empty key gives "", so callers fall back to the global key names. Otherwise colons are
     * removed: a normalized key "AA:BB:CC:DD:EE:FF" gives "_AABBCCDDEEFF".
     */
    private String deviceSuffix(String mac) {
        String key = normalizeKey(mac);
        return key.length() == 0 ? "" : "_" + key.replace(":", "");
    }

    /**
     * Matching rules: drafts never match, and the trigger must equal the normalized one exactly.
     * An entry with an empty deviceMac matches any device, and an empty expected MAC matches any
     * entry. An entry bound to a functionId matches only that same id, so those entries are
     * skipped when no function is expected. Entry deviceMac and functionId must be non-null. The
     * expected MAC is trimmed and upper-cased, but the entry value is compared as stored.
     */
    private static List<DeviceEntry> filterScenes(List<DeviceEntry> list, String trigger, String deviceMac, String functionId) {
        String expectedTrigger = normalizeGesture(trigger);
        String expectedFunction = "";
        String expectedMac;
        if (deviceMac == null) {
            expectedMac = "";
        } else {
            expectedMac = deviceMac.trim().toUpperCase();
        }
        if (functionId != null) {
            expectedFunction = functionId.trim();
        }
        List<DeviceEntry> matched = new ArrayList<>();
        for (DeviceEntry entry : list) {
            if (entry.draft || !expectedTrigger.equals(entry.trigger)
                    || entry.deviceMac.length() != 0 && expectedMac.length() != 0 && !entry.deviceMac.equals(expectedMac)
                    || entry.functionId.length() != 0 && (expectedFunction.length() <= 0 || !entry.functionId.equals(expectedFunction))) {
                continue;
            }
            matched.add(entry);
        }
        return matched;
    }

    // 左/右旋没有匹配时回退到通用的旋转场景
    static List<DeviceEntry> findScenes(List<DeviceEntry> list, String trigger, String deviceMac, String functionId) {
        // The rotate fallback is used only when the specific direction matched nothing. Left or
        // right results are never merged with rotate ones.
        List<DeviceEntry> matched = filterScenes(list, trigger, deviceMac, functionId);
        if (matched.isEmpty() && ("left".equals(trigger) || "right".equals(trigger))) {
            return filterScenes(list, "rotate", deviceMac, functionId);
        }
        return matched;
    }

    /**
     * Prefers the first profile of kind "knob", otherwise the first profile. With no profiles, the
     * current device info is cleared.
     */
    private void applyDefaultEntry() {
        List<DeviceInfo> items = loadProfiles();
        if (items.isEmpty()) {
            clearDeviceInfo();
            return;
        }
        DeviceInfo selected = items.get(0);
        for (DeviceInfo item : items) {
            if ("knob".equals(item.kind)) {
                selected = item;
                break;
            }
        }
        saveDeviceRecord(selected.mac, selected.name, selected.kind, selected.firmware, selected.brand);
    }

    /**
     * The first read copies the selector-wide value into the style-scoped key. Only the returned
     * value is clamped, not the stored one. With min 0, max 100 and 150 stored, this returns 100
     * and 150 stays in prefs.
     */
    private int loadClampedInt(String key, int defaultValue, int min, int max) {
        String scoped = prefKey(key);
        int value = prefs.contains(scoped)
                ? prefs.getInt(scoped, defaultValue)
                : readSelectorInt(key, defaultValue);
        if (!prefs.contains(scoped)) prefs.edit().putInt(scoped, value).apply();
        return Math.max(min, Math.min(max, value));
    }

    private void putScopedInt(String key, int value) {
        prefs.edit().putInt(prefKey(key), value).apply();
    }

    /**
     * Valid event names are described first. Anything unmatched, including null and "click", gets
     * the last label.
     */
    public static String getActionLabel(String action) {
        if (DeviceNameFormatter.isValidEventName(action)) {
            return DeviceNameFormatter.eventDescription(action);
        }
        if ("manual".equals(action)) return "手动场景";
        if ("enter".equals(action)) return "进入功能";
        if (DOUBLE_GESTURE.equals(action)) return "双击";
        if ("long".equals(action)) return "长按";
        if ("rotate".equals(action)) return "旋转";
        if ("left".equals(action)) return "左旋";
        if ("right".equals(action)) return "右旋";
        if ("sticker".equals(action)) return "按钮";
        return "单击";
    }

    // 初始化默认值，并执行各版本的设置迁移
    private void migrateDefaults(boolean fresh) {
        if (!prefs.contains("selector_width")) {
            prefs.edit().putInt("selector_width", 900).putInt("selector_height", 84).putInt("selector_text", 17)
                    .putInt("selector_alpha", 60).putInt("selector_duration", 3500).apply();
        }
        // Order matters here. The block above writes 900/84/17, and this check then finds exactly
        // those values and moves them to 1100/104/20, so a fresh install ends on the newer sizes
        // in one pass. If any of the three differs, nothing changes and the v2 flag stays unset,
        // so this check runs again on every call.
        if (!prefs.contains("selector_ui_v2") && prefs.getInt("selector_width", 900) == 900
                && prefs.getInt("selector_height", 84) == 84 && prefs.getInt("selector_text", 17) == 17) {
            prefs.edit().putInt("selector_width", 1100).putInt("selector_height", 104).putInt("selector_text", 20)
                    .putBoolean("selector_ui_v2", true).apply();
        }
        // Only a fresh install starts with an empty scene list. An existing install with no stored
        // list gets the default scenes. migrateSceneList runs afterwards, so it always finds a
        // stored list.
        if (!prefs.contains("scene_list")) {
            if (fresh) {
                saveScenes(new ArrayList<>());
            } else {
                seedDefaultScenes();
            }
        }
        migrateSceneList();
        if (fresh) {
            prefs.edit().putString("device_control_mode", "direct").putString("selector_wake_gesture", "double").apply();
        }
        // This runs once. Each saved device gets its own copy of the current global settings
        // before the style, gesture, overlay, theme and menu migrations run. The flag is set even
        // when there are no devices.
        if (!prefs.getBoolean("device_settings_isolation_v1", false)) {
            for (DeviceInfo info : loadProfiles()) {
                seedDeviceSettings(info.mac);
            }
            prefs.edit().putBoolean("device_settings_isolation_v1", true).apply();
        }
        migrateSelectorStyles();
        migrateGestureMaps();
        migrateOverlayPrefs();
        migrateThemePrefs();
        migrateMenuPrefs();
        // This runs last, so the default pick sees the profiles after all migrations. It applies
        // when no device is current or the current one is no longer saved.
        if (!hasCurrentDevice() || !isDeviceSaved(getCurrentDeviceMac())) {
            applyDefaultEntry();
        }
    }

    /**
     * The parsed object is cached while the stored text is unchanged, so callers share one
     * instance, and edits to it are not saved unless written back. Invalid stored text throws
     * JSONException and leaves the cache as it was.
     */
    private JSONObject getMenuOverlayCursor() throws JSONException {
        String value = prefs.getString("menu_overlay_cursor", "{}");
        if (menuOverlayCursor == null || !value.equals(menuOverlayCursorJson)) {
            menuOverlayCursor = new JSONObject(value);
            menuOverlayCursorJson = value;
        }
        return menuOverlayCursor;
    }

    // 把当前全局设置复制为该设备专属的初始值，已存在的键不覆盖
    private void seedDeviceSettings(String mac) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        String[] keys = {"selector_enabled", "selector_wake_gesture", "selector_wake_configured", "device_control_mode",
                "selector_active_function", "selector_function_locked", "gatt_enhance", "gatt_auto_disconnect"};
        // values must stay index-aligned with keys. Any value that is not a Boolean is cast to
        // String, so another type would throw ClassCastException.
        Object[] values = new Object[8];
        Boolean enabled = isSelectorEnabled();
        int i = 0;
        values[0] = enabled;
        values[1] = getSelectorWakeGesture();
        values[2] = isSelectorWakeConfigured();
        values[3] = prefs.getString("device_control_mode", "legacy");
        values[4] = getSelectorActiveFunction();
        values[5] = Boolean.FALSE;
        values[6] = isGattEnhance();
        values[7] = isGattAutoDisconnect();
        for (; i < 8; i++) {
            if (!prefs.contains(keys[i] + suffix)) {
                Object value = values[i];
                if (value instanceof Boolean) {
                    editor.putBoolean(keys[i] + suffix, (Boolean) value);
                } else {
                    editor.putString(keys[i] + suffix, (String) value);
                }
            }
        }
        editor.apply();
    }

    /**
     * This must cover the same gestures as putMapAction. "rotate" and unknown gestures give
     * "NONE".
     */
    private String getGestureAction(String gesture) {
        if (CLICK_GESTURE.equals(gesture)) return getMapClickAction();
        if (DOUBLE_GESTURE.equals(gesture)) return getMapDoubleAction();
        if ("long".equals(gesture)) return getMapLongAction();
        if ("left".equals(gesture)) return getMapLeftAction();
        if ("right".equals(gesture)) return getMapRightAction();
        if ("sticker".equals(gesture)) return getMapStickerAction();
        return "NONE";
    }

    /**
     * Returns 0 only for side with the "bar" layout and for corner. Every other position gets
     * 5000.
     */
    public static int getIdleDelayMs(String style, String layout) {
        String position = normalizePosition(style);
        if ("side".equals(position) && "bar".equals(layout)) {
            return 0;
        }
        if ("corner".equals(position)) {
            return 0;
        }
        "cards".equals(position);
        return 5000;
    }

    /**
     * side gives 4200 for "bar", else 8800. bottom and corner give 8800. focus gives 7200 for
     * "panel", else 3200. cards gives 7800 or 2800. Any other position gives -1 for "panel", else
     * 1100, so callers must handle a negative result.
     */
    public static int getDisplayDurationMs(String style, String layout) {
        String position = normalizePosition(style);
        boolean side = "side".equals(position);
        int duration = 8800;
        if (side) {
            return "bar".equals(layout) ? 4200 : duration;
        }
        if (!"bottom".equals(position) && !"corner".equals(position)) {
            if ("focus".equals(position)) {
                return "panel".equals(layout) ? 7200 : 3200;
            }
            if ("cards".equals(position)) {
                return "panel".equals(layout) ? 7800 : 2800;
            }
            return "panel".equals(layout) ? -1 : 1100;
        }
        return 8800;
    }

    /**
     * Unknown gestures, including "rotate", write nothing.
     */
    private static void putMapAction(SharedPreferences.Editor editor, String gesture, String action) {
        String key = null;
        if (CLICK_GESTURE.equals(gesture)) key = "map_click";
        else if (DOUBLE_GESTURE.equals(gesture)) key = "map_double";
        else if ("long".equals(gesture)) key = "map_long";
        else if ("left".equals(gesture)) key = "map_left";
        else if ("right".equals(gesture)) key = "map_right";
        else if ("sticker".equals(gesture)) key = "map_sticker";
        if (key != null) editor.putString(key, action);
    }
}
