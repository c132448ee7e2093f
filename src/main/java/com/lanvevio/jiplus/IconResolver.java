/*
 * Maps function keys, free-text labels and action codes to icon drawables, icon-well backgrounds,
 * display labels and tint modes for image views. ITEMS is the central table: normalizeKey folds
 * any input onto one of its keys or AUTO, and the get...ForKey lookups read fields from the
 * matching entry. Free text goes through mapTextToCategory and then the ordered keyword rules of
 * mapTextToKey, while action codes go through mapCodeToKey. The key- and item-based resolvers
 * chain these sources: an explicit key wins unless it is neutral, then a key derived from text,
 * then one derived from the code. bindItemIcon and bindIconByKeys set both the drawable and a
 * matching tint on an ImageView.
 */
package com.lanvevio.jiplus;

import android.widget.ImageView;

import java.util.Locale;

public final class IconResolver {
    /**
     * Sentinel for "no specific key". normalizeKey returns it for null, blank or unknown input,
     * and the text mappers return it when nothing matches. It is also a real ITEMS entry, so it
     * resolves to a label and an icon like any other key.
     */
    public static final String AUTO = "auto";
    /**
     * Category names are display strings. mapTextToCategory compares trimmed text against them
     * exactly, so any change here changes which category text resolves.
     */
    public static final String CATEGORY_HVAC = "空调";
    public static final String CATEGORY_LIGHT = "灯光";
    public static final String CATEGORY_SEAT = "座椅";
    public static final String CATEGORY_WINDOW = "车窗";
    public static final String CATEGORY_DRIVE = "驾驶";
    public static final String CATEGORY_MEDIA = "媒体";
    public static final String CATEGORY_CAR = "车辆";
    public static final String CATEGORY_OTHER = "其他";

    /**
     * Icon-well background drawables, named by colour; each ITEMS entry picks one as its bgRes.
     */
    private static final int COLOR_BLUE = R.drawable.bg_icon_well_blue;
    private static final int COLOR_GREEN = R.drawable.bg_icon_well_green;
    private static final int COLOR_ORANGE = R.drawable.bg_icon_well_orange;
    private static final int COLOR_RED = R.drawable.bg_icon_well_red;
    private static final int COLOR_PURPLE = R.drawable.bg_icon_well_purple;

    /**
     * Category list in display order; every category used in ITEMS appears here once.
     */
    public static final String[] CATEGORIES = {
            CATEGORY_HVAC, CATEGORY_LIGHT, CATEGORY_SEAT, CATEGORY_WINDOW,
            CATEGORY_DRIVE, CATEGORY_MEDIA, CATEGORY_CAR, CATEGORY_OTHER
    };

    /**
     * Immutable row of the icon table: a lookup key, a display label, the icon drawable, the well
     * background drawable and the category name it groups under.
     */
    public static final class IconEntry {
        public final String key;
        public final String label;
        public final int iconRes;
        public final int bgRes;
        public final String category;

        public IconEntry(String key, String label, int iconRes, int bgRes, String category) {
            this.key = key;
            this.label = label;
            this.iconRes = iconRes;
            this.bgRes = bgRes;
            this.category = category;
        }
    }

    /**
     * Every lookup scans this array in order and stops at the first key match. AUTO sits first,
     * and normalizeKey only ever yields a key from this array or AUTO, so every normalized key
     * finds an entry here.
     */
    public static final IconEntry[] ITEMS = {
            new IconEntry(AUTO, "自动", R.drawable.ic_cycle, COLOR_BLUE, CATEGORY_OTHER),
            new IconEntry("hvac", "空调", R.drawable.ic_hvac, COLOR_GREEN, CATEGORY_HVAC),
            new IconEntry("ac", "AC", R.drawable.ic_ac, COLOR_GREEN, CATEGORY_HVAC),
            new IconEntry("temperature", "温度", R.drawable.ic_temperature, COLOR_GREEN, CATEGORY_HVAC),
            new IconEntry("fan", "风速", R.drawable.ic_fan, COLOR_GREEN, CATEGORY_HVAC),
            new IconEntry("power", "电源", R.drawable.ic_power, COLOR_GREEN, CATEGORY_HVAC),
            new IconEntry("auto_climate", "AUTO", R.drawable.ic_auto, COLOR_GREEN, CATEGORY_HVAC),
            new IconEntry("defrost", "前除霜", R.drawable.ic_defrost, COLOR_BLUE, CATEGORY_HVAC),
            new IconEntry("rear_defrost", "后除霜", R.drawable.ic_rear_defrost, COLOR_BLUE, CATEGORY_HVAC),
            new IconEntry("recirc", "内循环", R.drawable.ic_recirc, COLOR_BLUE, CATEGORY_HVAC),
            new IconEntry("air_face", "吹面", R.drawable.ic_air_face, COLOR_GREEN, CATEGORY_HVAC),
            new IconEntry("air_foot", "吹脚", R.drawable.ic_air_foot, COLOR_GREEN, CATEGORY_HVAC),
            new IconEntry("air_clean", "空气净化", R.drawable.ic_air_clean, COLOR_GREEN, CATEGORY_HVAC),

            new IconEntry("light", "灯光", R.drawable.ic_light, COLOR_ORANGE, CATEGORY_LIGHT),
            new IconEntry("low_beam", "近光灯", R.drawable.ic_low_beam, COLOR_ORANGE, CATEGORY_LIGHT),
            new IconEntry("high_beam", "远光灯", R.drawable.ic_high_beam, COLOR_ORANGE, CATEGORY_LIGHT),
            new IconEntry("fog", "雾灯", R.drawable.ic_fog, COLOR_ORANGE, CATEGORY_LIGHT),
            new IconEntry("hazard", "双闪", R.drawable.ic_hazard, COLOR_RED, CATEGORY_LIGHT),
            new IconEntry("brightness", "亮度", R.drawable.ic_brightness, COLOR_ORANGE, CATEGORY_LIGHT),
            new IconEntry("night", "夜间模式", R.drawable.ic_night, COLOR_PURPLE, CATEGORY_LIGHT),
            new IconEntry("ambient", "氛围灯", R.drawable.ic_ambient, COLOR_PURPLE, CATEGORY_LIGHT),
            new IconEntry("reading_light", "阅读灯", R.drawable.ic_reading_light, COLOR_ORANGE, CATEGORY_LIGHT),

            new IconEntry("seat", "座椅", R.drawable.ic_seat, COLOR_ORANGE, CATEGORY_SEAT),
            new IconEntry("seat_heat", "座椅加热", R.drawable.ic_seat_heat, COLOR_RED, CATEGORY_SEAT),
            new IconEntry("seat_vent", "座椅通风", R.drawable.ic_seat_vent, COLOR_BLUE, CATEGORY_SEAT),
            new IconEntry("seat_massage", "座椅按摩", R.drawable.ic_seat_massage, COLOR_PURPLE, CATEGORY_SEAT),
            new IconEntry("steering", "方向盘", R.drawable.ic_steering, COLOR_ORANGE, CATEGORY_SEAT),
            new IconEntry("steering_heat", "方向盘加热", R.drawable.ic_steering_heat, COLOR_RED, CATEGORY_SEAT),

            new IconEntry("window", "车窗", R.drawable.ic_window, COLOR_BLUE, CATEGORY_WINDOW),
            new IconEntry("window_fl", "左前窗", R.drawable.ic_window_fl, COLOR_BLUE, CATEGORY_WINDOW),
            new IconEntry("window_fr", "右前窗", R.drawable.ic_window_fr, COLOR_BLUE, CATEGORY_WINDOW),
            new IconEntry("window_rl", "左后窗", R.drawable.ic_window_rl, COLOR_BLUE, CATEGORY_WINDOW),
            new IconEntry("window_rr", "右后窗", R.drawable.ic_window_rr, COLOR_BLUE, CATEGORY_WINDOW),
            new IconEntry("sunroof", "天窗", R.drawable.ic_sunroof, COLOR_BLUE, CATEGORY_WINDOW),

            new IconEntry("drive", "驾驶模式", R.drawable.ic_drive, COLOR_ORANGE, CATEGORY_DRIVE),
            new IconEntry("parking", "驻车", R.drawable.ic_parking, COLOR_ORANGE, CATEGORY_DRIVE),
            new IconEntry("hold_p", "自动驻车", R.drawable.ic_hold_p, COLOR_ORANGE, CATEGORY_DRIVE),
            new IconEntry("esp", "车身稳定", R.drawable.ic_esp, COLOR_ORANGE, CATEGORY_DRIVE),
            new IconEntry("hud", "HUD", R.drawable.ic_hud, COLOR_BLUE, CATEGORY_DRIVE),

            new IconEntry("volume", "音量", R.drawable.ic_volume, COLOR_BLUE, CATEGORY_MEDIA),
            new IconEntry("mute", "静音", R.drawable.ic_mute, COLOR_BLUE, CATEGORY_MEDIA),
            new IconEntry("play", "播放", R.drawable.ic_play, COLOR_PURPLE, CATEGORY_MEDIA),
            new IconEntry("pause", "暂停", R.drawable.ic_pause, COLOR_PURPLE, CATEGORY_MEDIA),
            new IconEntry("next", "下一曲", R.drawable.ic_next, COLOR_PURPLE, CATEGORY_MEDIA),
            new IconEntry("prev", "上一曲", R.drawable.ic_prev, COLOR_PURPLE, CATEGORY_MEDIA),
            new IconEntry("music", "音乐", R.drawable.ic_music, COLOR_PURPLE, CATEGORY_MEDIA),
            new IconEntry("equalizer", "音效", R.drawable.ic_equalizer, COLOR_PURPLE, CATEGORY_MEDIA),
            new IconEntry("mic", "语音", R.drawable.ic_mic, COLOR_PURPLE, CATEGORY_MEDIA),

            new IconEntry("car", "车辆", R.drawable.ic_car, COLOR_ORANGE, CATEGORY_CAR),
            new IconEntry("door", "车门", R.drawable.ic_door, COLOR_ORANGE, CATEGORY_CAR),
            new IconEntry("lock", "上锁", R.drawable.ic_lock, COLOR_RED, CATEGORY_CAR),
            new IconEntry("unlock", "解锁", R.drawable.ic_unlock, COLOR_GREEN, CATEGORY_CAR),
            new IconEntry("child_lock", "儿童锁", R.drawable.ic_child_lock, COLOR_RED, CATEGORY_CAR),
            new IconEntry("trunk", "后备箱", R.drawable.ic_trunk, COLOR_ORANGE, CATEGORY_CAR),
            new IconEntry("tailgate", "尾门", R.drawable.ic_tailgate, COLOR_ORANGE, CATEGORY_CAR),
            new IconEntry("hood", "前舱盖", R.drawable.ic_hood, COLOR_ORANGE, CATEGORY_CAR),
            new IconEntry("mirror", "后视镜", R.drawable.ic_mirror, COLOR_BLUE, CATEGORY_CAR),
            new IconEntry("charging", "充电", R.drawable.ic_charging, COLOR_GREEN, CATEGORY_CAR),
            new IconEntry("battery", "电量", R.drawable.ic_battery, COLOR_GREEN, CATEGORY_CAR),
            new IconEntry("energy", "能耗", R.drawable.ic_energy, COLOR_GREEN, CATEGORY_CAR),
            new IconEntry("fuel", "油量", R.drawable.ic_fuel, COLOR_ORANGE, CATEGORY_CAR),
            new IconEntry("fridge", "车载冰箱", R.drawable.ic_fridge, COLOR_BLUE, CATEGORY_CAR),
            new IconEntry("panorama", "全景", R.drawable.ic_panorama, COLOR_BLUE, CATEGORY_CAR),
            new IconEntry("camera", "影像", R.drawable.ic_camera, COLOR_PURPLE, CATEGORY_CAR),
            new IconEntry("dingding", "盯盯车", R.drawable.ic_fn_dingding, COLOR_BLUE, CATEGORY_CAR),
            new IconEntry("lingshi", "灵视", R.drawable.ic_fn_lingshi, COLOR_BLUE, CATEGORY_CAR),

            new IconEntry("map", "地图", R.drawable.ic_map, COLOR_BLUE, CATEGORY_OTHER),
            new IconEntry("navigation", "导航", R.drawable.ic_navigation, COLOR_BLUE, CATEGORY_OTHER),
            new IconEntry("bluetooth", "蓝牙", R.drawable.ic_bluetooth, COLOR_BLUE, CATEGORY_OTHER),
            new IconEntry("wifi", "Wi‑Fi", R.drawable.ic_wifi, COLOR_BLUE, CATEGORY_OTHER),
            new IconEntry("phone", "电话", R.drawable.ic_phone, COLOR_GREEN, CATEGORY_OTHER),
            new IconEntry("home", "主页", R.drawable.ic_home, COLOR_BLUE, CATEGORY_OTHER),
            new IconEntry("app", "应用", R.drawable.ic_app, COLOR_BLUE, CATEGORY_OTHER),
            new IconEntry("setting", "设置", R.drawable.ic_setting, COLOR_PURPLE, CATEGORY_OTHER),
            new IconEntry("layers", "图层", R.drawable.ic_layers, COLOR_PURPLE, CATEGORY_OTHER),
            new IconEntry("share", "分享", R.drawable.ic_share, COLOR_PURPLE, CATEGORY_OTHER),
            new IconEntry("device", "设备", R.drawable.ic_device, COLOR_BLUE, CATEGORY_OTHER),
            new IconEntry("knob", "旋钮", R.drawable.ic_knob, COLOR_ORANGE, CATEGORY_OTHER),
            new IconEntry("warning", "警示", R.drawable.ic_warning, COLOR_ORANGE, CATEGORY_OTHER),
            new IconEntry("shield", "安全", R.drawable.ic_shield, COLOR_RED, CATEGORY_OTHER),
            new IconEntry("favorite", "收藏", R.drawable.ic_favorite, COLOR_RED, CATEGORY_OTHER),
            new IconEntry("heart", "心形", R.drawable.ic_heart, COLOR_RED, CATEGORY_OTHER),
            new IconEntry("check", "勾选", R.drawable.ic_check, COLOR_GREEN, CATEGORY_OTHER),
            new IconEntry("plus", "加号", R.drawable.ic_plus, COLOR_BLUE, CATEGORY_OTHER),
            new IconEntry("none", "无图标", R.drawable.ic_none, COLOR_PURPLE, CATEGORY_OTHER)
    };

    /**
     * Static helpers only; no instances.
     */
    private IconResolver() {
    }

    /**
     * Canonicalises a key. Null, blank and any casing of "auto" give AUTO; otherwise the trimmed
     * value is matched case-insensitively against the table keys and the table's own spelling is
     * returned. For example " Seat_Heat " gives "seat_heat", while "HVAC_TEMP" is not a table key
     * and gives AUTO.
     */
    public static String normalizeKey(String key) {
        if (key == null) {
            return AUTO;
        }
        String value = key.trim();
        if (value.length() == 0 || AUTO.equalsIgnoreCase(value)) {
            return AUTO;
        }
        // Linear scan; the first entry whose key matches wins.
        for (IconEntry item : ITEMS) {
            if (item.key.equalsIgnoreCase(value)) {
                return item.key;
            }
        }
        return AUTO;
    }

    // Keys that carry no specific icon of their own and defer to text or code
    static boolean isNeutralKey(String key) {
        // Normalizing first means unknown keys count as neutral too, because they collapse to
        // AUTO.
        key = normalizeKey(key);
        // "device" and "layers" are also what mapCodeToKey and mapTextToCategory produce for
        // generic or unmatched input, so callers treat them like AUTO and look for a better key.
        return AUTO.equals(key) || "device".equals(key) || "layers".equals(key);
    }

    /**
     * Exact, case-sensitive comparison with no normalizing, so callers must pass canonical keys
     * such as those returned by resolveItemKey or resolveTintKey.
     */
    public static boolean isDingdingOrLingshi(String key) {
        return "dingding".equals(key) || "lingshi".equals(key);
    }

    /**
     * A null view is ignored. The two keys tested by isDingdingOrLingshi keep their drawable's own
     * colours; every other key, including null, is tinted solid white.
     */
    public static void applyTint(ImageView imageView, String key) {
        if (imageView == null) {
            return;
        }
        if (isDingdingOrLingshi(key)) {
            imageView.clearColorFilter();
        } else {
            // 0xFFFFFFFF is opaque white in ARGB, which recolours every drawn pixel of the icon
            // white.
            imageView.setColorFilter(0xFFFFFFFF);
        }
    }

    /**
     * Because the key is normalized first, unknown input resolves to the AUTO entry's label rather
     * than failing.
     */
    public static String getLabelForKey(String key) {
        key = normalizeKey(key);
        for (IconEntry item : ITEMS) {
            if (item.key.equals(key)) {
                return item.label;
            }
        }
        return "自动";
    }

    /**
     * Returns the icon of the normalized key. An unknown key becomes AUTO and so yields the AUTO
     * entry's icon (ic_cycle), not ic_none.
     */
    public static int getIconResForKey(String key) {
        key = normalizeKey(key);
        for (IconEntry item : ITEMS) {
            if (item.key.equals(key)) {
                return item.iconRes;
            }
        }
        return R.drawable.ic_none;
    }

    /**
     * Returns the well background of the normalized key; unknown keys get the AUTO entry's blue
     * well.
     */
    public static int getBgResForKey(String key) {
        key = normalizeKey(key);
        for (IconEntry item : ITEMS) {
            if (item.key.equals(key)) {
                return item.bgRes;
            }
        }
        return R.drawable.bg_icon_well_blue;
    }

    /**
     * Resolves a name by exact category match first, then by keyword matching. Text that matches
     * neither gets ic_layers instead of the AUTO icon.
     */
    public static int getIconResForName(String name) {
        String category = mapTextToCategory(name);
        // The variable now holds a key rather than a category; both use AUTO for "no match".
        if (AUTO.equals(category)) {
            category = mapTextToKey(name);
        }
        if (AUTO.equals(category)) {
            return R.drawable.ic_layers;
        }
        return getIconResForKey(category);
    }

    /**
     * Like getIconResForName, but null or blank text gives ic_setting, and unmatched text goes
     * through the menu-phrase rules of getFallbackIconRes instead of a fixed icon.
     */
    public static int resolveIconRes(String text) {
        if (text == null) {
            return R.drawable.ic_setting;
        }
        String value = text.trim();
        if (value.length() == 0) {
            return R.drawable.ic_setting;
        }
        // The trimmed value is passed on so padding cannot defeat the exact category comparison.
        String category = mapTextToCategory(value);
        if (AUTO.equals(category)) {
            category = mapTextToKey(value);
        }
        if (!AUTO.equals(category)) {
            return getIconResForKey(category);
        }
        return getFallbackIconRes(value);
    }

    // Picks an icon for menu and settings labels that match no known key
    private static int getFallbackIconRes(String value) {
        // Rules are checked top to bottom and the first substring hit wins, so a label containing
        // several phrases gets the icon of the earliest rule.
        if (value.contains("保留")) {
            return R.drawable.ic_lock;
        }
        if (value.contains("删除")) {
            return R.drawable.ic_fn_delete;
        }
        if (value.contains("另存") || value.contains("新建")) {
            return R.drawable.ic_plus;
        }
        if (value.contains("分享") || value.contains("直传")) {
            return R.drawable.ic_share;
        }
        if (value.contains("导入") || value.contains("更新") || value.contains("同步")
                || value.contains("刷新") || value.contains("添加")) {
            return R.drawable.ic_cloud_download;
        }
        if (value.contains("逐项") || value.contains("编辑")) {
            return R.drawable.ic_fn_edit;
        }
        // Vehicle model and brand words all map to the car icon.
        if (value.contains("车型") || value.contains("领克") || value.contains("极氪")
                || value.contains("银河") || value.contains("星耀")) {
            return R.drawable.ic_car;
        }
        if (value.contains("旋钮")) {
            return R.drawable.ic_knob;
        }
        // Words for overlay positions and the display-mode setting share the overlay icon.
        if (value.contains("居中") || value.contains("侧边") || value.contains("贴底")
                || value.contains("角落") || value.contains("显示方式")) {
            return R.drawable.ic_fn_overlay;
        }
        if (value.contains("秒")) {
            return R.drawable.ic_cycle;
        }
        if (value.contains("菜单选择")) {
            return R.drawable.ic_layers;
        }
        if (value.contains("手势")) {
            return R.drawable.ic_click;
        }
        if (value.contains("回桌面")) {
            return R.drawable.ic_home;
        }
        // Must stay above the plain "打开" rule, because that rule also matches this longer phrase
        // and would return the play icon.
        if (value.contains("打开或退回")) {
            return R.drawable.ic_cycle;
        }
        if (value.contains("打开")) {
            return R.drawable.ic_play;
        }
        if (value.contains("未绑定") || value.contains("不执行")) {
            return R.drawable.ic_none;
        }
        if (value.contains("保留已有")) {
            return R.drawable.ic_lock;
        }
        // Anything unrecognised falls back to the settings icon, the same icon used for null or
        // blank text.
        return R.drawable.ic_setting;
    }

    /**
     * Gives directional volume icons when the action is VOLUME_UP or VOLUME_DOWN and the item key
     * is AUTO or "volume"; any other specific key keeps its own icon.
     */
    private static int resolveMediaIconRes(String itemKey, String code) {
        if ("VOLUME_UP".equals(code) && (AUTO.equals(itemKey) || "volume".equals(itemKey))) {
            return R.drawable.ic_volume_up;
        }
        if ("VOLUME_DOWN".equals(code) && (AUTO.equals(itemKey) || "volume".equals(itemKey))) {
            return R.drawable.ic_volume_down;
        }
        // Only an AUTO item key defers to the action code; otherwise the key is looked up
        // directly.
        String key = AUTO.equals(itemKey) ? mapCodeToKey(code) : itemKey;
        return getIconResForKey(key);
    }

    /**
     * Icon for a raw action code. Volume up and down get directional icons; other codes go through
     * mapCodeToKey, so an unrecognised code ends up with the "device" icon.
     */
    public static int getIconResForEvent(String code) {
        if ("VOLUME_UP".equals(code)) {
            return R.drawable.ic_volume_up;
        }
        if ("VOLUME_DOWN".equals(code)) {
            return R.drawable.ic_volume_down;
        }
        return getIconResForKey(mapCodeToKey(code));
    }

    /**
     * A null binding gets ic_none. Otherwise the key from resolveItemKey is combined with the
     * binding's action so volume actions can still get directional icons.
     */
    public static int getIconResForItem(FunctionCatalog.Binding item) {
        if (item == null) {
            return R.drawable.ic_none;
        }
        return resolveMediaIconRes(resolveItemKey(item), item.action);
    }

    /**
     * Same as getIconResForKeys with no text, so a neutral key falls straight through to the
     * action code.
     */
    public static int getIconResForCodes(String itemKey, String code) {
        return getIconResForKeys(itemKey, code, null);
    }

    /**
     * Priority: a specific item key, then a key found in the text, then the action code. For
     * example, itemKey "device" with text "座椅加热" gives the seat_heat icon, while itemKey "fan"
     * gives the fan icon whatever the code or text.
     */
    public static int getIconResForKeys(String itemKey, String code, String text) {
        itemKey = normalizeKey(itemKey);
        // The text key is computed up front but only used when the item key is neutral.
        String textKey = mapTextToKey(text);
        if (isNeutralKey(itemKey)) {
            if (!AUTO.equals(textKey)) {
                return getIconResForKey(textKey);
            }
            return getIconResForEvent(code);
        }
        return getIconResForKey(itemKey);
    }

    /**
     * Derives one canonical key for a binding, which is used for its icon, background and tint.
     * The action string is first tried as a table key; null bindings give "none".
     */
    public static String resolveItemKey(FunctionCatalog.Binding item) {
        if (item == null) {
            return "none";
        }
        // An action that is not itself a table key normalizes to AUTO and is therefore neutral.
        // For example "HVAC_TEMP" becomes AUTO here and, if none of the binding's texts match,
        // mapCodeToKey turns it into "temperature".
        String key = normalizeKey(item.action);
        String tintKey = resolveItemTintKey(item);
        // A neutral action key defers to the key read from the binding's texts, and only then to
        // the action code.
        if (isNeutralKey(key)) {
            if (!AUTO.equals(tintKey)) {
                return tintKey;
            }
            // mapCodeToKey never returns AUTO, so the result here is always a concrete key,
            // "device" at worst.
            return mapCodeToKey(item.action);
        }
        return key;
    }

    /**
     * Background chosen purely from the action code; unknown codes map to "device" and get its
     * blue well.
     */
    public static int getBgResForCode(String code) {
        return getBgResForKey(mapCodeToKey(code));
    }

    /**
     * Unlike the icon resolvers, itemKey is run through keyword matching as free text rather than
     * normalized as an exact key, and the code is used only when that matching finds nothing.
     */
    public static int getBgResForKeys(String itemKey, String code) {
        String key = mapTextToKey(itemKey);
        return getBgResForKey(AUTO.equals(key) ? mapCodeToKey(code) : key);
    }

    /**
     * Uses the same key as getIconResForItem's base key so the well colour matches the icon; a
     * null binding gets the blue well.
     */
    public static int getBgResForItem(FunctionCatalog.Binding item) {
        if (item == null) {
            return R.drawable.bg_icon_well_blue;
        }
        return getBgResForKey(resolveItemKey(item));
    }

    /**
     * Sets the icon and then the tint, both derived from resolveItemKey, so the tint mode follows
     * the same key as the drawable.
     */
    public static void bindItemIcon(ImageView imageView, FunctionCatalog.Binding item) {
        if (imageView == null) {
            return;
        }
        imageView.setImageResource(getIconResForItem(item));
        // A null binding is tinted with "none", which is not one of the keys that keep their own
        // colours, so it is tinted white.
        applyTint(imageView, item == null ? "none" : resolveItemKey(item));
    }

    /**
     * Key-based counterpart of bindItemIcon; the icon and tint are resolved with the same priority
     * order so they agree.
     */
    public static void bindIconByKeys(ImageView imageView, String itemKey, String code, String text) {
        if (imageView == null) {
            return;
        }
        imageView.setImageResource(getIconResForKeys(itemKey, code, text));
        applyTint(imageView, resolveTintKey(itemKey, code, text));
    }

    /**
     * Mirrors the decision order of getIconResForKeys but returns the key instead of a drawable: a
     * specific item key, else the text key, else the code key.
     */
    public static String resolveTintKey(String itemKey, String code, String text) {
        itemKey = normalizeKey(itemKey);
        if (!isNeutralKey(itemKey)) {
            return itemKey;
        }
        String textKey = mapTextToKey(text);
        if (!AUTO.equals(textKey)) {
            return textKey;
        }
        return mapCodeToKey(code);
    }

    // Tries the item's text fields in turn until one maps to a known key
    public static String resolveItemTintKey(FunctionCatalog.Binding item) {
        if (item == null) {
            return AUTO;
        }
        // The title is tried first; later fields are consulted only when every earlier one maps to
        // AUTO.
        String fromText = mapTextToKey(item.title);
        if (!AUTO.equals(fromText)) {
            return fromText;
        }
        // The function label comes from VehicleLabels for this binding and is matched like the
        // other text fields.
        fromText = mapTextToKey(VehicleLabels.functionLabel(item));
        if (!AUTO.equals(fromText)) {
            return fromText;
        }
        fromText = mapTextToKey(item.capabilityName);
        if (!AUTO.equals(fromText)) {
            return fromText;
        }
        fromText = mapTextToKey(item.capabilityDescription);
        if (!AUTO.equals(fromText)) {
            return fromText;
        }
        // The capability category is tried last, so a category word only decides the key when no
        // more specific text matched.
        fromText = mapTextToKey(item.capabilityCategory);
        if (!AUTO.equals(fromText)) {
            return fromText;
        }
        return AUTO;
    }

    /**
     * Exact matches only, after trimming: category names and a few menu headings map to a
     * representative key. Substrings do not count, so "空调温度" returns AUTO here and is left to
     * mapTextToKey.
     */
    public static String mapTextToCategory(String text) {
        if (text == null) {
            return AUTO;
        }
        String value = text.trim();
        // "HVAC" is compared case-sensitively, so "hvac" does not match here.
        if (value.equals(CATEGORY_HVAC) || value.equals("HVAC")) {
            return "hvac";
        }
        if (value.equals(CATEGORY_MEDIA)) {
            return "music";
        }
        if (value.equals(CATEGORY_SEAT)) {
            return "seat";
        }
        if (value.equals("驾驶模式") || value.equals(CATEGORY_DRIVE)) {
            return "drive";
        }
        if (value.equals(CATEGORY_LIGHT)) {
            return "light";
        }
        if (value.equals(CATEGORY_WINDOW)) {
            return "window";
        }
        if (value.equals(CATEGORY_CAR)) {
            return "car";
        }
        if (value.equals("应用操作") || value.equals("应用卡片")) {
            return "app";
        }
        if (value.equals("系统")) {
            return "setting";
        }
        // Generic and uncategorised headings map to "layers", which isNeutralKey treats as
        // neutral.
        if (value.equals(CATEGORY_OTHER) || value.equals("未分类") || value.equals("返回分类")) {
            return "layers";
        }
        return AUTO;
    }

    // Keyword matching on free text; order matters, more specific keys come first
    public static String mapTextToKey(String text) {
        if (text == null) {
            return AUTO;
        }
        String value = text.trim();
        if (value.length() == 0) {
            return AUTO;
        }
        // Exact category names win before any keyword rule. For example "座椅" returns "seat" here
        // even though the seat rules below would match it too.
        String categoryKey = mapTextToCategory(value);
        if (!AUTO.equals(categoryKey)) {
            return categoryKey;
        }
        // Upper-casing with a fixed locale lets the ASCII code matches below be case-insensitive
        // without locale-specific letter changes; the Chinese keywords are matched against the
        // original value.
        String upper = value.toUpperCase(Locale.US);

        // Combined seat rules come before the plain seat rule. "座椅通风" gives seat_vent and
        // "SEAT_HEAT_LEVEL" gives seat_heat; only a seat word with neither qualifier reaches the
        // plain seat rule.
        if ((value.contains("座椅") || upper.contains("SEAT"))
                && (value.contains("通风") || value.contains("透气") || upper.contains("VENT"))) {
            return "seat_vent";
        }
        if ((value.contains("座椅") || upper.contains("SEAT"))
                && (value.contains("加热") || upper.contains("HEAT") || upper.contains("TEMPERATURE"))) {
            return "seat_heat";
        }
        if (value.contains("按摩") || upper.contains("MASSG") || upper.contains("MASSAGE")) {
            return "seat_massage";
        }
        // Checked before the plain steering rule so "方向盘加热" gives steering_heat, not steering.
        if (value.contains("方向盘") && value.contains("加热")) {
            return "steering_heat";
        }
        if (value.contains("方向盘") || upper.contains("STEERING")) {
            return "steering";
        }
        if (value.contains("座椅") || upper.contains("SEAT")) {
            return "seat";
        }
        if (value.contains("近光")) {
            return "low_beam";
        }
        if (value.contains("远光")) {
            return "high_beam";
        }
        if (value.contains("雾灯") || upper.contains("FOG")) {
            return "fog";
        }
        if (value.contains("双闪") || value.contains("危险报警") || upper.contains("HAZARD")) {
            return "hazard";
        }
        if (value.contains("夜间") || value.contains("黑夜")) {
            return "night";
        }
        if (value.contains("氛围")) {
            return "ambient";
        }
        if (value.contains("阅读灯")) {
            return "reading_light";
        }
        // && binds tighter than ||, so the last term reads "contains LIGHT and not FLIGHT". Any of
        // the Chinese words alone is enough to return light.
        if (value.contains("寻车") || value.contains("喇叭灯")
                || value.contains("灯光") || value.contains("大灯")
                || upper.contains("LIGHT") && !upper.contains("FLIGHT")) {
            return "light";
        }
        // Each corner-window rule needs both a position word and a window word; a position word
        // alone falls through to later rules.
        if ((value.contains("左前") && (value.contains("窗") || upper.contains("WINDOW") || upper.contains("WINOPEN")))) {
            return "window_fl";
        }
        if ((value.contains("右前") && (value.contains("窗") || upper.contains("WINDOW") || upper.contains("WINOPEN")))) {
            return "window_fr";
        }
        if ((value.contains("左后") && (value.contains("窗") || upper.contains("WINDOW") || upper.contains("WINOPEN")))) {
            return "window_rl";
        }
        if ((value.contains("右后") && (value.contains("窗") || upper.contains("WINDOW") || upper.contains("WINOPEN")))) {
            return "window_rr";
        }
        // Sunroof and sunshade words are checked before the generic window rule, which would
        // otherwise also catch "WINDOW"-style codes.
        if (value.contains("遮阳") || value.contains("天窗") || value.contains("天幕")
                || upper.contains("SUNROOF") || upper.contains("SUNCURT")) {
            return "sunroof";
        }
        if (value.contains("车窗") || value.contains("车窗") || upper.contains("WINDOW")
                || upper.contains("WINDOW_POS") || upper.contains("WINDOW_MOVE")) {
            return "window";
        }
        if (value.contains("后视镜") || upper.contains("MIRR")) {
            return "mirror";
        }
        if (value.contains("后备箱") || value.contains("尾箱")) {
            return "trunk";
        }
        if (value.contains("尾门") || value.contains("电动尾门")) {
            return "tailgate";
        }
        if (value.contains("前舱") || value.contains("机盖")) {
            return "hood";
        }
        if (value.contains("儿童锁")) {
            return "child_lock";
        }
        // Unlock comes before lock, and both come after child_lock, so a child-lock phrase is not
        // reduced to a plain lock key.
        if (value.contains("解锁")) {
            return "unlock";
        }
        if (value.contains("上锁") || value.contains("闭锁")) {
            return "lock";
        }
        // As with LIGHT, the DOOR term excludes codes containing INDOOR.
        if (value.contains("车门") || upper.contains("DOOR") && !upper.contains("INDOOR")) {
            return "door";
        }
        // Checked before the charging rule so outward-discharge and V2L texts get the energy key.
        if (value.contains("对外放电") || upper.contains("V2L")) {
            return "energy";
        }
        if (value.contains("充电")) {
            return "charging";
        }
        if (value.contains("冰箱")) {
            return "fridge";
        }
        if (value.contains("能耗") || value.contains("能量")) {
            return "energy";
        }
        if (value.contains("全景") || value.contains("360")) {
            return "panorama";
        }
        if (value.contains("驾驶模式") || upper.contains("DRVMOD") || upper.contains("DRIVE_MODE")) {
            return "drive";
        }
        // Auto-hold must precede the plain parking rule, since its text also contains "驻车".
        if (value.contains("自动驻车")) {
            return "hold_p";
        }
        if (value.contains("驻车")) {
            return "parking";
        }
        // The endsWith("ESP") test already covers "_ESP"; any text ending in ESP, in any case,
        // maps to esp.
        if (value.contains("车身稳定") || "ESP".equalsIgnoreCase(value) || upper.endsWith("_ESP") || upper.endsWith("ESP")) {
            return "esp";
        }
        if (value.contains("向日葵") || value.contains("中控屏") || value.contains("HUD") || value.contains("抬头")) {
            return "hud";
        }
        if (value.contains("温度") || value.contains("冷暖") || value.contains("过热")
                || upper.contains("HVAC_TEMPERATURE")) {
            return "temperature";
        }
        // A fan-level phrase needs "空调" together with a gear word; the && again groups only those
        // two tests.
        if (value.contains("风速") || value.contains("风量")
                || value.contains("空调") && (value.contains("档位") || value.contains("挡位") || value.contains("五档") || value.contains("五挡"))
                || upper.contains("HVAC_FAN") || upper.contains("FAN_SPEED")) {
            return "fan";
        }
        if (value.contains("内循环") || value.contains("外循环") || value.contains("循环")) {
            return "recirc";
        }
        // Inside the defrost rule, any "后" in the text selects rear_defrost. For example "后窗除霜"
        // passes every earlier rule and gives rear_defrost, while "前挡除雾" gives defrost.
        if (value.contains("除霜") || value.contains("除雾")) {
            if (value.contains("后") || value.contains("后窗")) {
                return "rear_defrost";
            }
            return "defrost";
        }
        if (value.contains("吹面") || value.contains("吹风")) {
            return "air_face";
        }
        if (value.contains("吹脚")) {
            return "air_foot";
        }
        if (value.contains("风向")) {
            return "air_face";
        }
        if (value.contains("空气净化") || value.contains("香氛")) {
            return "air_clean";
        }
        if (value.contains("空调") && (value.contains("电源") || value.contains("开关") || value.contains("总电源"))) {
            return "power";
        }
        // "AC" must be the whole text; a longer text only counts through the listed phrases.
        if (value.equals("AC") || value.contains("AC 制冷") || value.contains("制冷") || value.contains("A/C")) {
            return "ac";
        }
        if (value.contains("自动空调") || value.contains("空调") && value.contains("AUTO")) {
            return "auto_climate";
        }
        if (value.contains("双区")) {
            return "hvac";
        }
        // Broad HVAC catch-all, placed after all the specific climate rules so those win first.
        if (value.contains("空调") || upper.contains("HVAC") || upper.contains("CLIMATE")) {
            return "hvac";
        }
        if (value.contains("音量") || upper.contains("VOLUME")) {
            return "volume";
        }
        if (value.contains("静音") || upper.contains("MUTE")) {
            return "mute";
        }
        if (value.contains("下一曲") || value.contains("下一首")) {
            return "next";
        }
        if (value.contains("上一曲") || value.contains("上一首")) {
            return "prev";
        }
        // Both play and pause words map to the play key.
        if (value.contains("播放") || value.contains("暂停")) {
            return "play";
        }
        if (value.contains("音效") || value.contains("均衡")) {
            return "equalizer";
        }
        if (value.contains("音乐") || value.contains("媒体")) {
            return "music";
        }
        if (value.contains("语音") || value.contains("麦克风")) {
            return "mic";
        }
        if (value.contains("地图")) {
            return "map";
        }
        if (value.contains("导航")) {
            return "navigation";
        }
        if (value.contains("蓝牙")) {
            return "bluetooth";
        }
        if (value.contains("Wi-Fi") || value.contains("WiFi") || value.contains("WIFI")) {
            return "wifi";
        }
        if (value.contains("电话")) {
            return "phone";
        }
        if (value.contains("主页") || value.contains("桌面")) {
            return "home";
        }
        if (value.contains("设置")) {
            return "setting";
        }
        if (value.contains("功能选择器") || value.contains("选择器")) {
            return "layers";
        }
        if (value.contains("盯盯车") || value.contains("盯盯")) {
            return "dingding";
        }
        if (value.contains("灵视")) {
            return "lingshi";
        }
        if (value.contains("记录仪") || value.contains("录像")) {
            return "camera";
        }
        if (value.contains("打开 App") || value.contains("已安装 App") || value.contains("应用")) {
            return "app";
        }
        // No rule matched; callers treat AUTO as "ask the next source".
        return AUTO;
    }

    /**
     * Maps a gesture type name to its icon. "rotate" and "right" share the right-rotation icon,
     * and null or unknown types get the click icon.
     */
    public static int getGestureIconRes(String gestureType) {
        if ("enter".equals(gestureType)) {
            return R.drawable.ic_layers;
        }
        if ("double".equals(gestureType)) {
            return R.drawable.ic_double;
        }
        if ("long".equals(gestureType)) {
            return R.drawable.ic_hold;
        }
        if ("rotate".equals(gestureType)) {
            return R.drawable.ic_rotate_right;
        }
        if ("left".equals(gestureType)) {
            return R.drawable.ic_rotate_left;
        }
        if ("right".equals(gestureType)) {
            return R.drawable.ic_rotate_right;
        }
        if ("sticker".equals(gestureType)) {
            return R.drawable.ic_sticker;
        }
        return R.drawable.ic_click;
    }

    /**
     * Maps an action code to a table key by testing exact codes and the shown helper predicates in
     * order; the first hit wins. It never returns AUTO, so callers always get a concrete key.
     */
    public static String mapCodeToKey(String code) {
        // The playback check runs before the null check, so the null case below only applies when
        // that check does not claim the code.
        if (PlaybackUri.isKnown(code)) {
            return "music";
        }
        if (code == null) {
            return "device";
        }
        // Play-type actions are tested before stop actions and before the plain media codes.
        if ("cabin_audio_play".equals(code) || AudioFunctions.isOutsideTalkAction(code) || ActionNames.isPlayAction(code)) {
            return "play";
        }
        if (AudioFunctions.isStopAction(code)) {
            return "pause";
        }
        if ("VOLUME".equals(code) || "VOLUME_UP".equals(code) || "VOLUME_DOWN".equals(code)) {
            return "volume";
        }
        if ("MUTE".equals(code) || "media-mute-on".equals(code) || "media-mute-off".equals(code)) {
            return "mute";
        }
        if ("PLAY_PAUSE".equals(code)) {
            return "play";
        }
        if ("NEXT".equals(code)) {
            return "next";
        }
        if ("PREV".equals(code)) {
            return "prev";
        }
        if ("HVAC_TEMP".equals(code) || "HVAC_TEMP_UP".equals(code) || "HVAC_TEMP_DOWN".equals(code)) {
            return "temperature";
        }
        if ("HVAC_FAN".equals(code) || "HVAC_FAN_UP".equals(code) || "HVAC_FAN_DOWN".equals(code)) {
            return "fan";
        }
        if ("HVAC_POWER".equals(code)) {
            return "power";
        }
        if ("DRIVE_MODE".equals(code)) {
            return "drive";
        }
        if ("SELECTOR".equals(code)) {
            return "layers";
        }
        if ("FOG".equals(code)) {
            return "fog";
        }
        if ("HAZARD".equals(code)) {
            return "hazard";
        }
        if ("LINGSHI_MARK".equals(code)) {
            return "lingshi";
        }
        // The helper predicates here are consulted in turn after the literal codes, so a literal
        // code listed above takes precedence over them.
        if (FunctionCenter.isKnownAction(code)) {
            return "dingding";
        }
        if (AccountStore.isSupportedAction(code)) {
            return "light";
        }
        if ("app-home".equals(code)) {
            return "home";
        }
        // App toggles are recognised by their "app-toggle:" prefix, other app codes through
        // CapabilityStore.
        if (code.startsWith("app-toggle:") || CapabilityStore.isAppKey(code)) {
            return "app";
        }
        // Unrecognised codes map to "device", which counts as neutral, so resolvers prefer any
        // text-derived key over it.
        return "device";
    }
}
