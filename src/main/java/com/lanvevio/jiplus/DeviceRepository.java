/*
 * Keeps every setting of the app in one SharedPreferences file, "startx_store", which lives in
 * device-protected storage from API 24 on. It holds the saved device profiles, per-device settings
 * whose keys end in deviceSuffix(mac), selector geometry scoped to the current selector style
 * through prefKey, scenes and their flow steps, and overlay-menu options stored as JSON objects
 * keyed by the normalized device key. The constructor must run first: it chooses the store, copies
 * old data into it, and seeds defaults through migrateDefaults before any getter is used. Several
 * getters write as they read: loadClampedInt seeds scoped keys, and loadProfiles creates the
 * profile list. Revision counters let callers detect that a device's state changed since they last
 * read it. exportSettings and importConfig move the same data to and from one JSON object.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceRepository {
    /**
     * Public ids that are written to and compared against stored values. Several groups further
     * down repeat the same literals under other names, and each constant is its own literal, so
     * changing one does not change its twin.
     */
    public static final String KNOB_KIND = "knob";
    public static final String STICKER_KIND = "sticker";
    public static final String MI_KIND = "mi";
    public static final String LYNK_KIND = "lynk";
    public static final String ZEEKR_KIND = "zeekr";
    public static final String MI_SHORT_KEY = "mi";
    public static final String GEELY_KIND = "geely";
    public static final String BLUE_THEME = "blue";
    public static final String GOLD_THEME = "gold";
    public static final String ORANGE_THEME = "orange";
    public static final String PINK_THEME = "pink";
    public static final String AUTO_MODE = "auto";
    public static final String LIGHT_MODE = "light";
    public static final String DARK_MODE = "dark";
    public static final String NONE_KEY = "NONE";
    public static final String VOLUME_KEY = "VOLUME";
    public static final String VOLUME_UP_KEY = "VOLUME_UP";
    public static final String VOLUME_DOWN_KEY = "VOLUME_DOWN";
    public static final String MUTE = "MUTE";
    public static final String PLAY_PAUSE_ACTION = "PLAY_PAUSE";
    public static final String NEXT_KEY = "NEXT";
    public static final String PREV_KEY = "PREV";
    public static final String LINGSHI_MARK_ACTION = "LINGSHI_MARK";
    public static final String SIDANDE_POWER_KEY = "SIDANDE_POWER";
    public static final String SIDANDE_TEMPERATURE_FUNCTION = "SIDANDE_TEMPERATURE";
    public static final String SIDANDE_COLOR_KEY = "SIDANDE_COLOR";
    public static final String SIDANDE_EFFECT_KEY = "SIDANDE_EFFECT";
    public static final String SURCAM_START_ACTION = "SURCAM_START";
    public static final String SURCAM_STOP_ACTION = "SURCAM_STOP";
    public static final String SURCAM_MARK_ACTION = "SURCAM_MARK";
    public static final String SURCAM_RAIN_ON_ACTION = "SURCAM_RAIN_ON";
    public static final String SURCAM_RAIN_OFF_ACTION = "SURCAM_RAIN_OFF";
    public static final String SURCAM_REAR_SHOW_ACTION = "SURCAM_REAR_SHOW";
    public static final String SURCAM_REAR_HIDE_ACTION = "SURCAM_REAR_HIDE";
    public static final String ACTION_HVAC_TEMP = "HVAC_TEMP";
    public static final String ACTION_HVAC_TEMP_UP = "HVAC_TEMP_UP";
    public static final String ACTION_HVAC_TEMP_DOWN = "HVAC_TEMP_DOWN";
    public static final String ACTION_HVAC_FAN = "HVAC_FAN";
    public static final String ACTION_HVAC_FAN_UP = "HVAC_FAN_UP";
    public static final String ACTION_HVAC_FAN_DOWN = "HVAC_FAN_DOWN";
    public static final String HVAC_POWER_KEY = "HVAC_POWER";
    public static final String DRIVE_MODE_KEY = "DRIVE_MODE";
    public static final String HAZARD_KEY = "HAZARD";
    public static final String FOG_KEY = "FOG";
    public static final String FOG_STROBE_KEY = "FOG_STROBE";
    public static final String TOAST_ACTION = "TOAST";

    public static final String SELECTOR_KEY = "SELECTOR";
    public static final String FUNCTION_PREFIX = "fn:";
    public static final String VAR_PREFIX = "var:";
    public static final String ALWAYS_MODE = "always";
    public static final String EVCC_KEY = "evcc";
    public static final String PROPERTY_KEY = "property";
    public static final String SELECTOR_ITEM_KEY = "selector_item";
    public static final String VARIABLE_KEY = "variable";
    public static final String CLICK_GESTURE = "click";
    public static final String DOUBLE_GESTURE = "double";
    public static final String LONG_GESTURE = "long";
    public static final String ROTATE_GESTURE = "rotate";
    public static final String LEFT_GESTURE = "left";
    public static final String RIGHT_GESTURE = "right";
    public static final String STICKER_GESTURE = "sticker";
    public static final String ENTER_MODE = "enter";
    public static final String MANUAL_MODE = "manual";
    public static final String DIRECT_MODE = "direct";
    public static final String FUNCTIONS = "functions";
    public static final String LEGACY_MODE = "legacy";
    public static final String AUTO_BRAND = "auto";
    public static final String LYNK_BRAND = "lynk";
    public static final String ZEEKR_BRAND = "zeekr";
    public static final String STICKER_BRAND = "sticker";
    public static final String UNIVERSAL_BRAND = "universal";
    public static final String MI_KEY = "mi";
    public static final String MI_EIGHT_KEY = "mi_eight";
    public static final String KNOB_X_KEY = "knob_x";
    public static final String MI_KNOB_KEY = "mi_knob";
    public static final String MI_BUTTON_KEY = "mi_button";
    public static final String STEERING_LEFT_BRAND = "steering_left";
    public static final String STEERING_RIGHT_BRAND = "steering_right";
    public static final int MAX_COUNT = 32;
    public static final String CLASSIC_LAYOUT = "classic";
    public static final String BOARD_LAYOUT = "board";
    public static final String DOCK_LAYOUT = "dock";
    public static final String SHOWCASE_LAYOUT = "showcase";
    public static final String STAGE_LAYOUT = "stage";
    public static final String STAGE_FIT_SIZE_KEY = "stage_fit_size";
    public static final String STAGE_FIT_GAP_KEY = "stage_fit_gap";
    public static final String STAGE_FIT_FONT_KEY = "stage_fit_font";
    public static final String BREATH_EFFECT = "breath";
    public static final String DUAL_EFFECT = "dual";
    public static final String SOLID_EFFECT = "solid";
    public static final String CENTER_LAYOUT = "center";
    public static final String SIDE_POSITION = "side";
    public static final String BOTTOM_POSITION = "bottom";
    public static final String CORNER_LAYOUT = "corner";
    public static final String FOCUS_LAYOUT = "focus";
    public static final String CARDS_LAYOUT = "cards";
    public static final String LYNK08_SKIN = "lynk08";
    public static final String LAFERRARI_SKIN = "laferrari";
    public static final String AVENTADOR_SKIN = "aventador";
    public static final String BUGATTI_SKIN = "bugatti";
    public static final String BUGATTI_SHOW_SKIN = "bugatti_show";
    public static final String BUGATTI_MUSE_SKIN = "bugatti_muse";
    public static final String BUGATTI_ROUGE_SKIN = "bugatti_rouge";
    public static final String MCLAREN_P1_SKIN = "mclaren_p1";
    public static final String PORSCHE_918_SKIN = "porsche_918";
    public static final String ASTON_VALKYRIE_SKIN = "aston_valkyrie";
    public static final String KOENIGSEGG_JESKO_SKIN = "koenigsegg_jesko";
    public static final String PAGANI_HUAYRA_SKIN = "pagani_huayra";
    public static final String NATIONAL_LYNK08_SKIN = "national_lynk08";
    public static final String NATIONAL_GALAXY_E5_SKIN = "national_galaxy_e5";
    public static final String NATIONAL_GALAXY_L6_SKIN = "national_galaxy_l6";
    public static final String NATIONAL_LYNK_Z20_SKIN = "national_lynk_z20";
    public static final String NATIONAL_GALAXY_L7_SKIN = "national_galaxy_l7";
    public static final String NATIONAL_GALAXY_E8_SKIN = "national_galaxy_e8";
    public static final String NATIONAL_LYNK_Z10_SKIN = "national_lynk_z10";

    public static final String NATIONAL_LYNK07_SKIN = "national_lynk07";
    public static final String NATIONAL_LYNK06_SKIN = "national_lynk06";
    public static final String CLASSIC_SKIN = "classic";
    public static final String NEON_GLASS_SKIN = "neon_glass";
    public static final String SOFT_COCKPIT_SKIN = "soft_cockpit";
    public static final String CYBER_METAL_SKIN = "cyber_metal";
    public static final String LUMEN_FLOW_SKIN = "lumen_flow";
    public static final String AURORA_LIFE_SKIN = "aurora_life";
    public static final String GODDESS_CARD_SKIN = "goddess_card";
    public static final String GLASS_LIGHT_SKIN = "glass_light";
    public static final String GLASS_DARK_SKIN = "glass_dark";
    public static final String GLASS_QUIET_SKIN = "glass_quiet";
    public static final String NIGHT_FUNCTION_SKIN = "night_function";
    public static final String CHROMA_CONTROL_SKIN = "chroma_control";
    public static final String MIDAUTUMN_CARD_SKIN = "midautumn_card";
    public static final String NATIONAL_CARD_SKIN = "national_card";
    public static final String DUSK_GOLD_SKIN = "dusk_gold";
    public static final String CREAM_SUN_SKIN = "cream_sun";
    public static final String GLACIER_REALM_SKIN = "glacier_realm";
    public static final String CHAMPAGNE_SKIN = "champagne";
    public static final String MOCHA_LEATHER_SKIN = "mocha_leather";
    public static final String PEACH_CORAL_SKIN = "peach_coral";
    public static final String GRAPHITE_BIZ_SKIN = "graphite_biz";
    public static final String MATCHA_BREEZE_SKIN = "matcha_breeze";
    public static final String SAKURA_BLOOM_SKIN = "sakura_bloom";
    public static final String NEBULA_SPACE_SKIN = "nebula_space";
    public static final String NIGHT_PRO_THEME = "night_pro";
    public static final String GOLD_PRO_THEME = "gold_pro";
    public static final String LUXE_THEME = "luxe";
    public static final String EASY_THEME = "easy";
    public static final String GLOW_THEME = "glow";
    public static final String MIST_THEME = "mist";
    public static final String CARBON_THEME = "carbon";
    public static final String NEON_PRO_THEME = "neon_pro";
    public static final String CREAM_PRO_THEME = "cream_pro";
    public static final String MINT_THEME = "mint";
    public static final String MIDAUTUMN_THEME = "midautumn";
    public static final String NATIONAL_THEME = "national";
    public static final String SUNSET_THEME = "sunset";
    public static final String SAKURA_THEME = "sakura";
    public static final String NEBULA_THEME = "nebula";
    public static final String MATCHA_THEME = "matcha";
    public static final String GLACIER_THEME = "glacier";
    public static final String GRAPHITE_THEME = "graphite";
    public static final String MOCHA_THEME = "mocha";
    public static final String PEACH_THEME = "peach";
    public static final String AUTO_THEME = "auto";
    public static final String LIGHT_THEME = "light";
    public static final String DARK_THEME = "dark";
    public static final int PANEL_MARGIN_X = 12;
    public static final int PANEL_MARGIN_Y = 12;
    public static final int PANEL_ALPHA = 200;
    public static final String BAR_PANEL = "bar";
    public static final String FOCUS_PANEL = "focus";
    public static final String DOCK_PANEL = "dock";
    public static final String RAIL_PANEL = "rail";
    public static final String HUD_PANEL = "hud";
    public static final String ARC_PANEL = "arc";
    public static final String RING_PANEL = "ring";
    public static final String TEXT_SLIM = "slim";
    public static final String TEXT_STANDARD = "standard";
    public static final String TEXT_BOLD = "bold";
    public static final String AUTO_STYLE = "auto";
    public static final String LIGHT_STYLE = "light";
    public static final String DARK_STYLE = "dark";
    public static final String FLYME_STYLE = "flyme";
    public static final String FLAT_STYLE = "flat";
    public static final String OUTLINE_STYLE = "outline";
    public static final String GLOW_STYLE = "glow";
    public static final String GLASS_STYLE = "glass";
    public static final String GRADIENT_STYLE = "gradient";
    public static final String SOFT_STYLE = "soft";
    public static final String TOAST_CHANNEL = "toast";
    public static final String CONTROL_CHANNEL = "control";
    public static final String SYSTEM_TOAST_CHANNEL = "system_toast";
    public static final String MEDIA_CHANNEL = "media";
    public static final String NAVIGATION_CHANNEL = "navigation";
    public static final String ASSISTANT_CHANNEL = "assistant";
    public static final String NOTIFICATION_CHANNEL = "notification";
    public static final String ALARM_CHANNEL = "alarm";
    public static final String VOICE_CALL_CHANNEL = "voice_call";
    public static final String ACCESSIBILITY_CHANNEL = "accessibility";

    /**
     * The gesture triggers normalizeGesture accepts, besides event names and the "manual" and
     * "enter" triggers; any other trigger is rewritten to "click".
     */
    public static final String[] FLOW_TRIGGERS = {CLICK_GESTURE, DOUBLE_GESTURE, LONG_GESTURE, ROTATE_GESTURE, LEFT_GESTURE, RIGHT_GESTURE, STICKER_GESTURE};

    // Button style ids; BUTTON_LABELS holds their display names at the same index.
    public static final String[] BRANDS = {
            AUTO_BRAND,
            LYNK_BRAND,
            ZEEKR_BRAND,
            STICKER_BRAND,
            UNIVERSAL_BRAND,
            MI_KEY,
            MI_EIGHT_KEY,
            KNOB_X_KEY,
            MI_KNOB_KEY,
            MI_BUTTON_KEY,
            STEERING_LEFT_BRAND,
            STEERING_RIGHT_BRAND
    };

    /**
     * getModelIcon and normalizeBrand work on the ids in BRANDS; a lookup that reads a label at a
     * BRANDS index needs both arrays to stay the same length and in the same order.
     */
    public static final String[] BUTTON_LABELS = {
            "自动",
            "领克旋钮",
            "极氪旋钮",
            "灵动贴",
            "万能旋钮",
            "米家磁吸",
            "八键开关",
            "吉+ 标志",
            "四键旋钮图示",
            "蓝牙按键图示",
            "方向盘左侧图示",
            "方向盘右侧图示"
    };

    // Action codes; ACTION_LABELS holds their display names at the same index.
    public static final String[] ACTION_CODES = {
            NONE_KEY,
            SELECTOR_KEY,
            VOLUME_KEY,
            "VOLUME_UP",
            "VOLUME_DOWN",
            MUTE,
            PLAY_PAUSE_ACTION,
            NEXT_KEY,
            PREV_KEY,
            ACTION_HVAC_TEMP,
            "HVAC_TEMP_UP",
            "HVAC_TEMP_DOWN",
            ACTION_HVAC_FAN,
            "HVAC_FAN_UP",
            "HVAC_FAN_DOWN",
            HVAC_POWER_KEY,
            DRIVE_MODE_KEY,
            FOG_KEY,
            HAZARD_KEY,
            LINGSHI_MARK_ACTION,
            SURCAM_START_ACTION,
            SURCAM_STOP_ACTION,
            SURCAM_MARK_ACTION,
            SURCAM_RAIN_ON_ACTION,
            SURCAM_RAIN_OFF_ACTION,
            SURCAM_REAR_SHOW_ACTION,
            SURCAM_REAR_HIDE_ACTION,
            SIDANDE_POWER_KEY,
            SIDANDE_TEMPERATURE_FUNCTION,
            SIDANDE_COLOR_KEY,
            SIDANDE_EFFECT_KEY
    };

    /**
     * describeCommand finds a code in ACTION_CODES and returns the label at the same index, so
     * adding an entry to only one of the two arrays shifts every later label.
     */
    public static final String[] ACTION_LABELS = {
            "无动作",
            "打开功能选择器",
            "音量",
            "音量+",
            "音量-",
            "静音切换",
            "播放/暂停",
            "下一曲",
            "上一曲",
            "空调温度",
            "空调温度+",
            "空调温度-",
            "空调档位",
            "风速+",
            "风速-",
            "空调开关",
            "驾驶模式",
            "雾灯",
            "双闪",
            "灵视一键标记",
            "盯盯车开始录制",
            "盯盯车停止录制",
            "盯盯车标记录像",
            "盯盯车开启雨夜",
            "盯盯车关闭雨夜",
            "盯盯车显示后视镜",
            "盯盯车隐藏后视镜",
            "流光 190 开关",
            "流光 190 色温",
            "流光 190 色彩",
            "流光 190 光效"
    };

    // Layout ids; LAYOUT_DESCRIPTIONS and LAYOUT_HINTS follow the same order.
    public static final String[] LAYOUT_MODES = {
            CENTER_LAYOUT,
            SIDE_POSITION,
            BOTTOM_POSITION,
            CORNER_LAYOUT,
            FOCUS_LAYOUT
    };

    /**
     * normalizePosition accepts the ids in LAYOUT_MODES plus "cards"; these descriptions and the
     * hints below are read by position in the same order.
     */
    public static final String[] LAYOUT_DESCRIPTIONS = {
            "居中横条",
            "侧边选择",
            "贴底大数值",
            "角落列表",
            "中置焦点卡片"
    };

    /**
     * One hint per layout id in LAYOUT_MODES order; keep all three arrays the same length.
     */
    public static final String[] LAYOUT_HINTS = {
            "现有单排，选中 Flyme 蓝，调节用粗蓝条",
            "左边选功能，底部大数值调节",
            "底部同一位置，先选功能再调数值",
            "角落小卡片，挡导航最少",
            "屏幕正中大气卡片，一眼看清当前功能"
    };

    /**
     * normalizeCarSkin keeps only these ids and falls back to the first one, and getCarSkinLabel
     * reads THEME_LABELS_ZH at the same index, so this array and the label array must grow
     * together.
     */
    public static final String[] CAR_SKIN_IDS = {
            LYNK08_SKIN,
            LAFERRARI_SKIN,
            AVENTADOR_SKIN,
            BUGATTI_SKIN,
            BUGATTI_SHOW_SKIN,
            BUGATTI_MUSE_SKIN,
            BUGATTI_ROUGE_SKIN,
            MCLAREN_P1_SKIN,
            PORSCHE_918_SKIN,
            ASTON_VALKYRIE_SKIN,
            KOENIGSEGG_JESKO_SKIN,
            PAGANI_HUAYRA_SKIN,
            NATIONAL_LYNK08_SKIN,
            NATIONAL_GALAXY_E5_SKIN,
            NATIONAL_GALAXY_L6_SKIN,
            NATIONAL_LYNK_Z20_SKIN,
            NATIONAL_GALAXY_L7_SKIN,
            NATIONAL_GALAXY_E8_SKIN,
            NATIONAL_LYNK_Z10_SKIN,
            NATIONAL_LYNK07_SKIN,
            NATIONAL_LYNK06_SKIN,
            "daily_galaxy_a7_pearl_white",
            "daily_galaxy_a7_obsidian_black",
            "daily_galaxy_a7_liquid_silver",
            "daily_galaxy_a7_red",
            "daily_galaxy_e5_pearl_white",
            "daily_galaxy_e5_obsidian_black",
            "daily_galaxy_e5_liquid_silver",
            "daily_galaxy_l6_pearl_white",
            "daily_galaxy_l6_obsidian_black",
            "daily_galaxy_l6_liquid_silver",
            "daily_galaxy_l7_pearl_white",
            "daily_galaxy_l7_obsidian_black",
            "daily_galaxy_l7_liquid_silver",
            "daily_galaxy_xy8_pearl_white",
            "daily_galaxy_xy8_obsidian_black",
            "daily_galaxy_xy8_liquid_silver",
            "daily_boyue_l_pearl_white",
            "daily_boyue_l_obsidian_black",
            "daily_boyue_l_liquid_silver",
            "daily_lynk06emp_pearl_white",
            "daily_lynk06emp_obsidian_black",
            "daily_lynk06emp_liquid_silver",
            "daily_lynk07emp_pearl_white",
            "daily_lynk07emp_obsidian_black",
            "daily_lynk07emp_liquid_silver",
            "daily_lynk07gt_pearl_white",
            "daily_lynk07gt_obsidian_black",
            "daily_lynk07gt_liquid_silver",
            "daily_lynk08_pearl_white",
            "daily_lynk08_obsidian_black",
            "daily_lynk08_liquid_silver",
            "daily_lynk10emp_pearl_white",
            "daily_lynk10emp_obsidian_black",
            "daily_lynk10emp_liquid_silver",
            "daily_lynk10ev_pearl_white",
            "daily_lynk10ev_obsidian_black",
            "daily_lynk10ev_liquid_silver",
            "daily_lynk10jia_pearl_white",
            "daily_lynk10jia_obsidian_black",
            "daily_lynk10jia_liquid_silver",
            "daily_lynk20_pearl_white",
            "daily_lynk20_obsidian_black",
            "daily_lynk20_liquid_silver",
            "daily_lynk20_aurora_purple",
            "daily_lynk20_original_lavender",
            "daily_lynk900_pearl_white",
            "daily_lynk900_obsidian_black",
            "daily_lynk900_liquid_silver",
            "daily_lynk900_matte_black",
            "daily_lynk900_red",
            "daily_lynk900l_pearl_white",
            "daily_lynk900l_obsidian_black",
            "daily_lynk900l_liquid_silver",
            "daily_lynk900l_cement_gray",
            "daily_lynk900l_red",
            "daily_lynk_z20_pearl_white",
            "daily_lynk_z20_obsidian_black",
            "daily_lynk_z20_liquid_silver"
    };

    /**
     * The preferences file name; the constructor and the static readers spell out the same literal
     * instead of reading this constant.
     */
    private static final String STARTX_STORE_NAME = "startx_store";

    /**
     * Cache for getStartxString: the application context the cached store belongs to, and that
     * store. Both are rebuilt when a different application context arrives.
     */
    private static Context APP_CONTEXT;
    private static SharedPreferences SETTINGS_PREFS;
    public static final String NATIONAL_LYNK_Z10 = "national_lynk_z10";
    public static final String CLASSIC_STYLE = "classic";
    public static final int LAYOUT_MODE_COUNT_B = 12;
    public static final int DEFAULT_DELAY_MS = 200;
    public static final String BUGATTI = "bugatti";
    public static final String BRAND_KOENIGSEGG_JESKO = "koenigsegg_jesko";

    /**
     * One saved device profile as rebuilt from the "device_profiles" JSON list. The constructor
     * fills every field, so readers never see a null name, kind, firmware or brand.
     */
    public static final class DeviceInfo {
        public String mac;
        public String name;
        public String kind;
        public String firmware;
        public String brand;
        public String deviceId;

        public DeviceInfo(String macValue, String nameValue, String kindValue, String firmwareValue, String brandValue) {
            // The key is trimmed and upper-cased, so "ab:cd" and " AB:CD " refer to the same
            // profile.
            this.mac = normalizeKey(macValue);
            this.name = nameValue == null ? "" : nameValue.trim();
            // A missing or empty kind counts as a knob, which is also what getKind falls back to.
            this.kind = kindValue == null || kindValue.length() == 0 ? "knob" : kindValue;
            this.firmware = firmwareValue != null ? firmwareValue.trim() : "";
            // An empty brand is derived from the trimmed name and kind by the static resolveBrand,
            // so profiles stored before the brand field existed still get one.
            this.brand = brandValue == null || brandValue.length() == 0 ? resolveBrand(this.name, this.kind) : brandValue;
            // The BLE-style id is derived from the key, not stored: "ab:cd" becomes "ble-abcd",
            // and an empty key gives "".
            this.deviceId = toBleName(this.mac);
        }
    }

    /**
     * Display labels index-aligned with CAR_SKIN_IDS; getCarSkinLabel reads entry i for id i and
     * uses entry 0 for unknown ids.
     */
    public static final String[] THEME_LABELS_ZH = {"\u9886\u514b 08", "\u6cd5\u62c9\u5229 \u00b7 \u62c9\u6cd5",
            "\u5170\u535a\u57fa\u5c3c \u00b7 \u5927\u725b", "\u5e03\u52a0\u8fea \u00b7 \u6ce2\u5229\u5fb7",
            "\u5e03\u52a0\u8fea \u00b7 \u5c55\u5385", "\u5e03\u52a0\u8fea \u00b7 \u98ce\u5c1a",
            "\u5e03\u52a0\u8fea \u00b7 \u7ea2\u88f3", "\u8fc8\u51ef\u4f26 \u00b7 P1", "\u4fdd\u65f6\u6377 \u00b7 918",
            "\u963f\u65af\u987f\u9a6c\u4e01 \u00b7 \u5973\u6b66\u795e", "\u79d1\u5c3c\u8d5b\u514b \u00b7 Jesko",
            "\u5e15\u52a0\u5c3c \u00b7 \u98ce\u795e", "\u5c71\u6cb3\u6b63\u7ea2 \u00b7 \u9886\u514b 08",
            "\u5c71\u6cb3\u6b63\u7ea2 \u00b7 \u94f6\u6cb3 E5", "\u5c71\u6cb3\u6b63\u7ea2 \u00b7 \u94f6\u6cb3 L6",
            "\u5c71\u6cb3\u6b63\u7ea2 \u00b7 \u9886\u514b Z20", "\u5c71\u6cb3\u6b63\u7ea2 \u00b7 \u94f6\u6cb3 L7",
            "\u5c71\u6cb3\u6b63\u7ea2 \u00b7 \u94f6\u6cb3 E8", "\u5c71\u6cb3\u6b63\u7ea2 \u00b7 \u9886\u514b Z10",
            "\u5c71\u6cb3\u6b63\u7ea2 \u00b7 \u9886\u514b 07", "\u5c71\u6cb3\u6b63\u7ea2 \u00b7 \u9886\u514b 06",
            "\u73cd\u73e0\u767d \u00b7 \u94f6\u6cb3 A7", "\u66dc\u77f3\u9ed1 \u00b7 \u94f6\u6cb3 A7",
            "\u6db2\u6001\u94f6 \u00b7 \u94f6\u6cb3 A7", "\u4e2d\u56fd\u7ea2 \u00b7 \u94f6\u6cb3 A7",
            "\u73cd\u73e0\u767d \u00b7 \u94f6\u6cb3 E5", "\u66dc\u77f3\u9ed1 \u00b7 \u94f6\u6cb3 E5",
            "\u6db2\u6001\u94f6 \u00b7 \u94f6\u6cb3 E5", "\u73cd\u73e0\u767d \u00b7 \u94f6\u6cb3 L6",
            "\u66dc\u77f3\u9ed1 \u00b7 \u94f6\u6cb3 L6", "\u6db2\u6001\u94f6 \u00b7 \u94f6\u6cb3 L6",
            "\u73cd\u73e0\u767d \u00b7 \u94f6\u6cb3 L7", "\u66dc\u77f3\u9ed1 \u00b7 \u94f6\u6cb3 L7",
            "\u6db2\u6001\u94f6 \u00b7 \u94f6\u6cb3 L7", "\u73cd\u73e0\u767d \u00b7 \u661f\u8000 8",
            "\u66dc\u77f3\u9ed1 \u00b7 \u661f\u8000 8", "\u6db2\u6001\u94f6 \u00b7 \u661f\u8000 8",
            "\u73cd\u73e0\u767d \u00b7 \u535a\u8d8a L", "\u66dc\u77f3\u9ed1 \u00b7 \u535a\u8d8a L",
            "\u6db2\u6001\u94f6 \u00b7 \u535a\u8d8a L", "\u73cd\u73e0\u767d \u00b7 \u9886\u514b 06 EM-P",
            "\u66dc\u77f3\u9ed1 \u00b7 \u9886\u514b 06 EM-P", "\u6db2\u6001\u94f6 \u00b7 \u9886\u514b 06 EM-P",
            "\u73cd\u73e0\u767d \u00b7 \u9886\u514b 07 EM-P", "\u66dc\u77f3\u9ed1 \u00b7 \u9886\u514b 07 EM-P",
            "\u6db2\u6001\u94f6 \u00b7 \u9886\u514b 07 EM-P", "\u73cd\u73e0\u767d \u00b7 \u9886\u514b 07 GT",
            "\u66dc\u77f3\u9ed1 \u00b7 \u9886\u514b 07 GT", "\u6db2\u6001\u94f6 \u00b7 \u9886\u514b 07 GT",
            "\u73cd\u73e0\u767d \u00b7 \u9886\u514b 08", "\u66dc\u77f3\u9ed1 \u00b7 \u9886\u514b 08",
            "\u6db2\u6001\u94f6 \u00b7 \u9886\u514b 08", "\u73cd\u73e0\u767d \u00b7 \u9886\u514b 10 EM-P",
            "\u66dc\u77f3\u9ed1 \u00b7 \u9886\u514b 10 EM-P", "\u6db2\u6001\u94f6 \u00b7 \u9886\u514b 10 EM-P",
            "\u73cd\u73e0\u767d \u00b7 \u9886\u514b 10 \u7eaf\u7535",
            "\u66dc\u77f3\u9ed1 \u00b7 \u9886\u514b 10 \u7eaf\u7535",
            "\u6db2\u6001\u94f6 \u00b7 \u9886\u514b 10 \u7eaf\u7535", "\u73cd\u73e0\u767d \u00b7 \u9886\u514b 10+",
            "\u66dc\u77f3\u9ed1 \u00b7 \u9886\u514b 10+", "\u6db2\u6001\u94f6 \u00b7 \u9886\u514b 10+",
            "\u73cd\u73e0\u767d \u00b7 \u9886\u514b 20", "\u66dc\u77f3\u9ed1 \u00b7 \u9886\u514b 20",
            "\u6db2\u6001\u94f6 \u00b7 \u9886\u514b 20", "\u6781\u5149\u7d2b \u00b7 \u9886\u514b 20",
            "\u539f\u5382\u85b0\u8863\u7d2b \u00b7 \u9886\u514b 20", "\u73cd\u73e0\u767d \u00b7 \u9886\u514b 900",
            "\u66dc\u77f3\u9ed1 \u00b7 \u9886\u514b 900", "\u6db2\u6001\u94f6 \u00b7 \u9886\u514b 900",
            "\u54d1\u5149\u9ed1 \u00b7 \u9886\u514b 900", "\u4e2d\u56fd\u7ea2 \u00b7 \u9886\u514b 900",
            "\u73cd\u73e0\u767d \u00b7 \u9886\u514b 900L", "\u66dc\u77f3\u9ed1 \u00b7 \u9886\u514b 900L",
            "\u6db2\u6001\u94f6 \u00b7 \u9886\u514b 900L", "\u6c34\u6ce5\u7070 \u00b7 \u9886\u514b 900L",
            "\u4e2d\u56fd\u7ea2 \u00b7 \u9886\u514b 900L", "\u73cd\u73e0\u767d \u00b7 \u9886\u514b Z20",
            "\u66dc\u77f3\u9ed1 \u00b7 \u9886\u514b Z20", "\u6db2\u6001\u94f6 \u00b7 \u9886\u514b Z20"};
    /**
     * Card theme ids. normalizeCardStyle, normalizeClassicSkin and isKnownDeviceId check against
     * this list, and getCardLabel reads THEME_LABELS_CARD at the same index.
     */
    public static final String[] THEME_IDS = {"classic", "neon_glass", "soft_cockpit", "cyber_metal", "lumen_flow",
            "aurora_life", "goddess_card", "glass_light", "glass_dark", "glass_quiet", "night_function",
            "chroma_control", "midautumn_card", "national_card", "dusk_gold", "cream_sun", "glacier_realm", "champagne",
            "mocha_leather", "peach_coral", "graphite_biz", "matcha_breeze", "sakura_bloom", "nebula_space"};
    /**
     * Labels for THEME_IDS in the same order; getCardLabel falls back to the first.
     */
    public static final String[] THEME_LABELS_CARD = {"\u5f69\u8272\u7ad6\u5361", "\u9713\u8679\u73bb\u7483",
            "\u67d4\u5149\u5ea7\u8231", "\u8d5b\u535a\u91d1\u5c5e", "\u6d41\u5149\u667a\u9a7e",
            "\u7409\u7483\u751f\u6d3b", "\u5973\u795e\u5361\u7247", "\u6d45\u8272\u73bb\u7483",
            "\u6df1\u8272\u73bb\u7483", "\u6781\u7b80\u73bb\u7483", "\u591c\u8272\u529f\u80fd",
            "\u5f69\u73bb\u667a\u63a7", "\u4e2d\u79cb\u00b7\u6708\u591c\u91d1\u6842",
            "\u56fd\u5e86\u00b7\u5c71\u6cb3\u6b63\u7ea2", "\u665a\u971e\u938f\u91d1", "\u5976\u6cb9\u6696\u9633",
            "\u51b0\u5ddd\u4e4b\u5883", "\u9999\u69df\u91d1", "\u6469\u5361\u76ae\u9769", "\u871c\u6843\u73ca\u745a",
            "\u77f3\u58a8\u5546\u52a1", "\u62b9\u8336\u6e05\u98ce", "\u6a31\u82b1\u521d\u7efd",
            "\u6df1\u7a7a\u661f\u4e91"};

    /**
     * Skins for the adjust panel. normalizeSkin maps anything outside this list to "night_pro",
     * and isProStyle tests membership.
     */
    public static final String[] SKINS = {"night_pro", "gold_pro", "luxe", "easy", "glow", "mist", "carbon", "neon_pro",
            "cream_pro", "mint", "midautumn", "national", "sunset", "sakura", "nebula", "matcha", "glacier", "graphite",
            "mocha", "peach"};
    /**
     * Descriptions read by getSkinName at the index of the skin in SKINS; both arrays must stay
     * aligned.
     */
    public static final String[] THEME_DESCRIPTIONS = {"\u591c\u822a\u9ad8\u7ea7", "\u938f\u91d1\u9ad8\u7ea7",
            "\u8f7b\u5962\u8d28\u611f", "\u7b80\u5355\u4ece\u5bb9", "\u591c\u95f4\u6c1b\u56f4",
            "\u6d45\u8272\u6781\u7b80", "\u8fd0\u52a8\u78b3\u9ed1", "\u9752\u9713\u9ad8\u7ea7",
            "\u6696\u9633\u5976\u6cb9", "\u8584\u8377\u9752\u91ce", "\u4e2d\u79cb\u00b7\u6708\u591c\u91d1\u6842",
            "\u56fd\u5e86\u00b7\u5c71\u6cb3\u6b63\u7ea2", "\u665a\u971e\u843d\u65e5", "\u6a31\u82b1\u521d\u7efd",
            "\u6df1\u7a7a\u661f\u4e91", "\u62b9\u8336\u521d\u96ea", "\u51b0\u5ddd\u84dd\u8c03",
            "\u77f3\u58a8\u5546\u52a1", "\u6469\u5361\u76ae\u9769", "\u871c\u6843\u73ca\u745a"};
    /**
     * Selector styles that normalizeFocusStyle accepts; an unknown or null style becomes "focus",
     * the first entry here.
     */
    public static final String[] FOCUS_STYLE_IDS = {"focus", "bar", "dock", "rail", "hud", "arc", "ring"};
    /**
     * Labels in FOCUS_STYLE_IDS order; getLayoutPreset and styleLabel fall back to the first one.
     */
    public static final String[] FOCUS_STYLE_LABELS = {"\u4e2d\u7f6e\u7126\u70b9\u5361\u7247", "\u9876\u90e8\u529f\u80fd\u6a2a\u6761",
            "\u5e95\u90e8 Dock", "\u53f3\u4fa7\u7ad6\u8f68", "\u8ff7\u4f60\u89d2\u6807",
            "\u5e95\u90e8\u6247\u533a\u76d8", "\u73af\u5f62\u6247\u533a\u76d8"};
    /**
     * One description per selector style in FOCUS_STYLE_IDS order.
     */
    public static final String[] FOCUS_STYLE_DESCRIPTIONS = {"\u5c4f\u5e55\u6b63\u4e2d\u5927\u6c14\u663e\u793a\uff0c\u9002\u5408\u5f00\u8f66\u626b\u4e00\u773c",
            "\u9876\u90e8\u80f6\u56ca\u6761\u6a2a\u6392\uff0c\u9002\u5408\u6d4f\u89c8\u591a\u9879",
            "\u8d34\u5e95\u8fb9\uff0c\u5c11\u6321\u5bfc\u822a\u4e2d\u533a",
            "\u8d34\u53f3\u7f18\u7ad6\u6392\uff0c\u8d85\u5bbd\u5c4f\u7559\u5730\u56fe",
            "\u89d2\u843d\u5c0f\u80f6\u56ca\uff0c\u5e95\u677f\u914d\u8272\u9ed8\u8ba4\u4e3a Flyme \u84dd\u5e95\uff0c\u53ef\u81ea\u884c\u6539",
            "\u5524\u9192\u540e\u53ea\u4eae\u8d34\u5e95\u7684\u5f53\u524d\u6247\u533a\uff0c\u62e7\u4e00\u4e0b\u4e0b\u4e00\u5757\u8f6c\u4e0a\u6765",
            "\u5524\u9192\u540e\u53ea\u4eae\u6b63\u524d\u90a3\u4e00\u5757\uff0c\u62e7\u52a8\u5e26\u7740\u4e0b\u4e00\u5757\u8f6c\u8fdb\u89c6\u91ce"};

    /**
     * Control-bar weights; getControlBarLabel looks a style up here and reads BAR_WIDTH_LABELS at
     * the same index, falling back to the last label.
     */
    public static final String[] STROKE_WEIGHTS = {"slim", "standard", "bold"};
    public static final String[] BAR_WIDTH_LABELS = {"\u7ec6\u4e00\u70b9", "\u9002\u4e2d", "Flyme \u7c97\u84dd"};
    /**
     * Descriptions in STROKE_WEIGHTS order; getBarSize turns the same three weights into 56, 72
     * and 88.
     */
    public static final String[] BAR_WIDTH_DESCRIPTIONS = {"\u7ea6 56dp\uff0c\u4ecd\u662f\u7c97\u586b\u5145\u6761",
            "\u7ea6 72dp\uff0c\u4e2d\u7b49\u7c97\u7ec6",
            "\u9ed8\u8ba4 \u00b7 \u7ea6 88dp\uff0c\u5bf9\u9f50\u8f66\u673a\u97f3\u91cf\u7c97\u84dd\u6761"};
    /**
     * Plate modes normalizePlate accepts, with "light" as the fallback; getThemeLabel reads
     * THEME_LABELS at the same index.
     */
    public static final String[] MODE_NAMES = {"light", "dark", "flyme", "auto"};
    public static final String[] THEME_LABELS = {"\u6d45\u8272\u5361\u7247", "\u6df1\u8272\u70df\u73bb", "Flyme \u84dd\u5e95",
            "\u8ddf\u968f\u663c\u591c"};
    /**
     * Descriptions in MODE_NAMES order.
     */
    public static final String[] TINT_MODE_DESCRIPTIONS = {"\u767d\u5e95\u9ed1\u5b57\uff0c\u8d34\u8fd1 Flyme \u767d\u5929\u5361\u7247",
            "\u6df1\u5e95\u767d\u5b57\uff0c\u538b\u5728\u5730\u56fe\u4e0a\u66f4\u4e0d\u5bb9\u6613\u7cca",
            "Flyme Auto \u84dd\u5e95\u767d\u5b57\uff0c\u89d2\u6807\u3001\u7126\u70b9\u5361\u7247\u90fd\u80fd\u7528",
            "\u767d\u5929\u6d45\u8272\u3001\u591c\u665a\u70df\u73bb\uff0c\u8ddf\u8f66\u673a\u4e3b\u9898\u8d70"};
    /**
     * Chip themes for normalizeFaceStyle, which falls back to "flat"; getThemeLabel2 reads
     * CARD_STYLE_LABELS at the same index.
     */
    public static final String[] CARD_STYLE_IDS = {"flat", "outline", "glow", "glass", "gradient", "soft"};
    public static final String[] CARD_STYLE_LABELS = {"\u6241\u5e73\u786c\u6717", "\u6de1\u63cf\u8fb9", "\u9009\u4e2d\u63d0\u4eae",
            "\u73bb\u7483\u78e8\u7802", "\u6e10\u53d8\u9ad8\u7ea7", "\u67d4\u548c\u80f6\u56ca"};
    /**
     * Descriptions in CARD_STYLE_IDS order.
     */
    public static final String[] CARD_STYLE_DESCRIPTIONS = {"\u5b9e\u5fc3\u5e95 \u00b7 \u5bf9\u6bd4\u6700\u5f3a\uff0c\u767d\u5929\u4e5f\u597d\u8ba4",
            "\u7ec6\u767d\u8fb9\u52fe\u8f6e\u5ed3\uff0c\u5757\u66f4\u6e05\u6670",
            "\u9009\u4e2d\u7565\u4eae + \u67d4\u548c\u5916\u6655\uff0c\u4eea\u5f0f\u611f",
            "\u534a\u900f\u660e\u78e8\u7802\u611f\uff08\u4ecd\u7528\u4e0d\u900f\u5b57\u8272\uff09",
            "\u9009\u4e2d\u84dd\u6e10\u53d8\uff0c\u504f\u9ad8\u7ea7\u611f",
            "\u66f4\u5927\u5706\u89d2 \u00b7 \u67d4\u548c\u7070\uff0c\u504f\u8212\u9002"};
    /**
     * Parsed copy of a cursor string and its source text; invalidateDeviceCaches clears both
     * together with the other cursor caches.
     */
    private String cachedCursorJson;
    private JSONObject cachedCursor;
    /**
     * Set by saveMenuCursor after an apply() write, and cleared by flushPreferences once a
     * synchronous commit succeeds.
     */
    private boolean cursorDirty;

    /**
     * The application context; it is null only when the repository is built from a
     * SharedPreferences object by the package-private constructor.
     */
    private final Context context;

    /**
     * The store every instance method reads and writes; the constructor picks either the
     * device-protected or the credential-protected file.
     */
    private final SharedPreferences prefs;

    public DeviceRepository(Context context) {
        this.context = context.getApplicationContext();
        // The remaining migration steps below run only when this startup backup returns true.
        boolean backupDone = UpgradeBackupManager.runStartupBackup(this.context);
        VehicleCatalogCache.syncVehicleCache(this.context);
        // On API 24 and later this is the device-protected storage context, readable before the
        // user unlocks; on older releases it is the same context.
        Context storageContext = deviceProtectedContext(this.context);
        // Computed before any copying, so "fresh" means both the device-protected and the normal
        // store were empty on this start.
        boolean freshStore = storageContext.getSharedPreferences("startx_store", Context.MODE_PRIVATE).getAll().isEmpty() && this.context.getSharedPreferences("startx_store", Context.MODE_PRIVATE).getAll().isEmpty();
        if (backupDone) {
            // Copies the normal store into the device-protected one, at most once, before prefs is
            // chosen below.
            migratePreferences(this.context, storageContext);
        }

        SharedPreferences storagePrefs = storageContext.getSharedPreferences("startx_store", Context.MODE_PRIVATE);
        // The normal store is used only when the backup step did not run and the device-protected
        // store is still empty; in every other case the device-protected store is used.
        this.prefs = !backupDone && storagePrefs.getAll().isEmpty() ? this.context.getSharedPreferences("startx_store", Context.MODE_PRIVATE) : storagePrefs;
        // On a fresh install with no stored function list, allow the menu bootstrap once.
        if (backupDone && freshStore && !this.context.getSharedPreferences("startx_funcs", Context.MODE_PRIVATE).contains("list")) {
            try {
                PackageInfo pi = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
                // Equal install and update times mean the package has not been updated since it
                // was installed, which tells a new install apart from an update that found empty
                // stores.
                if (pi.firstInstallTime == pi.lastUpdateTime) {
                    // commit() is used so the flag is on disk before any menu code runs; a failure
                    // to read package info just leaves the flag unset.
                    this.prefs.edit().putBoolean("menu_bootstrap_allowed", true).commit();
                }
            } catch (Exception ignored) {}
        }
        if (backupDone) {
            // Seeds defaults and runs the one-shot migrations; fresh stores get the new-install
            // defaults instead of the upgrade defaults.
            this.migrateDefaults(freshStore);
        }
    }

    /** The car-model skins are the ids in CAR_SKIN_IDS. */
    static boolean isVehicleSkin(String id) {
        // A null id matches nothing, because equals is called on each listed id.
        for (String known : CAR_SKIN_IDS) if (known.equals(id)) return true;
        return false;
    }

    /**
     * True for car-model skins and for the dark-luxury and light card themes; "classic" and the
     * other card themes are not premium.
     */
    public static boolean isPremiumTheme(String id) {
        return isVehicleSkin(id) || isBrandSkin(id);
    }

    public static boolean isSceneId(String id) {
        // "scene:" is six characters, so the length test requires a non-empty id after the prefix;
        // extractModelSuffix returns that rest.
        return id != null && id.startsWith("scene:") && id.length() > 6;
    }

    static boolean isNightMode(Context context) {
        // Starts as true, so a null context or a failure to read the configuration counts as
        // night.
        boolean night = true;
        if (context == null) {
            return true;
        }
        try {
            // 0x30 masks the night bits of uiMode; 32 means night
            if ((context.getResources().getConfiguration().uiMode & 0x30) != 32) {
                night = false;
            }
        } catch (Throwable ignored) {}
        return night;
    }

    public static boolean isVariableId(String id) {
        // Unlike isSceneId, a bare "var:" passes this test, and extractDeviceId then returns "".
        return id != null && id.startsWith("var:");
    }

    /**
     * Sorts rules into those bound to deviceKey and unbound ones, drops rules bound to other
     * devices, then keeps only non-draft rules whose gesture equals query.
     */
    static List<FlowRule> findRules(List<FlowRule> rules, String query, String deviceKey, String scope, boolean scoped) {
        List<FlowRule> deviceRules = new ArrayList<>();
        List<FlowRule> genericRules = new ArrayList<>();
        for (FlowRule rule : rules) {
            // When scoped, only rules whose scope equals a non-empty scope are kept, so a null or
            // empty scope drops every rule. When not scoped, only rules with an empty scope are
            // kept. rule.extraA and rule.value must be non-null here.
            if (scoped ? scope == null || scope.length() == 0 || !scope.equals(rule.extraA) : rule.extraA.length() > 0) {
                continue;
            }
            // An empty rule.value means the rule is not bound to any device.
            if (rule.value.length() == 0) {
                genericRules.add(rule);
                continue;
            }
            // FlowRule upper-cases its value on construction, so comparing it with
            // normalizeKey(deviceKey) ignores case.
            if (rule.value.equals(normalizeKey(deviceKey))) {
                deviceRules.add(rule);
            }
        }
        // Rules bound to the device win; otherwise fall back to unbound ones
        List<FlowRule> matched = filterRules(deviceRules, query, deviceKey, scope);
        return matched.isEmpty() ? filterRules(genericRules, query, deviceKey, scope) : matched;
    }

    /**
     * Joins non-empty items with commas, skipping nulls: ["a", "", null, "b"] gives "a,b". Items
     * are not trimmed, and a comma inside an item is not escaped, so splitCsv would return more
     * parts.
     */
    private static String joinNonEmpty(List<String> items) {
        StringBuilder builder = new StringBuilder();
        if (items != null) {
            for (String item : items) {
                if (item != null && item.length() > 0) {
                    if (builder.length() > 0) {
                        builder.append(',');
                    }

                    builder.append(item);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Two model ids always count as eight-key; for any other model the name must contain one of
     * two fixed text markers.
     */
    static boolean isEightKeyModel(String model, String name) {
        boolean known = "mijia_mesh_generic".equals(model);
        boolean result = true;
        if (!known && !"debroglie_wjwx8".equals(model)) {
            // A null name is read as "", which then contains neither marker, so the result is
            // false.
            if (name == null) {
                name = "";
            }
            if (!name.contains("\u516b\u952e") && !name.contains("\u516b\u4f4d")) {
                result = false;
            }
        }
        return result;
    }

    // Copies the credential-protected store into the device-protected one once.
    private static void migratePreferences(Context source, Context target) {
        // Runs only on API 24 and later, where a separate device-protected context exists, and
        // only when target is a different object from source.
        if (Build.VERSION.SDK_INT >= 24 && target != source) {
            try {
                SharedPreferences targetPrefs = target.getSharedPreferences("startx_store", Context.MODE_PRIVATE);
                // The marker makes this a one-time copy even when the method is called on every
                // start.
                if (targetPrefs.getBoolean("prefs_migrated_de", false)) {
                    return;
                }
                SharedPreferences sourcePrefs = source.getSharedPreferences("startx_store", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = targetPrefs.edit();
                // Copies only into an empty target, so data already in the device-protected store
                // is never overwritten by the older store.
                if (!sourcePrefs.getAll().isEmpty() && targetPrefs.getAll().isEmpty()) {
                    // Boolean, Integer, Long, Float and String values are copied; string-set
                    // values are not handled and are left out.
                    for (Map.Entry<String, ?> entry : sourcePrefs.getAll().entrySet()) {
                        Object value = entry.getValue();
                        if (value instanceof Boolean) {
                            editor.putBoolean(entry.getKey(), (Boolean) value);
                            continue;
                        }
                        if (value instanceof Integer) {
                            editor.putInt(entry.getKey(), (Integer) value);
                            continue;
                        }
                        if (value instanceof Long) {
                            editor.putLong(entry.getKey(), (Long) value);
                            continue;
                        }
                        if (value instanceof Float) {
                            editor.putFloat(entry.getKey(), (Float) value);
                            continue;
                        }
                        if (value instanceof String) {
                            editor.putString(entry.getKey(), (String) value);
                        }
                    }
                }
                // The marker is written even when nothing was copied; an exception skips it, so
                // the copy is tried again on the next start.
                editor.putBoolean("prefs_migrated_de", true).apply();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * True when no override string is stored for the device, or when the stored string parses as a
     * JSON object; false only when a stored string cannot be parsed, which makes callers refuse to
     * write.
     */
    private boolean hasFunctionOverride(String key) {
        return this.prefs.getString("selector_function_overrides" + this.deviceSuffix(key), "").length() == 0 || this.getFunctionOverrides(key) != null;
    }
    public static final int LAYOUT_MODE_COUNT = 12;
    public static final String BAR_LAYOUT = "bar";
    public static final String LAYOUT_RAIL = "rail";
    public static final String HUD_LAYOUT = "hud";
    public static final String ARC_LAYOUT = "arc";
    public static final String LAYOUT_RING = "ring";
    public static final String dockStyle = "dock";
    public static final String STAGE_STYLE = "stage";
    public static final String BOLD = "bold";
    public static final String ALWAYS = "always";
    public static final String FOCUS_POSITION = "focus";
    public static final String CARDS_POSITION = "cards";
    public static final String STICKER_KEY = "sticker";
    public static final String GLOW_EFFECT = "glow";
    public static final String MI_BRAND = "mi";
    public static final String GLASS_EFFECT = "glass";
    public static final String GEELY_BRAND = "geely";
    public static final String CARBON_SKIN = "carbon";
    public static final String TOAST_STYLE = "toast";
    public static final String ORANGE = "orange";
    public static final String CONTROL = "control";
    public static final String MEDIA_STYLE = "media";
    public static final String NAVIGATION = "navigation";
    public static final String nationalLynkZ20 = "national_lynk_z20";

    /**
     * Parse cache for "menu_overlay_cursor": the object is reused while the stored string equals
     * menuOverlayCursorJson.
     */
    private String menuOverlayCursorJson;
    private JSONObject menuOverlayCursor;

    /**
     * Serializes the scenes into the "scene_list" JSON array; entries that are null or have a
     * blank id are dropped.
     */
    private void saveScenes(List<FlowRule> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (FlowRule entry : list) {
                if (entry != null) {
                    // FlowRule.trigger carries the scene id; the gesture that fires the scene is
                    // FlowRule.target.
                    String id = entry.trigger;
                    if (id != null && id.trim().length() != 0) {
                        try {
                            JSONObject object = new JSONObject().put("id", entry.trigger.trim());
                            String name = entry.label;
                            String functionId = "";
                            JSONObject withTrigger = object.put("name", name == null ? "" : name.trim())
                                    .put("vehicleId", entry.extraA)
                                    .put("restoreSceneId", entry.extraB)
                                    .put("trigger", normalizeGesture(entry.target));
                            String deviceMac = entry.value;
                            if (deviceMac == null) {
                                deviceMac = "";
                            }
                            JSONObject withMac = withTrigger.put("deviceMac", deviceMac);
                            String entryFunctionId = entry.note;
                            if (entryFunctionId != null) {
                                functionId = entryFunctionId;
                            }
                            // Field mapping: note is the function id, extraA the vehicle id,
                            // extraB the restore scene id, repeat the draft flag, mode the branch
                            // mode (anything but "first" is saved as "all") and durationMs the
                            // cooldown.
                            array.put(withMac.put("functionId", functionId).put("vehicleId", entry.extraA)
                                    .put("restoreSceneId", entry.extraB)
                                    .put("enabled", entry.enabled).put("draft", entry.repeat)
                                    .put("branchMode", "first".equals(entry.mode) ? "first" : "all")
                                    .put("cooldownMs", entry.durationMs));
                        } catch (Throwable ignored) {}
                    }
                }
            }
        }
        // apply() updates the in-memory map at once, so loadScenes in this process sees the new
        // list immediately while the disk write happens later.
        prefs.edit().putString("scene_list", array.toString()).apply();
    }

    /**
     * Returns the index of a code in ACTION_CODES; an unknown code gives 0, the "NONE" entry.
     */
    public static int indexOfStyle(String styleText) {
        for (int i = 0; i < ACTION_CODES.length; i++) {
            if (ACTION_CODES[i].equals(styleText)) {
                return i;
            }
        }
        return 0;
    }

    public static String extractModelSuffix(String functionId) {
        // "scene:abc" gives "abc"; anything that is not a scene id gives "".
        return isSceneId(functionId) ? functionId.substring(6) : "";
    }

    public static String extractDeviceId(String functionId) {
        // "var:speed" gives "speed"; anything without the prefix gives "".
        return isVariableId(functionId) ? functionId.substring(4) : "";
    }

    /**
     * Unknown styles are normalized to "focus" first, so they are never circular.
     */
    public static boolean isCircularPosition(String positionValue) {
        String value = normalizeFocusStyle(positionValue);
        return ARC_LAYOUT.equals(value) || LAYOUT_RING.equals(value);
    }

    /**
     * Bar, dock and rail count as bar-like; unknown values normalize to "focus" and do not.
     */
    public static boolean isBarLikePosition(String positionValue) {
        String value = normalizeFocusStyle(positionValue);
        return BAR_LAYOUT.equals(value) || DOCK_LAYOUT.equals(value)
                || LAYOUT_RAIL.equals(value);
    }

    /**
     * Because normalizeFocusStyle maps null and unknown values to "focus", those inputs return
     * true here.
     */
    public static boolean isFocusLikePosition(String positionValue) {
        String value = normalizeFocusStyle(positionValue);
        return FOCUS_LAYOUT.equals(value) || HUD_LAYOUT.equals(value);
    }

    /**
     * Keeps a style only if it is listed in FOCUS_STYLE_IDS; everything else, including null,
     * becomes "focus".
     */
    public static String normalizeFocusStyle(String positionValue) {
        if (positionValue == null) return FOCUS_LAYOUT;
        for (String item : FOCUS_STYLE_IDS) {
            if (item.equals(positionValue)) return item;
        }
        return FOCUS_LAYOUT;
    }

    /**
     * Writes the overrides, the ordered function list and the scope marker in one commit, so a
     * reader never sees the overrides without the list that goes with them.
     */
    private boolean saveFunctionOverrides(String mac, JSONObject overrides, List<String> functions) {
        String key = "selector_function_overrides" + deviceSuffix(mac);
        String json = overrides.toString();
        // commit 后再读回校验，确认写入成功
        return prefs.edit().putString(key, json)
                .putString("selector_functions" + deviceSuffix(mac), joinNonEmpty(functions))
                .putBoolean("selector_override_scopes_v2" + deviceSuffix(mac), true).commit()
                && json.equals(prefs.getString(key, ""));
    }

    private static String normalizeToastType(String value) {
        // Only "control" and "system_toast" are kept; anything else, including null, is stored and
        // read as "toast".
        return !CONTROL.equals(value) && !"system_toast".equals(value) ? TOAST_STYLE : value;
    }

    /**
     * Trims the gesture; "" and the four listed gestures are valid, and null means rejected.
     * "left" and "right" are rejected here, unlike in setWakeGesture.
     */
    private static String normalizeMenuWake(String value) {
        if (value == null) return null;
        String out = value.trim();
        if (out.isEmpty() || "click".equals(out) || DOUBLE_GESTURE.equals(out)
                || "long".equals(out) || "rotate".equals(out)) {
            return out;
        }
        return null;
    }

    /**
     * Null-safe test that the value is one of the SKINS ids.
     */
    public static boolean isProStyle(String value) {
        if (value == null) return false;
        for (String skin : SKINS) if (skin.equals(value)) return true;
        return false;
    }

    /**
     * normalizeSkin maps an unknown skin to "night_pro", the first SKINS id, so an unknown skin
     * gets the first description.
     */
    public static String getSkinName(String value) {
        String theme = normalizeSkin(value);
        for (int i = 0; i < SKINS.length; i++) {
            if (SKINS[i].equals(theme)) return THEME_DESCRIPTIONS[i];
        }
        return THEME_DESCRIPTIONS[0];
    }

    /**
     * normalizeCarSkin maps an unknown id to the first car skin, which in turn gets the first
     * label.
     */
    public static String getCarSkinLabel(String value) {
        String code = normalizeCarSkin(value);
        for (int i = 0; i < CAR_SKIN_IDS.length; i++) {
            if (CAR_SKIN_IDS[i].equals(code)) return THEME_LABELS_ZH[i];
        }
        return THEME_LABELS_ZH[0];
    }

    /** Only the layouts in LAYOUTS are kept; anything else is the default "center". */
    private static String normalizeLayout(String layout) {
        for (String known : LAYOUTS) if (known.equals(layout)) return known;
        return "center";
    }

    /** Card styles are the card theme ids; an unknown one gives "classic". */
    private static String normalizeCardStyle(String style) {
        for (String known : THEME_IDS) if (known.equals(style)) return known;
        return "classic";
    }

    /** Only ids listed in CAR_SKIN_IDS are kept; any other string or null gives the first one. */
    static String normalizeCarSkin(String skin) {
        for (String known : CAR_SKIN_IDS) if (known.equals(skin)) return known;
        return CAR_SKIN_IDS[0];
    }

    /** THEME_LABELS_CARD is index-aligned with THEME_IDS; an unknown id shows the first label. */
    public static String getCardLabel(String value) {
        for (int i = 0; i < THEME_IDS.length; i++) {
            if (THEME_IDS[i].equals(value)) return THEME_LABELS_CARD[i];
        }
        return THEME_LABELS_CARD[0];
    }

    /**
     * ActionDelay normalizes its action through this, so an unrecognized command becomes "NONE".
     */
    static String normalizeModel(String value) {
        return normalizeCommand(value);
    }

    /**
     * Despite its name, this checks the card theme ids in THEME_IDS; null gives false.
     */
    public static boolean isKnownDeviceId(String deviceId) {
        if (deviceId == null) return false;
        for (String item : THEME_IDS) if (item.equals(deviceId)) return true;
        return false;
    }

    // 在文本中查找 17 位 VIN（不含 I/O/Q）
    public static String extractVin(String source) {
        // Null text yields "" rather than an exception.
        if (source == null) return "";
        // Text is upper-cased with Locale.US first, so lower-case input matches. The lookarounds
        // reject 17 characters cut from a longer letter-digit run, so an 18-character run yields
        // nothing. The first candidate VinChecker accepts wins.
        Matcher matcher = Pattern.compile("(?<![A-Z0-9])[A-HJ-NPR-Z0-9]{17}(?![A-Z0-9])").matcher(source.toUpperCase(Locale.US));
        while (matcher.find()) {
            String normalized = VinChecker.normalizeVin(matcher.group());
            if (!normalized.isEmpty()) {
                return normalized;
            }
        }
        // No candidate, or none that VinChecker accepts, gives ""; setVehicleInfo then keeps the
        // VIN already stored.
        return "";
    }

    /**
     * Picks a car label from device text and VIN. Development hardware without a VIN gets a fixed
     * label; a model the user chose wins next; otherwise CarModels.matchModel, then chip markers,
     * then the VIN prefix decide, and if none match a fixed unknown label is returned.
     */
    public static String resolveCarModel(String vinSource, String manufacturer, String model, String device) {
        // Manufacturer, model and device text are joined with spaces and lower-cased with
        // Locale.US, so the marker tests below ignore case.
        String lower = ((manufacturer == null ? "" : manufacturer) + " " + (model == null ? "" : model) + " " + (device != null ? device : "")).toLowerCase(Locale.US);
        String vin = extractVin(vinSource);
        boolean genericDevice = lower.contains("xiaomi") || lower.contains("meizu") || lower.contains("honor")
            || lower.contains("houji") || lower.contains("jinghu") || lower.contains("popsicle")
            || lower.contains("sandy") || lower.contains("pixel") || lower.contains("emulator");
        // Only the listed development-hardware markers combined with no VIN give the fixed label;
        // a VIN in the text skips this shortcut.
        if (genericDevice && vin.length() == 0) {
            return "开发机";
        }
        CarModels.CarModel profile;
        // A model chosen by the user wins over the chip markers and the VIN prefix.
        if (CarModels.isUserChosen()) {
            profile = CarModels.getCurrent();
        } else {
            CarModels.CarModel tagged = CarModels.matchModel(manufacturer, model, device, vinSource);
            if (tagged != null) {
                return tagged.brand;
            }
            // Any of the three chip markers in the joined text selects a fixed CarModels profile.
            if (lower.contains("se1000_dx11") || lower.contains("siengine") || lower.contains("dx11_slave")) {
                profile = CarModels.LYNK_08;
            } else if (vin.startsWith("L6T")) {
                profile = CarModels.getCurrent();
            } else {
                return "未知车型";
            }
        }
        return profile.brand;
    }

    /**
     * Same as resolveDeviceIcon with no product model or pid/vid text, so the product-specific
     * icons are never chosen here.
     */
    public static int getDeviceIcon(String kind, String brand) {
        return resolveDeviceIcon(kind, brand, "", "");
    }

    /**
     * Checks run in a fixed order: two brand ids, then two kind ids, then one more brand id, and
     * the first match returns its label. Any other device gets the default label.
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
        if (productModel != null && productModel.length() > 0 && java.util.Arrays.asList(DeviceModels.MODEL_IDS).contains(productModel)) {
            return !"zeekr".equals(brand) ? "\u9886\u514b Start X" : zeekrName;
        }
        return "\u9886\u514b Start X";
    }

    /**
     * Two identifiers select the first icon; otherwise the brand, the kind, the product model and
     * then the pid/vid text decide, and the last fallback is the generic knob image.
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
                    // pidVid is passed to isEightKeyModel as its name argument, so the eight-key
                    // markers are searched in that text.
                    return isEightKeyModel(productModel, pidVid) ? R.drawable.img_dev_mi_eight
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

    /**
     * Like resolveIconRes with empty product model and pid/vid, so an "auto" icon falls through to
     * the kind and brand rules.
     */
    public static int getIconRes(String id, String kind, String brand) {
        return resolveIconRes(id, kind, brand, "", "");
    }

    /**
     * Maps an explicit icon choice to a drawable. "auto" and unknown values give 0, which
     * resolveIconRes reads as "no explicit choice".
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

    public static int resolveIconRes(String managedModel, String kind, String brand, String productModelRaw, String pidVidRaw) {
        int modelIcon = getModelIcon(managedModel);
        // Zero is a signal, not a resource: it means the icon must be derived from kind, brand and
        // product details.
        return modelIcon == 0 ? resolveDeviceIcon(kind, brand, productModelRaw, pidVidRaw) : modelIcon;
    }

    /**
     * Scopes a selector setting to the current style: style "hud" with key "w" gives "ss_hud_w",
     * the key the hud migrations edit. Changing the style therefore switches to a separate set of
     * values.
     */
    private String prefKey(String key) {
        return "ss_" + getSelectorStyle() + "_" + key;
    }

    /**
     * Falls back to the given context on releases before API 24 or when creating the
     * device-protected context throws.
     */
    private static Context deviceProtectedContext(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            try { context = context.createDeviceProtectedStorageContext(); } catch (Throwable ignored) {}
        }
        return context;
    }

    /**
     * Each element goes through normalizeCommand; unrecognized commands and explicit "NONE"
     * entries are dropped, so the result holds only valid commands.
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

    /**
     * Null gives an empty array; items are stored unchanged, nulls included.
     */
    private static JSONArray toJsonArray(List<String> items) {
        JSONArray array = new JSONArray();
        if (items == null) return array;
        for (String item : items) array.put(item);
        return array;
    }

    /**
     * Reads a scoped string. On first use for a style the value comes from the legacy orientation
     * key or the default and is written back, so later reads no longer depend on legacy keys or on
     * changed defaults.
     */
    private String getPrefOrDefault(String key, String defaultValue) {
        String scoped = prefKey(key);
        if (prefs.contains(scoped)) return prefs.getString(scoped, defaultValue);
        String value = readSelectorOrientation(key, defaultValue);
        prefs.edit().putString(scoped, value).apply();
        return value;
    }

    /**
     * "ab:cd" gives "_ABCD". A null or blank key gives "", which the per-device setters treat as
     * "write the global key".
     */
    private String deviceSuffix(String mac) {
        String key = normalizeKey(mac);
        return key.length() == 0 ? "" : "_" + key.replace(":", "");
    }

    /**
     * Matches scenes against a gesture, device and function. Drafts are skipped; the scene's
     * gesture must equal the normalized trigger; a scene bound to a device needs the same device
     * unless the caller gave none; a scene bound to a function needs that exact function.
     */
    private static List<FlowRule> filterScenes(List<FlowRule> list, String trigger, String deviceMac, String functionId) {
        String expectedTrigger = normalizeGesture(trigger);
        String expectedFunction = "";
        String expectedMac;
        if (deviceMac == null) {
            expectedMac = "";
        } else {
            // Upper-cased with the default locale, the same way FlowRule upper-cases its value, so
            // the comparison below ignores case.
            expectedMac = deviceMac.trim().toUpperCase();
        }
        if (functionId != null) {
            expectedFunction = functionId.trim();
        }
        List<FlowRule> matched = new ArrayList<>();
        for (FlowRule entry : list) {
            if (entry.repeat || !expectedTrigger.equals(entry.target)
                    || entry.value.length() != 0 && expectedMac.length() != 0 && !entry.value.equals(expectedMac)
                    || entry.note.length() != 0 && (expectedFunction.length() <= 0 || !entry.note.equals(expectedFunction))) {
                continue;
            }
            matched.add(entry);
        }
        return matched;
    }

    // 左/右旋没有匹配时回退到通用的旋转场景
    static List<FlowRule> findScenes(List<FlowRule> list, String trigger, String deviceMac, String functionId) {
        List<FlowRule> matched = filterScenes(list, trigger, deviceMac, functionId);
        // The fallback runs only when the direct match is empty; if any "left" scene matches, the
        // rotate scenes are not added.
        if (matched.isEmpty() && ("left".equals(trigger) || "right".equals(trigger))) {
            return filterScenes(list, "rotate", deviceMac, functionId);
        }
        return matched;
    }

    /**
     * Makes the first profile of kind "knob" current, or the first profile when none is a knob;
     * with no profiles the current-device keys are cleared.
     */
    private void applyDefaultEntry() {
        List<DeviceInfo> items = loadProfiles();
        if (items.isEmpty()) {
            clearDevice();
            return;
        }
        DeviceInfo selected = items.get(0);
        for (DeviceInfo item : items) {
            if ("knob".equals(item.kind)) {
                selected = item;
                break;
            }
        }
        // saveDeviceRecord clears the current-device keys first when the chosen key differs, so
        // values of the previous device do not carry over.
        saveDeviceRecord(selected.mac, selected.name, selected.kind, selected.firmware, selected.brand);
    }

    /**
     * Scoped int read. The first read for a style seeds the key from the legacy selector value or
     * the default; the stored value is not clamped, the range is applied on every read (a stored
     * width of 2500 reads as 2400).
     */
    private int loadClampedInt(String key, int defaultValue, int min, int max) {
        String scoped = prefKey(key);
        int value = prefs.contains(scoped)
                ? prefs.getInt(scoped, defaultValue)
                : readSelectorInt(key, defaultValue);
        // Writes back the unclamped value it found, so the scoped key exists from now on.
        if (!prefs.contains(scoped)) prefs.edit().putInt(scoped, value).apply();
        return Math.max(min, Math.min(max, value));
    }

    private void putScopedInt(String key, int value) {
        // Written under the current style's scope; after a style change the same call writes a
        // different key.
        prefs.edit().putInt(prefKey(key), value).apply();
    }

    /**
     * Labels for triggers: known event names get their own description, the listed triggers get
     * fixed labels, and every other value, "click" included, gets the single-click label.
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
        // First-run selector sizes, written only when no width was ever stored.
        if (!prefs.contains("selector_width")) {
            prefs.edit().putInt("selector_width", 900).putInt("selector_height", 84).putInt("selector_text", 17)
                    .putInt("selector_alpha", 60).putInt("selector_duration", 3500).apply();
        }
        // Moves an untouched old default (900, 84, 17) to the larger one. The marker is written
        // only when this happens, so the check repeats on later starts while any of the three
        // values differs.
        if (!prefs.contains("selector_ui_v2") && prefs.getInt("selector_width", 900) == 900
                && prefs.getInt("selector_height", 84) == 84 && prefs.getInt("selector_text", 17) == 17) {
            prefs.edit().putInt("selector_width", 1100).putInt("selector_height", 104).putInt("selector_text", 20)
                    .putBoolean("selector_ui_v2", true).apply();
        }
        // A fresh install starts with no scenes; an upgrade without a list gets the six default
        // gesture scenes bound to the current device.
        if (!prefs.contains("scene_list")) {
            if (fresh) {
                saveScenes(new ArrayList<>());
            } else {
                seedDefaultItems();
            }
        }
        // Rewrites the list through loadScenes and saveScenes so every stored scene has the
        // current field set.
        migrateSceneList();
        if (fresh) {
            // New installs start in direct control mode and wake the selector with a double press.
            prefs.edit().putString("device_control_mode", "direct").putString("selector_wake_gesture", "double").apply();
        }
        // One-time copy of the global selector settings into per-device keys for every saved
        // profile.
        if (!prefs.getBoolean("device_settings_isolation_v1", false)) {
            for (DeviceInfo info : loadProfiles()) {
                seedDeviceSettings(info.mac);
            }
            prefs.edit().putBoolean("device_settings_isolation_v1", true).apply();
        }
        // Order matters: migrateFocusLight sets the hud alpha to 92 and the hud plate to "light",
        // which migrateHudFlyme then raises to 96 and replaces with the third plate mode.
        migrateFocusLight();
        migrateHudFlyme();
        migrateHudPlateFlyme();
        migrateRailLayout();
        migrateSmokeAlpha();
        // Makes sure the current device is one of the saved profiles, choosing a default one
        // otherwise.
        if (!hasCurrentDevice() || !hasDevice(getCurrentMac())) {
            applyDefaultEntry();
        }
    }

    /**
     * Returns the shared parsed cursor object, re-parsed only when the stored string changed; bad
     * JSON throws and callers catch it. saveMenuCursor edits this object in place.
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
        // Without a device key there is nothing to scope to.
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        String[] keys = {"selector_enabled", "selector_wake_gesture", "selector_wake_configured", "device_control_mode",
                "selector_active_function", "selector_function_locked", "gatt_enhance", "gatt_auto_disconnect"};
        Object[] values = new Object[8];
        // Each value is the global setting at the time of the call; for example a global wake
        // gesture "double" becomes the default of "selector_wake_gesture_ABCD".
        Boolean enabled = isSelectorEnabled();
        int i = 0;
        values[0] = enabled;
        values[1] = getSelectorWakeGesture();
        values[2] = isSelectorWakeConfigured();
        values[3] = prefs.getString("device_control_mode", "legacy");
        values[4] = getSelectorActiveFunction();
        // A new device never starts locked, whatever the global lock says.
        values[5] = Boolean.FALSE;
        values[6] = isGattEnhance();
        values[7] = isGattAutoDisconnect();
        for (; i < 8; i++) {
            // Keys the device already has are kept, so running this again after import or pairing
            // does not reset device choices.
            if (!prefs.contains(keys[i] + suffix)) {
                Object value = values[i];
                // Booleans and strings go to the matching typed put so later typed getters do not
                // hit a class cast.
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
     * Single-action mapping for a gesture; scene ids and other names give "NONE", so
     * getFlowActions on a scene without stored actions falls back to an empty list.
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
     * Side position with the bar layout, or the corner position, gives 0; every other position,
     * unknown ones included since they normalize to "center", gives 5000.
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
     * Side gives 4200 with "bar" and 8800 otherwise; bottom and corner give 8800; focus gives 7200
     * or 3200 and cards 7800 or 2800 depending on "panel"; center gives -1 for "panel" and 1100
     * otherwise.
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
     * Only the six mapped gestures have a single-action key; "rotate" and scene ids write nothing.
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
    public static final String THEME_NATIONAL_LYNK06 = "national_lynk06";
    public static final String CMD_SIDANDE_TEMPERATURE = "SIDANDE_TEMPERATURE";
    public static final String KIND_MI_BUTTON = "mi_button";
    public static final String THEME_DARK = "dark";
    public static final String KIND_STEERING_LEFT = "steering_left";
    public static final int KIND_COUNT = 12;
    public static final String CMD_SIDANDE_EFFECT = "SIDANDE_EFFECT";
    public static final String KIND_STEERING_RIGHT = "steering_right";
    public static final String CMD_SURCAM_START = "SURCAM_START";
    public static final String THEME_NEON_GLASS = "neon_glass";
    public static final String CMD_SURCAM_STOP = "SURCAM_STOP";
    public static final String CMD_SURCAM_MARK = "SURCAM_MARK";
    public static final String THEME_CYBER_METAL = "cyber_metal";
    public static final String CMD_SURCAM_RAIN_ON = "SURCAM_RAIN_ON";
    public static final String THEME_LUMEN_FLOW = "lumen_flow";
    public static final String CMD_SURCAM_RAIN_OFF = "SURCAM_RAIN_OFF";
    public static final String CMD_SURCAM_REAR_SHOW = "SURCAM_REAR_SHOW";
    public static final String CMD_SURCAM_REAR_HIDE = "SURCAM_REAR_HIDE";
    public static final String CMD_HVAC_TEMP = "HVAC_TEMP";
    public static final String THEME_GLASS_DARK = "glass_dark";
    public static final String CMD_HVAC_TEMP_UP = "HVAC_TEMP_UP";
    public static final String CMD_HVAC_TEMP_DOWN = "HVAC_TEMP_DOWN";
    public static final String CMD_HVAC_FAN = "HVAC_FAN";
    public static final String CMD_HVAC_FAN_UP = "HVAC_FAN_UP";
    public static final String CMD_HVAC_FAN_DOWN = "HVAC_FAN_DOWN";
    public static final String THEME_LIGHT = "light";
    public static final String CMD_SELECTOR = "SELECTOR";
    public static final String POSITION_SIDE = "side";
    public static final String THEME_MATCHA_BREEZE = "matcha_breeze";
    public static final String POSITION_BOTTOM = "bottom";
    public static final String THEME_NEBULA_SPACE = "nebula_space";
    public static final String KIND_STICKER = "sticker";
    public static final String KIND_LYNK = "lynk";
    public static final String THEME_LYNK08 = "lynk08";
    public static final String POSITION_RIGHT = "right";
    public static final String THEME_PORSCHE_918 = "porsche_918";
    public static final String THEME_KOENIGSEGG_JESKO = "koenigsegg_jesko";
    public static final String THEME_SAKURA = "sakura";
    public static final String ASSISTANT = "assistant";
    public static final String THEME_LYNK = "lynk";
    public static final String THEME_NATIONAL_LYNK_Z20 = "national_lynk_z20";
    public static final String CMD_PLAY_PAUSE = "PLAY_PAUSE";
    public static final String KIND_UNIVERSAL = "universal";
    public static final String THEME_PEACH = "peach";
    public static final String CMD_NEXT = "NEXT";
    public static final String THEME_NATIONAL_GALAXY_E8 = "national_galaxy_e8";
    public static final String[] KINDS = {"auto", "lynk", "zeekr", "sticker", "universal", "mi", "mi_eight", "knob_x",
            "mi_knob", "mi_button", "steering_left", "steering_right"};
    public static final String[] SELECTOR_STYLES = {"focus", "bar", "dock", "rail", "hud", "arc", "ring"};
    public static final String[] WEIGHTS = {"slim", "standard", "bold"};
    public static final String[] THEME_MODES = {"light", "dark", "flyme", "auto"};

    /**
     * One flow step: a command and a delay before it runs.
     */
    public static final class ActionDelay {
        public String action;
        public long delayMs;

        public ActionDelay(String action) {
            this(action, 0L);
        }

        public ActionDelay(String action, long delayMs) {
            // An unrecognized or "TOAST" command becomes "NONE", which the list helpers then drop.
            this.action = DeviceRepository.normalizeModel(action);
            // The delay is clamped to 0..60000 ms: -5 gives 0 and 90000 gives 60000.
            this.delayMs = Math.max(0L, Math.min(60000L, delayMs));
        }
    }

    /**
     * One flow condition. minLevel and maxLevel are stored as the property id and area id, subject
     * as the selector item and category as the variable name.
     */
    public static final class FlowCondition {
        public String condition;
        public String subject;
        public int minLevel;
        public int maxLevel;
        public String comparator;
        public String value;
        public String category;

        public FlowCondition(String condition) {
            this(condition, "", 0, 0, "eq", "");
        }

        public FlowCondition(String condition, String subject, int minLevel, int maxLevel,
                             String comparator, String value) {
            // An unknown condition becomes "always", which copyRules and toJsonConditions leave
            // out.
            this.condition = DeviceRepository.normalizeCondition(condition);
            this.subject = subject == null ? "" : subject.trim();
            this.minLevel = Math.max(0, minLevel);
            this.maxLevel = Math.max(0, maxLevel);
            // Unknown comparators fall back to "eq".
            this.comparator = DeviceRepository.normalizeComparison(comparator);
            this.value = value == null ? "" : value.trim();
            this.category = "";
        }

        public FlowCondition(String condition, String category, String comparator, String value) {
            this(condition, "", 0, 0, comparator, value);
            this.category = category == null ? "" : category.trim();
        }
    }

    /**
     * Returns the catalog entries shown in the device's selector: stored overrides win per id,
     * showInSelector decides otherwise, and entries not selected for the current car are always
     * left out.
     */
    public List<FunctionCatalog.Binding> getEnabledFunctions(String key, List<FunctionCatalog.Binding> all) {
        if (!hasFunctionOverride(key)) {
            // An override string that cannot be parsed yields no functions instead of guessing.
            return new ArrayList<>();
        }
        // Example migration: selected ["a"], where "a" and "b" are in group "media" and "c" in
        // "nav", gives a:true and b:false, and "c" keeps its showInSelector default.
        JSONObject overrides = getFunctionOverrides(key);
        // Migrates a plain selector list into per-function overrides: selected entries are enabled, and
        // entries sharing a group with a selected one (or ungrouped, if a selected one is ungrouped) are disabled.
        if (overrides == null && !getSelectorFunctions(key).isEmpty()) {
            List<String> selectedIds = getSelectorFunctions(key);
            JSONObject migrated = new JSONObject();
            for (String id : selectedIds) {
                try {
                    migrated.put(id, true);
                } catch (Exception ignored) {}
            }
            List<String> selectedGroups = new ArrayList<>();
            boolean hasUngroupedSelection = false;
            for (FunctionCatalog.Binding entry : all) {
                if (entry == null || !selectedIds.contains(entry.id)) {
                    continue;
                }
                String group = entry.menuCategory == null ? "" : entry.menuCategory.trim();
                if (group.length() == 0) {
                    hasUngroupedSelection = true;
                } else if (!selectedGroups.contains(group)) {
                    selectedGroups.add(group);
                }
            }
            for (FunctionCatalog.Binding entry : all) {
                if (entry == null) {
                    continue;
                }
                try {
                    String group = entry.menuCategory == null ? "" : entry.menuCategory.trim();
                    if (selectedIds.contains(entry.id)) {
                        migrated.put(entry.id, true);
                    } else if (group.length() == 0 && hasUngroupedSelection
                            || group.length() > 0 && selectedGroups.contains(group)) {
                        migrated.put(entry.id, false);
                    }
                } catch (Exception ignored) {}
            }
            // Stored with apply() and read back at once; the in-memory map is already updated.
            prefs.edit().putString("selector_function_overrides" + deviceSuffix(key), migrated.toString()).apply();
            overrides = getFunctionOverrides(key);
        }
        List<FunctionCatalog.Binding> enabled = new ArrayList<>();
        for (FunctionCatalog.Binding entry : all) {
            if (entry == null || !FunctionFilter.isSelectedForCar(entry)) {
                continue;
            }
            // An id present in the overrides uses its stored flag; a non-boolean value falls back
            // to showInSelector.
            boolean selected = overrides != null && overrides.has(entry.id)
                    ? overrides.optBoolean(entry.id, entry.showInSelector)
                    : entry.showInSelector;
            if (selected) {
                enabled.add(entry);
            }
        }
        return enabled;
    }

    /**
     * Names become zero-delay steps; unrecognized names normalize to "NONE" and are dropped when
     * saved.
     */
    public void setStepNames(String key, List<String> names) {
        List<ActionDelay> delays = new ArrayList<>();
        if (names != null) {
            for (String name : names) delays.add(new ActionDelay(name));
        }
        saveFlowActions(key, delays);
    }

    /**
     * Only "off" is stored: remembering removes the entry, and isRememberEnabled reads a missing
     * entry as true. A blank key is refused.
     */
    boolean setMenuOverlayRemembered(String key, boolean remember) {
        try {
            String normalized = normalizeKey(key);
            if (normalized.length() == 0) return false;
            JSONObject options = new JSONObject(prefs.getString("menu_overlay_remember", "{}"));
            if (remember) options.remove(normalized);
            else options.put(normalized, false);
            return prefs.edit().putString("menu_overlay_remember", options.toString()).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    public void setStagePlanIcons(String style) {
        prefs.edit().putString("stage_plan_icons", StagePlanIcons.normalizeStyle(style)).apply();
    }

    /**
     * Devices of any kind other than "knob" are always in direct mode. Otherwise the device key
     * wins, then the global key, then "legacy".
     */
    public String getDeviceControlMode(String key) {
        if (hasCustomKind(key)) return "direct";
        return prefs.getString("device_control_mode" + deviceSuffix(key), prefs.getString("device_control_mode", LEGACY_MODE));
    }

    /**
     * Labels for the three listed conditions; "variable", "always" and anything else get the
     * always-run label.
     */
    public String getConditionHint(String key) {
        String condition = getFlowCondition(key);
        if ("property".equals(condition)) return "属性值满足？";
        if ("selector_item".equals(condition)) return "选择器当前功能匹配？";
        if ("evcc".equals(condition)) return "EVCC 已连接？";
        return "始终执行";
    }

    /**
     * Read without validation, unlike the theme product, which is checked against a pattern on
     * read.
     */
    String getOverlayThemePackage(String key) {
        try {
            String value = new JSONObject(prefs.getString("menu_overlay_theme_package", "{}"))
                    .optString(normalizeKey(key), "");
            return value;
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Resets the current style's geometry; each value matches the default its getter falls back
     * to, so a reset looks like a style used for the first time.
     */
    public void resetDefaults() {
        String style = getSelectorStyle();
        setOffsetX(0);
        setOffsetY(iconSizeForLayout(style));
        setSelectorWidth(layoutWidth(style));
        setHeight(layoutHeight(style));
        setDialSize(arcWidth(style));
        setScale(100);
        setTextSize(20);
        setAlpha(defaultAlpha(style));
        setOrientation(layoutOrientation(style));
        setColumns(railSlotCount(style));
        setRows(columnsForLayout(style));
        setPlate(plateForLayout(style));
        setSelectorDuration(3500);
    }

    /**
     * Scoped height, clamped to 52..1000.
     */
    public int getDefaultHeight() {
        return loadClampedInt("h", layoutHeight(getSelectorStyle()), 52, 1000);
    }

    public void setStepNamesArray(String key, String[] names) {
        List<String> data = new ArrayList<>();
        if (names != null) Collections.addAll(data, names);
        setStepNames(key, data);
    }

    /**
     * Only "show all" is stored; turning it off removes the entry so the default false applies.
     */
    boolean setMenuOverlayShowAll(String key, boolean showAll) {
        try {
            String normalized = normalizeKey(key);
            if (normalized.length() == 0) return false;
            JSONObject options = new JSONObject(prefs.getString("menu_overlay_show_all", "{}"));
            if (!showAll) options.remove(normalized); else options.put(normalized, true);
            return prefs.edit().putString("menu_overlay_show_all", options.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    /**
     * Sets the device's temporary wake gesture. Unknown devices and invalid gestures return false;
     * an unchanged value returns true without writing.
     */
    public boolean setTemporaryMenuWake(String key, String gesture) {
        if (!hasDevice(key)) return false;
        String value = normalizeMenuWake(gesture); if (value == null) return false;
        String suffix = deviceSuffix(key); String name = "temporary_menu_wake" + suffix;
        if (value.equals(prefs.getString(name, ""))) return true;
        // The navigation revision is raised in the same commit so that getCombinedRevision reports
        // the change.
        return prefs.edit().putString(name, value)
                .putLong("knob_nav_revision" + suffix, prefs.getLong("knob_nav_revision" + suffix, 0L) + 1L)
                .commit();
    }

    public String getFlowOperator(String flowId) { return prefs.getString("flow_operator_" + flowId, "eq"); }
    /**
     * Kept per vehicle profile id, so each car has its own setting.
     */
    boolean isJilistenAutoResume() { return prefs.getBoolean("jilisten_auto_resume:" + getVehicleProfileId(), false); }
    String getOverlayThemeProduct(String key) {
        // A stored product that does not match the pattern reads as "", including one copied in by
        // import.
        try { String product = new JSONObject(prefs.getString("menu_overlay_theme_product", "{}")).optString(normalizeKey(key), ""); return product.matches("theme\\.[a-z0-9][a-z0-9._-]{1,62}") ? product : ""; }
        catch (Exception ignored) { return ""; }
    }
    boolean clearOverlayEntry(String key, int source, String target, String option) {
        // Writes empty objects rather than removing the key, so ensureOverlayEntry finds the
        // canonical key and does not copy legacy values back.
        try { JSONObject pos=new JSONObject(prefs.getString("menu_overlay_positions","{}")),sizes=new JSONObject(prefs.getString("menu_overlay_sizes","{}")); String k=buildMenuOverlayKey(key,source,target,option); pos.put(k,new JSONObject()); sizes.put(k,new JSONObject()); return prefs.edit().putString("menu_overlay_positions",pos.toString()).putString("menu_overlay_sizes",sizes.toString()).commit(); }
        catch (Exception ignored) { return false; }
    }
    /**
     * Any stored orientation other than "vertical" counts as horizontal.
     */
    public boolean isHorizontalLayout() { return !"vertical".equals(getOrientation()); }

    public void setFlowCondition(String flowId, String condition) {
        // Removing the multi-condition list makes getFlowConditions fall back to the
        // single-condition keys.
        prefs.edit().putString("flow_condition_" + flowId, normalizeCondition(condition))
                .remove("flow_conditions_" + flowId).apply();
    }

    boolean setOverlaySize(String key, int source, String target, int width, int height) {
        // Uses the layout mode active for the device now, so sizes for other layouts are
        // untouched.
        return saveOverlaySize(key, source, target, width, height, getLayoutMode(key));
    }

    public void setTheme(String name) {
        // Only the three listed colors are kept; anything else becomes "blue".
        if (!"gold".equals(name) && !"orange".equals(name) && !"pink".equals(name)) name = "blue";
        prefs.edit().putString("theme", name).apply();
    }

    /**
     * Creates a manual scene not bound to any device, then reloads it, disables it and stores
     * actionName as its vehicle id. The reloaded instance is returned, not the one addScene built.
     */
    public FlowRule activateScene(String ruleId, String actionName) {
        FlowRule snapshot = addScene(ruleId, "manual", "");
        List<FlowRule> scenes = loadScenes();
        for (FlowRule scene : scenes) {
            if (scene.trigger.equals(snapshot.trigger)) {
                scene.enabled = false;
                scene.extraA = actionName;
                snapshot = scene;
                break;
            }
        }
        saveScenes(scenes);
        return snapshot;
    }

    public String getFlowOrder(String flowId) {
        // Default order of flow sections; exportSettings splits it on commas and importConfig
        // joins it back.
        return prefs.getString("flow_order_" + flowId, "event,condition,action,else");
    }

    boolean clearOverlayPosition(String key, int source) { return clearOverlayEntries(key, source, getLayoutMode(key)); }

    public String getOrientation() {
        return getPrefOrDefault("orient", layoutOrientation(getSelectorStyle()));
    }

    /**
     * Stores the full condition list and mirrors the first condition into the single-condition
     * keys, so getFlowCondition, getFlowOperator and the other single getters report it. An empty
     * list stores "always" with empty fields.
     */
    public void setFlowConditions(String flowId, List<FlowCondition> conditions) {
        List<FlowCondition> copy = copyRules(conditions);
        FlowCondition first = copy.isEmpty() ? new FlowCondition("always") : copy.get(0);
        prefs.edit().putString("flow_conditions_" + flowId, toJsonConditions(copy).toString())
                .putString("flow_condition_" + flowId, first.condition)
                .putString("flow_selector_item_" + flowId, first.subject)
                .putInt("flow_property_" + flowId, first.minLevel)
                .putInt("flow_area_" + flowId, first.maxLevel)
                .putString("flow_operator_" + flowId, first.comparator)
                .putString("flow_value_" + flowId, first.value).apply();
    }

    boolean saveOverlaySize(String key, int source, String target, int width, int height, String option) {
        try {
            JSONObject item = new JSONObject(prefs.getString("menu_overlay_sizes", "{}"));
            String actual = buildMenuOverlayKey(key, source, target, option);
            // Width and height are basis points clamped to 0..10000.
            item.put(actual, new JSONObject().put("w", BasisPointMath.clamp(width, 0, 10000)).put("h", BasisPointMath.clamp(height, 0, 10000)));
            return prefs.edit().putString("menu_overlay_sizes", item.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    /**
     * Stores the anchor in basis points and a rounded percent next to it: left 1234 gives x 12 and
     * anchorX 1234.
     */
    boolean saveToastPosition(String key, int left, int top) {
        try {
            int absoluteLeft = BasisPointMath.clamp(left, 0, 10000);
            int absoluteTop = BasisPointMath.clamp(top, 0, 10000);
            JSONObject positions = new JSONObject(prefs.getString("toast_positions", "{}"));
            positions.put(key, new JSONObject().put("x", Math.round(absoluteLeft / 100f)).put("y", Math.round(absoluteTop / 100f)).put("anchorX", absoluteLeft).put("anchorY", absoluteTop));
            return prefs.edit().putString("toast_positions", positions.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    /**
     * Like addScene, but bound to the current device.
     */
    public FlowRule createScene(String ruleId, String actionName) {
        return addScene(ruleId, actionName, getCurrentMac());
    }

    public int getFlowProperty(String flowId) { return prefs.getInt("flow_property_" + flowId, 0); }

    public ButtonSpec getKnobNav(String key) {
        return ButtonSpec.parse(prefs.getString("knob_nav" + deviceSuffix(key), "{}"));
    }

    /**
     * Removes a device's saved positions and sizes for one layout: the bar, the panel and all
     * eight panel kinds, plus the older key format for the center layout.
     */
    boolean clearOverlayEntries(String key, int source, String option) {
        try {
            JSONObject item = new JSONObject(prefs.getString("menu_overlay_positions", "{}"));
            item.remove(buildMenuOverlayKey(key, source, "bar", option));
            item.remove(buildMenuOverlayKey(key, source, "panel", option));
            String[] panels = {"panel_temp", "panel_fan", "panel_volume", "panel_power", "panel_toggle", "panel_seat", "panel_chips", "panel_generic"};
            for (String panel : panels) item.remove(buildMenuOverlayKey(key, source, panel, option));
            if ("center".equals(option)) { item.remove(buildKey(key, source, "bar")); item.remove(buildKey(key, source, "panel")); }
            SharedPreferences.Editor edit = prefs.edit().putString("menu_overlay_positions", item.toString());
            try {
                // Sizes are cleared in an inner try, so an unparsable size store still lets the
                // position cleanup commit.
                JSONObject sizes = new JSONObject(prefs.getString("menu_overlay_sizes", "{}"));
                sizes.remove(buildMenuOverlayKey(key, source, "bar", option));
                sizes.remove(buildMenuOverlayKey(key, source, "panel", option));
                for (String panel : panels) sizes.remove(buildMenuOverlayKey(key, source, panel, option));
                edit.putString("menu_overlay_sizes", sizes.toString());
            } catch (Exception ignored) {}
            return edit.commit();
        } catch (Exception ignored) { return false; }
    }

    public void setFlowConditionsArray(String flowId, FlowCondition[] conditions) {
        List<FlowCondition> data = new ArrayList<>();
        if (conditions != null) Collections.addAll(data, conditions);
        setFlowConditions(flowId, data);
    }

    boolean setOverlayThemePackage(String key, String token) {
        // The token must be empty, which clears it, or exactly 32 lower-case hex characters.
        if (token == null || !(token.isEmpty() || token.matches("[a-f0-9]{32}"))) return false;
        try {
            JSONObject packages = new JSONObject(prefs.getString("menu_overlay_theme_package", "{}"));
            if (token.isEmpty()) packages.remove(normalizeKey(key)); else packages.put(normalizeKey(key), token);
            return prefs.edit().putString("menu_overlay_theme_package", packages.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    /**
     * Stores percentages clamped to 0..100 and drops any anchors, so getToastAnchor returns -1 for
     * this key afterwards.
     */
    public boolean setToastPosition(String key, int x, int y) {
        try {
            JSONObject positions = new JSONObject(prefs.getString("toast_positions", "{}"));
            positions.put(key, new JSONObject().put("x", Math.max(0, Math.min(100, x))).put("y", Math.max(0, Math.min(100, y))));
            return prefs.edit().putString("toast_positions", positions.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    public FlowRule addScene(String ruleId, String actionName, String macValue) {
        List<FlowRule> scenes = loadScenes();
        // Ids use the current time in ms; a clash within the same millisecond gets "_2", "_3" and
        // so on.
        String base = "scene_" + System.currentTimeMillis(); int suffix = 2;
        String id = base;
        while (containsScene(scenes, id)) {
            id = base + "_" + suffix++;
        }
        FlowRule scene = new FlowRule(id, ruleId, actionName, macValue);
        scenes.add(scene);
        saveScenes(scenes);
        // Writes empty action, else-action and condition lists, so the new scene starts with no
        // steps and the always condition.
        saveFlowActions(scene.trigger, new ArrayList<>());
        setFlowElseActions(scene.trigger, new ArrayList<>());
        setFlowConditions(scene.trigger, new ArrayList<>());
        return scene;
    }

    public String getFlowSelectorItem(String flowId) {
        return prefs.getString("flow_selector_item_" + flowId, "");
    }

    /**
     * Only the mist and night_pro skins follow the device's day/night choice. Other skins are
     * always dark; mist with no choice is light and night_pro with no choice is dark; "auto" asks
     * the system night mode.
     */
    boolean isDarkMode(Context context, String key, String skin) {
        boolean fallback = !"mist".equals(normalizeSkin(skin));
        if (!isMistOrNightPro(skin)) return fallback;
        String mode = getDaynightMode(key);
        if ("light".equals(mode)) return false;
        if ("dark".equals(mode)) return true;
        if ("auto".equals(mode)) return isNightMode(context);
        return fallback;
    }

    public String getPlate() {
        // The scoped plate, with the style's own default when none is stored, normalized to a
        // known mode.
        return normalizePlate(getPrefOrDefault("plate", plateForLayout(getSelectorStyle())));
    }

    public void setFlowElse(String flowId, String action) {
        // Removing the multi-action list makes getElseActions fall back to this single action.
        String value = normalizeCommand(action);
        prefs.edit().putString("flow_else_" + flowId, value)
                .remove("flow_else_actions_" + flowId).apply();
    }

    boolean setOverlayThemeProduct(String key, String product) {
        try {
            // The product is lower-cased before the check, so "Theme.Dark" is stored as
            // "theme.dark"; a blank key is refused.
            String normalized = normalizeKey(key), value = product == null ? "" : product.trim().toLowerCase(Locale.ROOT);
            if (normalized.length() == 0 || !(value.isEmpty() || value.matches("theme\\.[a-z0-9][a-z0-9._-]{1,62}"))) return false;
            JSONObject products = new JSONObject(prefs.getString("menu_overlay_theme_product", "{}"));
            if (value.isEmpty()) products.remove(normalized); else products.put(normalized, value);
            return prefs.edit().putString("menu_overlay_theme_product", products.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    public void setVehicleInfo(String vin, String make, String model, String year) {
        // The VIN is searched for in the text; when none is found the stored VIN is kept.
        String normalizedVin = extractVin(vin);
        if (normalizedVin.isEmpty()) normalizedVin = getVehicleVin();
        String cleanMake = make == null ? "" : make.trim();
        String cleanModel = model == null ? "" : model.trim();
        String cleanYear = year == null ? "" : year.trim();
        // The title is derived from the VIN and make/model without device text, so the
        // development-hardware shortcut never applies here.
        String displayName = resolveCarModel(normalizedVin, cleanMake, cleanModel, "");
        prefs.edit().putString("vehicle_vin", normalizedVin)
                .putString("vehicle_make", cleanMake)
                .putString("vehicle_model", cleanModel)
                .putString("vehicle_year", cleanYear)
                .putString("vehicle_title", displayName).apply();
    }

    public String getDeviceAlias(String key) {
        return prefs.getString("device_alias" + deviceSuffix(key), "");
    }

    public String getFlowValue(String flowId) { return prefs.getString("flow_value_" + flowId, ""); }

    /**
     * -1 means no level was ever stored.
     */
    public int getBattery() { return prefs.getInt("battery", -1); }

    public boolean isPlateSet() { return isFlymeStyle(getPlate()); }

    /**
     * Stores the cleaned list and mirrors its first action, or "NONE", into the single else key.
     */
    public void setFlowElseActions(String flowId, List<ActionDelay> actions) {
        List<ActionDelay> clean = copyValidDelays(actions);
        String first = clean.isEmpty() ? "NONE" : clean.get(0).action;
        prefs.edit().putString("flow_else_actions_" + flowId, actionsToJson(clean).toString())
                .putString("flow_else_" + flowId, first).apply();
    }

    public void setOperationDisplayMode(String mode) {
        prefs.edit().putString("operation_display_mode", normalizeToastType(mode)).apply();
    }

    public void setVehicleProfile(String id, boolean complete) {
        CarModels.CarModel profile = CarModels.findModel(id);
        // The title is set from the profile's brand field, the same field resolveCarModel returns.
        prefs.edit().putString("vehicle_profile_id", profile.id)
                .putBoolean("vehicle_profile_confirmed", complete)
                .putString("vehicle_title", profile.brand).apply();
    }

    public String getKnobCycleCurrent(String key) {
        return prefs.getString("knob_cycle_current" + deviceSuffix(key), "");
    }

    /**
     * A commit of an empty editor still writes the in-memory state to disk synchronously, which
     * flushes the cursor written earlier with apply().
     */
    synchronized void flushPreferences() {
        if (cursorDirty && prefs.edit().commit()) cursorDirty = false;
    }

    public long getLastScreenOffAt() { return prefs.getLong("last_screen_off_at", 0L); }

    /**
     * Evaluated with a null context, so the plate is checked against the system resources' night
     * state.
     */
    public boolean isKnobAvailable() { return isDarkMode(null); }

    public void setElseActionNames(String flowId, List<String> names) {
        List<ActionDelay> delays = new ArrayList<>();
        if (names != null) {
            for (String name : names) delays.add(new ActionDelay(name));
        }
        setFlowElseActions(flowId, delays);
    }

    public void setOperationToastEnabled(boolean enabled) {
        prefs.edit().putBoolean("operation_toast_enabled", enabled).apply();
    }

    public void setVoiceAnnounce(boolean enabled) {
        prefs.edit().putBoolean("voice_announce", enabled).apply();
    }
    public static final String SIDANDE_COLOR = "SIDANDE_COLOR";
    public static final String SHELL_CLASSIC = "classic";
    private static final String PREFS_NAME = "startx_store";
    public static final String STYLE_HUD = "hud";
    private static SharedPreferences sharedPrefs;
    public static final int UI_MODE_NIGHT = 32;
    public static final String PLATE_GLASS_QUIET = "glass_quiet";
    public static final String SHELL_BOARD = "board";
    public static final String PLATE_NIGHT_FUNCTION = "night_function";
    public static final String SHELL_DOCK = "dock";
    public static final String PLATE_CHROMA_CONTROL = "chroma_control";
    public static final String SHELL_STAGE = "stage";
    public static final String MODE_AUTO = "auto";
    public static final String ACTION_SELECTOR = "SELECTOR";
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

    /** Restores the settings from an exported configuration object. */
    public void importConfig(JSONObject object) {
        // These menu stores are copied as raw JSON text, and only when the value is a string, the
        // form exportSettings writes.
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
        // Each check above tolerates a null object; from here on the object is required.
        if (object == null) {
            return;
        }
        RobotSettings.importOptions(prefs, object.optJSONObject("evaOptions"));
        if (object.has("evaHomeSize")) {
            prefs.edit().putInt("eva_home_size", EvaSizeSettings.clampSize(object.optInt("evaHomeSize", 100))).apply();
        }
        if (object.has("evaHomeAvatar")) {
            prefs.edit().putString("eva_home_avatar", OrbView.normalizeAvatar(object.optString("evaHomeAvatar"))).apply();
        }
        // The empty key writes the global control mode.
        setControlMode("", object.optString("deviceControlMode", "legacy"));
        setSelectorEnabledGlobal(object.optBoolean("selectorEnabled", true));
        setWakeGesture(object.optString("selectorWakeGesture", "click"));
        setGlobalGattEnhance(object.optBoolean("gattEnhance", false));
        setGlobalAutoDisconnect(object.optBoolean("gattAutoDisconnect", true));
        // For the imported current device, missing per-device GATT keys are seeded from the
        // globals just imported.
        String mac = normalizeKey(object.optString("mac", ""));
        if (mac.length() > 0) {
            if (!prefs.contains("gatt_enhance" + deviceSuffix(mac))) {
                setGattEnhance(mac, isGattEnhance());
            }
            if (!prefs.contains("gatt_auto_disconnect" + deviceSuffix(mac))) {
                setAutoDisconnect(mac, isGattAutoDisconnect());
            }
        }
        if (object.optString("mac", "").length() > 0) {
            // Makes the imported device current; its kind and brand get defaults when missing.
            saveDeviceRecord(object.optString("mac"), object.optString("name"), object.optString("kind", "knob"),
                    object.optString("fw"), object.optString("brand", "lynk"));
        }
        // When a devices array is present the profile list is rebuilt from it, so profiles missing
        // from the import are dropped; their per-device keys stay behind.
        JSONArray devices = object.optJSONArray("devices");
        if (devices != null) {
            JSONArray profiles = new JSONArray();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.optJSONObject(i);
                if (device != null) {
                    String deviceMac = normalizeKey(device.optString("mac", ""));
                    if (deviceMac.length() != 0) {
                        boolean isPrimary;
                        try {
                            JSONObject profile = new JSONObject().put("mac", deviceMac);
                            profiles.put(profile.put("deviceId", toBleName(deviceMac)).put("name", device.optString("name", ""))
                                    .put("kind", device.optString("kind", "knob"))
                                    .put("fw", device.optString("fw", ""))
                                    .put("brand", device.optString("brand", "")));
                            // The function list is written, then old overrides and the scope
                            // marker are removed, so only the overrides from the import remain.
                            setSelectorFunctions(deviceMac, splitCsv(device.optString("selectorFunctionIds", "")));
                            prefs.edit().remove("selector_function_overrides" + deviceSuffix(deviceMac))
                                    .remove("selector_override_scopes_v2" + deviceSuffix(deviceMac)).apply();
                            JSONObject overrides = device.optJSONObject("selectorFunctionOverrides");
                            if (overrides != null) {
                                prefs.edit().putString("selector_function_overrides" + deviceSuffix(deviceMac),
                                        overrides.toString()).apply();
                            }
                            if (device.has("selectorActiveFunctionId")) {
                                setSelectorActiveFunctionFor(deviceMac, device.optString("selectorActiveFunctionId", ""));
                            }
                            if (device.has("selectorWakeGesture")) {
                                setWakeGestureFor(deviceMac, device.optString("selectorWakeGesture", "click"));
                            }
                            setControlMode(deviceMac, device.optString("controlMode", "legacy"));
                            setReturnGesture(deviceMac, device.optString("selectorReturnGesture", "double"));
                            if (device.has("selectorEnabled")) {
                                setSelectorEnabled(deviceMac, device.optBoolean("selectorEnabled", true));
                            }
                            setSelectorAutoConfirm(deviceMac, device.optBoolean("selectorAutoConfirm", false));
                            if (device.has("dwellAutoLock")) {
                                setDwellAutoLock(deviceMac, device.optBoolean("dwellAutoLock", false));
                            }
                            if (device.has("dwellAutoLockSeconds")) {
                                setDwellAutoLockSeconds(deviceMac, device.optInt("dwellAutoLockSeconds", 2));
                            }
                            if (device.has("gattEnhance")) {
                                setGattEnhance(deviceMac, device.optBoolean("gattEnhance", false));
                            }
                            if (device.has("gattAutoDisconnect")) {
                                setAutoDisconnect(deviceMac, device.optBoolean("gattAutoDisconnect", true));
                            }
                            setDeviceAlias(deviceMac, device.optString("customName", ""));
                            setLongPressOnDown(deviceMac, device.optBoolean("longPressOnDown", false));
                            // Only the device whose key equals the top-level key is primary.
                            isPrimary = normalizeKey(object.optString("mac", "")).equals(deviceMac);
                        } catch (Throwable e) {
                            // If any setting above throws, the device's icon step is skipped; its
                            // profile entry was already added and stays in the list.
                            continue;
                        }
                        try {
                            // The top-level icon belongs to the primary device only
                            setDeviceIcon(deviceMac, device.optString("icon", isPrimary ? object.optString("icon", "auto") : "auto"));
                        } catch (Throwable e) {}
                    }
                }
            }
            // Written before the second pass, because setKnobNav, setDeviceEnabled and
            // setTemporaryMenuWake require hasDevice, which reads this list.
            prefs.edit().putString("device_profiles", profiles.toString()).apply();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.optJSONObject(i);
                if (device != null && device.has("knobNavigation")) {
                    setKnobNav(device.optString("mac", ""), ButtonSpec.parse(device.optJSONObject("knobNavigation").toString()));
                    setKnobCycleCurrent(device.optString("mac", ""), device.optString("cycleFunctionId", ""));
                }
                if (device != null && device.has("deviceEnabled")) {
                    setDeviceEnabled(device.optString("mac", ""), device.optBoolean("deviceEnabled", true));
                }
                // The raw operation text is preferred, so an operation the parser would change is
                // restored as exported; the revision is raised either way.
                if (device != null && device.opt("deviceOperationRaw") instanceof String) {
                    String suffix = deviceSuffix(device.optString("mac", ""));
                    prefs.edit().putString("device_operation" + suffix, device.optString("deviceOperationRaw"))
                            .putLong("knob_nav_revision" + suffix, prefs.getLong("knob_nav_revision" + suffix, 0L) + 1L).apply();
                } else if (device != null && device.optJSONObject("deviceOperation") != null) {
                    setDeviceOperation(device.optString("mac", ""), new ActionConfig(device.optJSONObject("deviceOperation").toString()));
                }
                if (device != null && device.has("temporaryMenuWakeGesture")) {
                    setTemporaryMenuWake(device.optString("mac", ""), device.optString("temporaryMenuWakeGesture", ""));
                }
            }
        }
        // The raw category text is preferred over the parsed object.
        if (object.opt("menuCategoriesRaw") instanceof String) {
            prefs.edit().putString("menu_categories", object.optString("menuCategoriesRaw")).apply();
        } else if (object.optJSONObject("menuCategories") != null) {
            prefs.edit().putString("menu_categories", object.optJSONObject("menuCategories").toString()).apply();
        }
        // With no devices array the current device's icon is set and its alias cleared.
        if (devices == null) {
            setCurrentDeviceIcon(object.optString("icon", "auto"));
            setDeviceAlias(getCurrentMac(), "");
        }
        setPsn(object.optString("psn", ""));
        setTheme(object.optString("theme", "blue"));
        setBackgroundMode(object.optString("bgMode", "auto"));
        if (object.has("shellStyle")) {
            setShellStyle(object.optString("shellStyle", "classic"));
        }
        setCloudUrl(object.optString("cloudUrl", ""));
        setEnabled(object.optBoolean("enabled", true));
        setGattOk(object.optBoolean("gattOk", false));
        setGlobalGattEnhance(object.optBoolean("gattEnhance", false));
        setGlobalAutoDisconnect(object.optBoolean("gattAutoDisconnect", true));
        setAutoStart(object.optBoolean("autoStart", true));
        setOffsetX(object.optInt("selectorX", 0));
        // Defaults used when a key is missing; the scoped setters write under the style stored at
        // that moment.
        setOffsetY(object.optInt("selectorY", 72));
        setSelectorWidth(object.optInt("selectorWidth", 900));
        setHeight(object.optInt("selectorHeight", 84));
        setScale(object.optInt("selectorScale", 100));
        setTextSize(object.optInt("selectorTextSize", 20));
        setAlpha(object.optInt("selectorAlpha", 60));
        setSelectorDuration(object.optInt("selectorDuration", 3500));
        setMapClick(object.optString("mapClick", "SELECTOR"));
        setSelectorEnabledGlobal(object.optBoolean("selectorEnabled", true));
        setWakeGesture(object.optString("selectorWakeGesture", "click"));
        setOrientation(object.optString("selectorOrientation", "horizontal"));
        setColumns(object.optInt("selectorColumns", 4));
        setRows(object.optInt("selectorRows", 2));
        setSelectorStyle(object.optString("selectorStyle", "focus"));
        setVoiceAnnounce(object.optBoolean("voiceAnnounce", true));
        setOperationToastEnabled(object.optBoolean("operationToastEnabled", object.optBoolean("directGestureToast", true)));
        setOperationDisplayMode(object.optString("operationDisplayMode", "toast"));
        setAdjustmentBarEnabled(object.optBoolean("adjustmentBarEnabled", object.optBoolean("directGestureControlBar", true)));
        setVoiceAudioUsage(object.optString("voiceAudioUsage", "media"));
        setControlBarStyle(object.optString("controlBarStyle", "standard"));
        setChipTheme(object.optString("selectorChipTheme", "flat"));
        setPlate(object.optString("selectorPlate", plateForLayout(getSelectorStyle())));
        setSelectorDisplayId(object.optInt("selectorDisplayId", 0));
        setVolumeGroupId(object.optInt("volumeGroupId", -1));
        setMapDouble(object.optString("mapDouble", "NEXT"));
        setMapLongGesture(object.optString("mapLong", "MUTE"));
        setMapLeft(object.optString("mapLeft", "VOLUME_DOWN"));
        setMapRightGesture(object.optString("mapRight", "VOLUME_UP"));
        setMapStickerGesture(object.optString("mapSticker", "PLAY_PAUSE"));
        // Scenes with an empty id or an id already taken are skipped; with no scenes array the six
        // default gesture scenes are created.
        JSONArray sceneArray = object.optJSONArray("scenes");
        if (sceneArray != null) {
            List<FlowRule> scenes = new ArrayList<>();
            for (int i = 0; i < sceneArray.length(); i++) {
                JSONObject item = sceneArray.optJSONObject(i);
                if (item != null) {
                    FlowRule scene = new FlowRule(item.optString("id", ""), item.optString("name", ""),
                            item.optString("trigger", "click"), item.optString("deviceMac", ""),
                            item.optString("functionId", ""));
                    scene.extraA = item.optString("vehicleId", "");
                    scene.extraB = item.optString("restoreSceneId", "");
                    scene.configure(item.optBoolean("enabled", true), item.optString("branchMode", "all"),
                            item.optLong("cooldownMs", 0L));
                    scene.repeat = item.optBoolean("draft", false);
                    if (scene.trigger.length() > 0 && !containsScene(scenes, scene.trigger)) {
                        scenes.add(scene);
                    }
                }
            }
            saveScenes(scenes);
        } else {
            seedDefaultItems();
        }
        // Steps are restored only for scenes that exist now, keyed by scene id.
        JSONObject flow = object.optJSONObject("flow");
        if (flow != null) {
            for (FlowRule scene : loadScenes()) {
                String sceneId = scene.trigger;
                JSONObject sceneFlow = flow.optJSONObject(sceneId);
                if (sceneFlow != null) {
                    // The single-value setters run first so the list setters after them overwrite
                    // the mirrored single keys with the list's first entry.
                    setFlowCondition(sceneId, sceneFlow.optString("condition", "always"));
                    setFlowElse(sceneId, sceneFlow.optString("else", "NONE"));
                    setFlowSelectorItem(sceneId, sceneFlow.optString("selectorItem", ""));
                    setFlowProperty(sceneId, sceneFlow.optInt("propertyId", 0), sceneFlow.optInt("areaId", 0),
                            sceneFlow.optString("operator", "eq"), sceneFlow.optString("value", ""));
                    if (sceneFlow.has("actions")) {
                        saveFlowActions(sceneId, parseActions(sceneFlow.optJSONArray("actions")));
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
        // Gives every imported profile its own copies of the global selector settings where it has
        // none.
        for (DeviceInfo profile : loadProfiles()) {
            seedDeviceSettings(profile.mac);
        }
        // Makes sure the current device is one of the saved profiles.
        if (!hasCurrentDevice() || !hasDevice(getCurrentMac())) {
            applyDefaultEntry();
        }
    }

    /**
     * Returns isLightPlate's answer for the current plate, with the night state read from the
     * given context or, when it is null, from the system resources.
     */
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

    /**
     * Stores the ids as a JSON array; a null array stores "[]".
     */
    public void saveIdArray(String key, String[] ids) {
        List<String> list = new ArrayList<>();
        if (ids != null) {
            Collections.addAll(list, ids);
        }
        saveIdList(key, list);
    }

    public void setPsn(String psn) {
        prefs.edit().putString("psn", psn == null ? "" : psn).apply();
    }

    /**
     * Only the six listed usages are kept; anything else is stored as "media".
     */
    public void setVoiceAudioUsage(String value) {
        String clean = !"navigation".equals(value) && !"assistant".equals(value) && !"notification".equals(value)
                && !"alarm".equals(value) && !"voice_call".equals(value) && !"accessibility".equals(value)
                ? "media" : value;
        prefs.edit().putString("voice_audio_usage", clean).apply();
    }

    /**
     * Label for the current plate mode from THEME_LABELS at the same index.
     */
    public String getThemeLabel() {
        String mode = getPlate();
        for (int i = 0; i < MODE_NAMES.length; i++) {
            if (MODE_NAMES[i].equals(mode)) {
                return THEME_LABELS[i];
            }
        }
        return THEME_LABELS[0];
    }

    public void setFlowOrder(String sceneId, String order) {
        // Null or empty orders are ignored, so getFlowOrder keeps returning the stored order or
        // the default.
        if (order != null && order.length() > 0) {
            prefs.edit().putString("flow_order_" + sceneId, order).apply();
        }
    }

    /**
     * Stores the checked ids and reads them back to confirm the write. Even an empty list stores
     * "", which makes isRecommendChecked true.
     */
    public boolean saveRecommendChecked(String mac, List<String> ids) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            return false;
        }
        String value = joinNonEmpty(ids);
        return prefs.edit().putString("recommend_checked" + suffix, value).commit()
                && value.equals(prefs.getString("recommend_checked" + suffix, ""));
    }

    public void setVolumeGroupId(int id) {
        // Clamped to -1..31; -1 is also the value getVolumeGroupId returns when none is stored.
        prefs.edit().putInt("volume_group_id", Math.max(-1, Math.min(31, id))).apply();
    }

    /**
     * Parsed on every call; a malformed store reads as empty.
     */
    JSONObject getMenuCategories() {
        try {
            return new JSONObject(prefs.getString("menu_categories", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public String getSelectorReturnGesture(String mac) {
        // Only "long" is kept; anything else reads as "double".
        return "long".equals(prefs.getString("selector_return_gesture" + deviceSuffix(mac), "double")) ? "long" : "double";
    }

    public void setFlowProperty(String sceneId, int propertyId, int areaId, String operator, String value) {
        String cleanOperator = normalizeComparison(operator);
        // Ids are floored at 0, the operator normalized and the value trimmed.
        prefs.edit().putInt("flow_property_" + sceneId, Math.max(0, propertyId)).putInt("flow_area_" + sceneId, Math.max(0, areaId))
                .putString("flow_operator_" + sceneId, cleanOperator)
                .putString("flow_value_" + sceneId, value == null ? "" : value.trim()).apply();
    }

    /**
     * Updates every scene with the id; anything but "first" is stored as "all".
     */
    public void setSceneBranchMode(String sceneId, String mode) {
        List<FlowRule> scenes = loadScenes();
        for (FlowRule scene : scenes) {
            if (scene.trigger.equals(sceneId)) {
                String branchMode = "first";
                if (!"first".equals(mode)) {
                    branchMode = "all";
                }
                scene.mode = branchMode;
            }
        }
        saveScenes(scenes);
    }

    /**
     * "stage" is reported as "board" and unknown values as "classic"; setShellStyle stores the
     * same mapping.
     */
    public String getShellStyle() {
        String style = prefs.getString("shell_style", "classic");
        if ("dock".equals(style)) {
            return "dock";
        }
        if ("showcase".equals(style)) {
            return "showcase";
        }
        if (!"board".equals(style) && !"stage".equals(style)) {
            return "classic";
        }
        return "board";
    }

    String getMenuCategory(String id) {
        return getMenuCategories().optString(id, "");
    }

    public int getRowHeight() {
        // The scoped height further clamped to 52..220 for list rows.
        return Math.max(52, Math.min(220, getDefaultHeight()));
    }

    public void setFlowSelectorItem(String sceneId, String item) {
        prefs.edit().putString("flow_selector_item_" + sceneId, item == null ? "" : item.trim()).apply();
    }

    /**
     * The cooldown is clamped to 0..3600000 ms, the same range FlowRule.configure applies.
     */
    public void setSceneCooldown(String sceneId, long cooldownMs) {
        List<FlowRule> scenes = loadScenes();
        long clean = Math.max(0L, Math.min(3600000L, cooldownMs));
        for (FlowRule scene : scenes) {
            if (scene.trigger.equals(sceneId)) {
                scene.durationMs = clean;
            }
        }
        saveScenes(scenes);
    }

    public int getLightBrightness() {
        // Clamped to 15..100 on read as well as on write.
        return Math.max(15, Math.min(100, prefs.getInt("light_brightness", 100)));
    }

    public int getSelectorRows() {
        // The default row count comes from columnsForLayout for the current style.
        int rows = loadClampedInt("rows", columnsForLayout(getSelectorStyle()), 1, 12);
        String style = getSelectorStyle();
        if (!"bar".equals(style) && !"dock".equals(style) || rows <= 3) {
            return rows;
        }
        // Bar and dock styles allow at most three rows
        putScopedInt("rows", 1);
        return 1;
    }

    /**
     * Assigns one category to many ids; a blank category removes them. A null category throws
     * inside the try and returns false.
     */
    boolean setMenuCategories(Collection<String> ids, String category) {
        try {
            String previous = prefs.getString("menu_categories", "{}");
            JSONObject categories = new JSONObject(previous);
            for (String id : ids) {
                if (category.trim().isEmpty()) {
                    categories.remove(id);
                    continue;
                }
                categories.put(id, category.trim());
            }
            if (prefs.edit().putString("menu_categories", categories.toString()).commit()) {
                return true;
            }
            // A failed commit is followed by a write of the previous text.
            prefs.edit().putString("menu_categories", previous).commit();
        } catch (Exception e) {}
        return false;
    }

    public void setSceneDeviceMac(String sceneId, String mac) {
        // Binds only the first scene with the id; an unknown id still rewrites the list unchanged.
        List<FlowRule> scenes = loadScenes();
        String cleanMac = normalizeKey(mac);
        for (FlowRule scene : scenes) {
            if (scene.trigger.equals(sceneId)) {
                scene.value = cleanMac;
                break;
            }
        }
        saveScenes(scenes);
    }

    /**
     * Matches against the saved scenes with the left/right to rotate fallback.
     */
    public List<FlowRule> findScenes(String trigger, String mac, String functionId) {
        return findScenes(loadScenes(), trigger, mac, functionId);
    }

    public int getLightColor1() {
        return prefs.getInt("light_color1", -13668380);
    }

    public int getSelectorScale() {
        // Scoped percentage clamped to 70..150.
        return loadClampedInt("scale", 100, 70, 150);
    }

    boolean setMenuCategory(String id, String category) {
        try {
            JSONObject categories = new JSONObject(prefs.getString("menu_categories", "{}"));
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

    /**
     * Draft scenes stay saved but are skipped by filterScenes and filterRules.
     */
    public void setSceneDraft(String sceneId, boolean draft) {
        List<FlowRule> scenes = loadScenes();
        for (FlowRule scene : scenes) {
            if (scene.trigger.equals(sceneId)) {
                scene.repeat = draft;
            }
        }
        saveScenes(scenes);
    }

    /**
     * Global setting; isAutoDisconnect reads the per-device key first.
     */
    public boolean isGattAutoDisconnect() {
        return prefs.getBoolean("gatt_auto_disconnect", true);
    }

    public int getLightColor2() {
        return prefs.getInt("light_color2", -34280);
    }

    public String getSelectorStyle() {
        // Unknown stored styles read as "focus".
        return normalizeFocusStyle(prefs.getString("selector_style", "focus"));
    }
    public static final String SURCAM_MARK_KEY = "SURCAM_MARK";
    public static final String FAN_UP_KEY = "HVAC_FAN_UP";
    public static final String showcaseStyle = "showcase";
    public static final String MIDAUTUMN_CARD_STYLE = "midautumn_card";
    public static final String NATIONAL_CARD_STYLE = "national_card";
    public static final String DUSK_GOLD_STYLE = "dusk_gold";
    public static final String CREAM_SUN_STYLE = "cream_sun";
    public static final String GLACIER_REALM_STYLE = "glacier_realm";
    public static final String BREATH_MODE = "breath";
    public static final String CHAMPAGNE_STYLE = "champagne";
    public static final String DUAL_MODE = "dual";
    public static final String MOCHA_LEATHER_STYLE = "mocha_leather";
    public static final String TOAST_KEY = "TOAST";
    public static final String SOLID_MODE = "solid";
    public static final String PEACH_CORAL_STYLE = "peach_coral";
    public static final String GRAPHITE_BIZ_STYLE = "graphite_biz";
    public static final String FLYME_KIND = "flyme";
    public static final String SAKURA_BLOOM_STYLE = "sakura_bloom";
    public static final String NEBULA_SPACE_STYLE = "nebula_space";
    public static final String SYSTEM_TOAST_STYLE = "system_toast";
    public static final String[] WEIGHT_STYLES = {"slim", "standard", "bold"};
    /**
     * Preference key names; the per-device variants add deviceSuffix(mac) to these names.
     */
    private static final String MAC = "mac";
    private static final String NAME = "name";
    private static final String KIND = "kind";
    private static final String BRAND = "brand";
    private static final String PSN = "psn";
    private static final String FW = "fw";
    private static final String SCENE_LIST = "scene_list";
    private static final String ICON = "icon";
    private static final String LONG_PRESS_ON_DOWN = "long_press_on_down";
    private static final String SELECTOR_ACTIVE_FUNCTION = "selector_active_function";
    private static final String THEME = "theme";
    private static final String DEVICE_ENABLED = "device_enabled";
    private static final String AUTO_DISCONNECT = "gatt_auto_disconnect";
    private static final String GATT_ENHANCE = "gatt_enhance";
    private static final String GATT_OK = "gatt_ok";
    private static final String KNOB_NAV = "knob_nav";
    private static final String KNOB_NAV_REVISION = "knob_nav_revision";
    private static final String DEVICE_ORDER_PREFIX = "device_card_order/";
    private static final String BINDING_REVISION = "binding_revision";
    private static final String DEVICE_ENABLED_REVISION = "device_enabled_revision";
    private static final String COLUMNS = "cols";
    private static final String DISPLAY_ID = "selector_display_id";
    private static final String DISPLAY_MANUAL = "selector_display_manual";
    private static final String OFFSET_X = "x";
    private static final String BASE_WIDTH = "w";
    private static final String TEXT_SIZE = "text";
    private static final String CARD_ALPHA = "alpha";
    private static final String MAP_CLICK = "map_click";
    private static final String MAP_DOUBLE = "map_double";
    private static final String MAP_LONG = "map_long";
    private static final String MAP_LEFT = "map_left";
    private static final String MAP_RIGHT = "map_right";
    private static final String MAP_STICKER = "map_sticker";
    private static final String SELECTOR_ENABLED = "selector_enabled";
    private static final String SELECTOR_WAKE_GESTURE = "selector_wake_gesture";
    private static final String SELECTOR_WAKE_CONFIGURED = "selector_wake_configured";
    private static final String OPERATION_FEEDBACK = "operation_feedback_v1";
    private static final String SELECTOR_AUTO_CONFIRM = "selector_auto_confirm";
    private static final String DIAL_SIZE = "dial";
    private static final String SELECTOR_DURATION = "selector_duration";
    private static final String CHIP_THEME = "selector_chip_theme";
    private static final String LAST_SCREEN_OFF_AT = "last_screen_off_at";
    private static final String MENU_BOOTSTRAP_ALLOWED = "menu_bootstrap_allowed";
    private static final String OPERATION_TOAST_ENABLED = "operation_toast_enabled";
    private static final String OPERATION_DISPLAY_MODE = "operation_display_mode";
    private static final String LIGHT_COLOR1 = "light_color1";
    private static final String LIGHT_COLOR2 = "light_color2";
    private static final String LIGHT_BRIGHTNESS = "light_brightness";
    private static final String JILISTEN_AUTO_RESUME = "jilisten_auto_resume:";
    private static final String STAGE_ICON_PLAN = "stage_plan_icons";
    private static final String MENU_OVERLAY_STYLE_ADJUST = "menu_overlay_adjust_style";
    private static final String MENU_OVERLAY_DAYNIGHT = "menu_overlay_adjust_daynight";
    private static final String STAGE_BACKDROP = "stage_backdrop";
    private static final String MENU_OVERLAY_ADJUST = "menu_overlay_adjust";

    /**
     * A blank device key writes the global setting instead of a per-device one.
     */
    public void setAutoDisconnect(String mac, boolean enabled) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            setGlobalAutoDisconnect(enabled);
        } else {
            prefs.edit().putBoolean(AUTO_DISCONNECT + suffix, enabled).apply();
        }
    }

    public void setSceneEnabled(String id, boolean enabled) {
        List<FlowRule> scenes = loadScenes();
        for (FlowRule scene : scenes) {
            if (scene.trigger.equals(id)) scene.enabled = enabled;
        }
        saveScenes(scenes);
    }

    /**
     * DrawableFactory.normalizeBackdrop decides which backdrops are valid; "blur" is the value
     * used when none is stored.
     */
    public String getStageBackdrop() {
        return DrawableFactory.normalizeBackdrop(prefs.getString(STAGE_BACKDROP, "blur"));
    }

    /**
     * A per-device value wins; without one, or without a key, the global value applies.
     */
    public boolean isAutoDisconnect(String mac) {
        String suffix = deviceSuffix(mac);
        return suffix.length() == 0 ? isGattAutoDisconnect() : prefs.getBoolean(AUTO_DISCONNECT + suffix, isGattAutoDisconnect());
    }

    /**
     * Only "breath", "dual" and "solid" are valid; anything else reads as "solid".
     */
    public String getLightMode() {
        String mode = prefs.getString("light_mode", SOLID_MODE);
        if (!BREATH_MODE.equals(mode) && !DUAL_MODE.equals(mode) && !SOLID_MODE.equals(mode)) {
            return SOLID_MODE;
        }
        return mode;
    }

    /**
     * Label of the current selector style, with the first label as the fallback.
     */
    public String getLayoutPreset() {
        String selector = getSelectorStyle();
        for (int index = 0; index < FOCUS_STYLE_IDS.length; index++) {
            if (FOCUS_STYLE_IDS[index].equals(selector)) return FOCUS_STYLE_LABELS[index];
        }
        return FOCUS_STYLE_LABELS[0];
    }

    public void setGlobalAutoDisconnect(boolean enabled) {
        prefs.edit().putBoolean(AUTO_DISCONNECT, enabled).apply();
    }

    /**
     * Sets the function id of the first scene with the id; a null function id clears it.
     */
    public void setSceneFunction(String id, String functionId) {
        List<FlowRule> scenes = loadScenes();
        String value = functionId == null ? "" : functionId.trim();
        for (FlowRule scene : scenes) {
            if (scene.trigger.equals(id)) {
                scene.note = value;
                break;
            }
        }
        saveScenes(scenes);
    }

    /**
     * Only "soft" and "glass" are kept; anything else reads as "classic".
     */
    public String getStageCardStyle() {
        String value = prefs.getString("stage_card_style", "classic");
        return "soft".equals(value) || "glass".equals(value) ? value : "classic";
    }

    public boolean isGattEnhance() {
        return prefs.getBoolean(GATT_ENHANCE, false);
    }

    /**
     * Gives 1 for knob or sticker devices whose stored name ModelCodeChecker accepts, and 0
     * otherwise. A current device without a profile uses the current kind.
     */
    public int getKnobLevel(String mac) {
        String key = normalizeKey(mac);
        DeviceInfo profile = findProfile(key);
        String kind = profile == null && key.equals(getCurrentMac()) ? getKind() : profile == null ? "" : profile.kind;
        return (KNOB_KIND.equals(kind) || KIND_STICKER.equals(kind)) ? (ModelCodeChecker.isKnobName(getDeviceNameOf(key)) ? 1 : 0) : 0;
    }

    /**
     * The brand is derived from the name and kind by the static resolveBrand.
     */
    public void saveDevice(String mac, String name, String kind, String firmware) {
        saveDeviceRecord(mac, name, kind, firmware, resolveBrand(name, kind));
    }

    public int getTextSize() {
        // Scoped text size clamped to 14..40.
        return loadClampedInt(TEXT_SIZE, 20, 14, 40);
    }

    public void setGattEnhance(String mac, boolean enabled) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            setGlobalGattEnhance(enabled);
        } else {
            prefs.edit().putBoolean(GATT_ENHANCE + suffix, enabled).apply();
        }
    }

    /**
     * Sets the restore scene on every scene with the id; null becomes "".
     */
    public void setRestoreScene(String id, String restoreSceneId) {
        List<FlowRule> scenes = loadScenes();
        for (FlowRule scene : scenes) {
            if (scene.trigger.equals(id)) {
                scene.extraB = restoreSceneId == null ? "" : restoreSceneId;
            }
        }
        saveScenes(scenes);
    }

    public boolean isDockStage() {
        return dockStyle.equals(getShellStyle());
    }

    /**
     * Marks a binding change: raises the revision, drops the parsed cursor caches and unlocks the
     * function. For the current device applyDefaultEntry runs again, which can switch to another
     * profile.
     */
    public void bumpBindingRevision(String mac) {
        String key = normalizeKey(mac);
        if (!hasDevice(key)) return;
        prefs.edit().putLong(BINDING_REVISION + deviceSuffix(key), getBindingRevision(key) + 1L).apply();
        invalidateDeviceCaches(key);
        setSelectorFunctionLocked(key, false);
        if (key.equals(getCurrentMac())) {
            applyDefaultEntry();
        }
    }

    /**
     * Simulated devices never use GATT enhancement, whatever is stored.
     */
    public boolean isGattEnhanced(String mac) {
        if (SimulatedDevices.isSimulatedId(mac)) return false;
        String suffix = deviceSuffix(mac);
        return suffix.length() == 0
                ? isGattEnhance() : prefs.getBoolean(GATT_ENHANCE + suffix, isGattEnhance());
    }

    /**
     * Only navigable knobs can trigger long press on key down.
     */
    boolean isLongPressOnDown(String mac) {
        return isKnobNavigable(mac) && prefs.getBoolean(LONG_PRESS_ON_DOWN + deviceSuffix(mac), false);
    }

    /**
     * Makes a device current and saves its profile. A blank key is ignored.
     */
    public void saveDeviceRecord(String mac, String name, String kind, String firmware, String brand) {
        String normalized = normalizeKey(mac);
        if (normalized.length() == 0) return;
        if (!normalized.equals(getCurrentMac())) {
            // Switching to another device first removes the current-device keys, gatt_ok and icon
            // included, so they do not carry over.
            clearDevice();
        }
        prefs.edit()
                .putString(MAC, normalized)
                .putString(NAME, name == null ? "" : name)
                .putString(KIND, kind)
                .putString(FW, firmware == null ? "" : firmware)
                .putString(BRAND, brand == null ? LYNK_BRAND : brand)
                .apply();
        saveDeviceProfile(normalized, name, kind, firmware, brand);
    }

    public int getGridSpan() {
        // -1 makes computeSize skip the fit-to-items step, which runs only for a positive count.
        return getSizeFor(-1);
    }

    public void setGlobalGattEnhance(boolean enabled) {
        prefs.edit().putBoolean(GATT_ENHANCE, enabled).apply();
    }

    public void setSelectorActiveFunction(String functionName) {
        prefs.edit().putString(SELECTOR_ACTIVE_FUNCTION, functionName == null ? "" : functionName.trim()).apply();
    }

    /**
     * Removes every scene with the id and the eleven flow keys that belong to it.
     */
    public void deleteScene(String id) {
        List<FlowRule> scenes = loadScenes();
        for (int index = scenes.size() - 1; index >= 0; index--) {
            if (scenes.get(index).trigger.equals(id)) {
                scenes.remove(index);
            }
        }
        saveScenes(scenes);
        SharedPreferences.Editor editor = prefs.edit();
        String[] prefixes = {"flow_condition_", "flow_conditions_", "flow_else_", "flow_actions_", "flow_else_actions_",
                "flow_selector_item_", "flow_property_", "flow_area_", "flow_operator_", "flow_value_", "flow_order_"};
        // The loop bound must equal the number of prefixes above.
        for (int index = 0; index < 11; index++) {
            editor.remove(prefixes[index] + id);
        }
        editor.apply();
    }

    public boolean isGattOk() {
        return prefs.getBoolean(GATT_OK, false);
    }

    public String getMapClickAction() {
        // The stored click action after normalizeCommand, so an unrecognized stored value reads as
        // "NONE".
        return normalizeCommand(prefs.getString(MAP_CLICK, SELECTOR_KEY));
    }

    /**
     * Saves the card order for the current car. A list with duplicates, nulls or empty ids is
     * rejected as stale; a failed commit is reported as IOException.
     */
    void saveDeviceOrder(List<String> order) throws IOException {
        if (order.size() != new HashSet<>(order).size() || order.contains(null) || order.contains("")) {
            throw new IOException("设备列表已变化，请重新排序");
        }
        JSONArray array = new JSONArray();
        for (String mac : order) {
            array.put(mac);
        }
        if (!prefs.edit().putString(
                DEVICE_ORDER_PREFIX + CarModels.getCurrent().id,
                array.toString()
        ).commit()) {
            throw new IOException("排序未能保存，请重试");
        }
    }

    public int getSizeFor(int selectedIndex) {
        return computeSize(selectedIndex, getCols());
    }

    public void setGattOk(boolean ok) {
        prefs.edit().putBoolean(GATT_OK, ok).apply();
    }

    /**
     * A blank key writes the global active function.
     */
    public void setSelectorActiveFunctionFor(String mac, String functionName) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            setSelectorActiveFunction(functionName);
        } else {
            prefs.edit().putString(SELECTOR_ACTIVE_FUNCTION + suffix, functionName == null ? "" : functionName.trim()).apply();
        }
    }

    /**
     * Only the three stage fit keys have levels; any other key and any stored value outside 0..4
     * give 2.
     */
    public int getAdjustLevel(String key) {
        if (!isStageFitKey(key)) {
            return 2;
        }
        int level = prefs.getInt(key, 2);
        return level >= 0 && level <= 4 ? level : 2;
    }

    /**
     * Uses the alias, then the device type name. For profiles of one particular kind whose alias
     * is a known model id, the model name from resolveBrand(mac) is used instead.
     */
    public String getDisplayName(String mac) {
        String alias = getDeviceAlias(mac);
        DeviceInfo profile = findProfile(mac);
        if (profile != null && MI_BRAND.equals(profile.kind) && DeviceModels.isKnownModel(alias)) {
            return DeviceModels.getModelName(resolveBrand(mac));
        }
        if (alias.length() > 0) return alias;
        // Without a profile the normalized key itself is shown; with one, the profile's name is
        // passed as the product model.
        return profile == null ? normalizeKey(mac) : getDeviceTypeName(profile.kind, profile.brand, profile.name);
    }

    /**
     * Key codes 49, 50, 52, 53 and 54 are the characters '1', '2', '4', '5' and '6'; '3' and every
     * other code give null. Note that '5' is right and '6' is left.
     */
    public String getKeyGesture(int keyCode, boolean sticker) {
        if (sticker) {
            return KIND_STICKER;
        }
        switch (keyCode) {
            case 49:
                return CLICK_GESTURE;
            case 50:
                return DOUBLE_GESTURE;
            case 52:
                return LONG_GESTURE;
            case 53:
                return RIGHT_GESTURE;
            case 54:
                return LEFT_GESTURE;
            default:
                return null;
        }
    }

    public String getMapDoubleAction() {
        return normalizeCommand(prefs.getString(MAP_DOUBLE, "NEXT"));
    }

    boolean saveOperationFeedback(String json) {
        return prefs.edit().putString(OPERATION_FEEDBACK, json).commit();
    }

    /**
     * Selector width. Rail uses the width clamped to 360..1000. Otherwise the cell width times the
     * column count is used, with bar and dock limited to three columns and to the columns the
     * items need, and never less than a minimum that grows with text size.
     */
    public int computeSize(int itemCount, int rows) {
        String style = getSelectorStyle();
        if ("rail".equals(style)) {
            return Math.max(360, Math.min(1000, getWidth()));
        }
        // Integer division: width 1100 with 4 columns gives cells of 275.
        int cellWidth = getWidth() / Math.max(1, getCols());
        int columns = Math.max(1, getCols());
        if (BAR_LAYOUT.equals(style) || dockStyle.equals(style)) {
            if (itemCount > 0 && isFitToItems()) {
                int rowCount = Math.max(1, rows);
                // Bar with 5 items and 2 rows needs ceil(5/2) = 3 columns, so with 4 stored
                // columns the result is 3 * 275 = 825.
                columns = Math.min(columns, Math.max(1, (itemCount + rowCount - 1) / rowCount));
            }
            columns = Math.min(columns, 3);
        }
        // Minimum size grows with the text size; a single column gets more room.
        int minimum = Math.max(0, getTextSize() - 18) * 4;
        if (columns <= 1) {
            minimum += 152;
        } else {
            minimum = minimum / 2 + 128;
        }
        return Math.max(minimum, cellWidth * columns);
    }

    public void setCurrentDeviceIcon(String icon) {
        setDeviceIcon(getCurrentMac(), icon);
    }

    public void setAlpha(int value) {
        // Scoped percentage clamped to 0..100.
        putScopedInt(CARD_ALPHA, Math.max(0, Math.min(100, value)));
    }

    public String getStageIconPlan() {
        return StagePlanIcons.normalizeStyle(prefs.getString(STAGE_ICON_PLAN, "glaze"));
    }

    public boolean isDeviceEnabled(String mac) {
        // Devices are enabled until explicitly turned off.
        return prefs.getBoolean(DEVICE_ENABLED + deviceSuffix(mac), true);
    }

    public String getBrand() {
        return prefs.getString(BRAND, LYNK_BRAND);
    }

    public String getMapLeftAction() {
        return normalizeCommand(prefs.getString(MAP_LEFT, "VOLUME_DOWN"));
    }

    public void setDeviceIcon(String mac, String icon) {
        if (normalizeKey(mac).length() == 0) return;
        // normalizeBrand keeps only ids listed in BRANDS, so anything else is stored as "auto".
        prefs.edit().putString("device_icon" + deviceSuffix(mac), normalizeBrand(icon)).apply();
    }

    public void setSelectorAutoConfirm(String mac, boolean enabled) {
        String suffix = deviceSuffix(mac);
        // There is no global auto-confirm; a blank key does nothing.
        if (suffix.length() == 0) return;
        prefs.edit().putBoolean(SELECTOR_AUTO_CONFIRM + suffix, enabled).apply();
    }

    public boolean isNotClassic() {
        return !"classic".equals(getShellStyle());
    }

    public long getDeviceEnabledRevision(String mac) {
        return prefs.getLong(DEVICE_ENABLED_REVISION + deviceSuffix(mac), 0L);
    }

    public String getFirmware() {
        return prefs.getString(FW, "");
    }

    public String getMapLongAction() {
        return normalizeCommand(prefs.getString(MAP_LONG, "MUTE"));
    }

    void setJilistenAutoResume(boolean enabled) {
        // Kept per vehicle profile id, like the getter.
        prefs.edit().putBoolean(JILISTEN_AUTO_RESUME + getVehicleProfileId(), enabled).apply();
    }

    public void setChipTheme(String theme) {
        // Stored after normalizeFaceStyle, so unknown themes become "flat".
        prefs.edit().putString(CHIP_THEME, normalizeFaceStyle(theme)).apply();
    }

    public boolean isShowcaseStage() {
        return showcaseStyle.equals(getShellStyle());
    }

    public String getBleName(String mac) {
        return toBleName(mac);
    }

    public String getCurrentDeviceIcon() {
        return getDeviceIcon(getCurrentMac());
    }

    public String getMapRightAction() {
        return normalizeCommand(prefs.getString(MAP_RIGHT, VOLUME_UP_KEY));
    }

    /**
     * First scene whose id equals the argument; null is treated as "" and finds nothing, since
     * saved scenes have non-empty ids.
     */
    public FlowRule findScene(String id) {
        String key = id == null ? "" : id;
        for (FlowRule scene : loadScenes()) if (key.equals(scene.trigger)) return scene;
        return null;
    }

    public void setKnobNav(String mac, ButtonSpec action) {
        String suffix = deviceSuffix(mac);
        // Unknown devices are ignored; for known ones the map and its revision are raised
        // together.
        if (!hasDevice(mac)) return;
        prefs.edit()
                .putString(KNOB_NAV + suffix, action.toJson())
                .putLong(KNOB_NAV_REVISION + suffix, prefs.getLong(KNOB_NAV_REVISION + suffix, 0L) + 1L)
                .apply();
        // A new navigation map unlocks the device's selected function.
        setSelectorFunctionLocked(mac, false);
    }

    public void setColumns(int value) {
        // Rail allows at most three columns, the other styles twelve.
        putScopedInt(COLUMNS, Math.max(1, Math.min("rail".equals(getSelectorStyle()) ? 3 : 12, value)));
    }

    /**
     * Per-device icon; the current device falls back to the legacy single "icon" key, and every
     * other device without a key reads "auto".
     */
    public String getDeviceIcon(String mac) {
        String icon = prefs.getString("device_icon" + deviceSuffix(mac), null);
        if (icon == null && normalizeKey(mac).equals(getCurrentMac())) {
            icon = prefs.getString(ICON, "auto");
        }
        return normalizeBrand(icon);
    }

    public String getMapStickerAction() {
        return normalizeCommand(prefs.getString(MAP_STICKER, "PLAY_PAUSE"));
    }

    /**
     * SharedPreferences holds listeners weakly, so the caller must keep its own reference to the
     * listener for it to keep firing.
     */
    void setPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener, boolean register) {
        if (register) {
            prefs.registerOnSharedPreferenceChangeListener(listener);
        } else {
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    public String getSelectorWakeGesture() {
        return prefs.getString(SELECTOR_WAKE_GESTURE, CLICK_GESTURE);
    }

    public void setBatteryLevel(int level) {
        // Stored unvalidated; getBattery returns -1 only when nothing has been stored.
        prefs.edit().putInt("battery", level).apply();
    }

    public void setDialSize(int size) {
        // Scoped dial size clamped to 280..900.
        putScopedInt(DIAL_SIZE, Math.max(280, Math.min(900, size)));
    }

    ActionConfig getDeviceOperation(String mac) {
        // A device with no stored operation gets "{}"; ActionConfig decides whether that is valid.
        return new ActionConfig(prefs.getString("device_operation" + deviceSuffix(mac), "{}"));
    }

    public String getKind() {
        return prefs.getString(KIND, KNOB_KIND);
    }

    public String getOperationDisplayMode() {
        // Normalized on read as well, so an unknown stored mode reads as "toast".
        return normalizeToastType(prefs.getString(OPERATION_DISPLAY_MODE, "toast"));
    }

    /**
     * Parses "scene_list" into FlowRule objects; entries without an id are skipped.
     */
    public List<FlowRule> loadScenes() {
        List<FlowRule> scenes = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(SCENE_LIST, "[]"));
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                if (object != null) {
                    FlowRule scene = new FlowRule(object.optString("id", ""), object.optString("name", ""),
                            object.optString("trigger", "click"), object.optString("deviceMac", ""),
                            object.optString("functionId", ""));
                    scene.extraA = object.optString("vehicleId", "");
                    scene.extraB = object.optString("restoreSceneId", "");
                    scene.configure(object.optBoolean("enabled", true), object.optString("branchMode", "all"),
                            object.optLong("cooldownMs", 0L));
                    scene.repeat = object.optBoolean("draft", false);
                    if (scene.trigger.length() > 0) {
                        scenes.add(scene);
                    }
                }
            }
        } catch (Throwable ignored) {
            // A damaged list keeps the scenes read so far.
        }
        return scenes;
    }

    /**
     * A device's own wake gesture falls back to the global one.
     */
    public String getWakeGesture(String mac) {
        String suffix = deviceSuffix(mac);
        return suffix.length() == 0
                ? getSelectorWakeGesture()
                : prefs.getString(SELECTOR_WAKE_GESTURE + suffix, getSelectorWakeGesture());
    }

    public void setLastScreenOffAt(long time) {
        prefs.edit().putLong(LAST_SCREEN_OFF_AT, Math.max(0L, time)).apply();
    }

    public void setSelectorDisplayId(int displayId) {
        // Negative display ids become 0; this call marks the choice as manual, unlike
        // setSelectorDisplayIdAuto.
        displayId = displayId < 0 ? 0 : displayId;
        prefs.edit().putInt(DISPLAY_ID, displayId).putBoolean(DISPLAY_MANUAL, true).apply();
    }

    /**
     * Parses the whole profile list on every call, through loadProfiles, which also runs
     * migrateDeviceProfiles; hasDevice and the other helpers pay that cost each time.
     */
    public DeviceInfo findProfile(String mac) {
        String key = normalizeKey(mac);
        for (DeviceInfo profile : loadProfiles()) {
            if (profile.mac.equals(key)) return profile;
        }
        return null;
    }

    public String getCurrentMac() {
        return prefs.getString(MAC, "");
    }

    /**
     * Per-device flag inside one JSON object; a malformed store reads as false.
     */
    boolean isMenuOverlayAdjusted(String mac) {
        try {
            return new JSONObject(prefs.getString(MENU_OVERLAY_ADJUST, "{}"))
                    .optBoolean(normalizeKey(mac), false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The arguments go to findRules as gesture query, device key and scope in that order, with
     * scoping on, so only scenes whose vehicle id equals the third argument are returned.
     */
    public List<FlowRule> findScenesWith(String functionId, String fallback, String deviceMac) {
        return findRules(loadScenes(), functionId, fallback, deviceMac, true);
    }

    public boolean isSelectorWakeConfigured() {
        return prefs.getBoolean(SELECTOR_WAKE_CONFIGURED, false);
    }

    public void setLightBrightness(int brightness) {
        prefs.edit().putInt(LIGHT_BRIGHTNESS, Math.max(15, Math.min(100, brightness))).apply();
    }

    /**
     * Chosen automatically: not marked manual, and committed so the caller learns whether the
     * write worked.
     */
    boolean setSelectorDisplayIdAuto(int displayId) {
        int value = displayId < 0 ? 0 : displayId;
        return prefs.edit().putInt(DISPLAY_ID, value).putBoolean(DISPLAY_MANUAL, false).commit();
    }

    /**
     * Navigable only for saved, non-simulated knob profiles whose name ModelCodeChecker accepts;
     * one fixed key is always excluded.
     */
    public boolean isKnobNavigable(String mac) {
        DeviceInfo profile = findProfile(mac);
        return profile != null && !SimulatedDevices.isSimulatedId(mac) && !"02:45:56:43:43:01".equals(normalizeKey(mac))
                && KNOB_KIND.equals(profile.kind) && ModelCodeChecker.isKnobName(profile.name);
    }

    /**
     * Runs the legacy migration first, so the list exists even for stores from before multi-device
     * support.
     */
    public List<DeviceInfo> loadProfiles() {
        migrateDeviceProfiles();
        List<DeviceInfo> profiles = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("device_profiles", "[]"));
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                if (object != null) {
                    // Profiles with a blank key are skipped, so every DeviceInfo returned has a
                    // usable key.
                    String mac = normalizeKey(object.optString("mac", ""));
                    if (mac.length() != 0) {
                        profiles.add(new DeviceInfo(mac, object.optString("name", ""), object.optString("kind", "knob"),
                                object.optString("fw", ""), object.optString("brand", "")));
                    }
                }
            }
        } catch (Throwable ignored) {
            // A damaged list keeps the profiles read so far.
        }
        return profiles;
    }

    public String getCurrentDeviceName() {
        return prefs.getString(NAME, "");
    }

    /**
     * Only "auto", "light" and "dark" are returned; anything else, and a malformed store, gives
     * "".
     */
    String getDaynightMode(String mac) {
        try {
            String style = new JSONObject(prefs.getString(MENU_OVERLAY_DAYNIGHT, "{}")).optString(normalizeKey(mac), "");
            return "auto".equals(style) || "light".equals(style) || "dark".equals(style) ? style : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * One label for the control bar, one for the system toast, and the positioned-text label for
     * the remaining mode.
     */
    public String getOperationDisplayLabel() {
        String mode = getOperationDisplayMode();
        return "control".equals(mode) ? "\u8c03\u8282\u6761"
                : SYSTEM_TOAST_STYLE.equals(mode) ? "\u7cfb\u7edf Toast" : "\u53ef\u5b9a\u4f4d\u6587\u5b57\u63d0\u793a";
    }

    /**
     * A device's own flag falls back to the global one.
     */
    public boolean isSelectorWakeConfiguredFor(String mac) {
        String suffix = deviceSuffix(mac);
        return suffix.length() == 0
                ? isSelectorWakeConfigured()
                : prefs.getBoolean(SELECTOR_WAKE_CONFIGURED + suffix, isSelectorWakeConfigured());
    }

    public void setLightColor1(int color) {
        prefs.edit().putInt(LIGHT_COLOR1, color).apply();
    }

    public void setSelectorDuration(int duration) {
        // Clamped to 1000..15000 ms.
        prefs.edit().putInt(SELECTOR_DURATION, Math.max(1000, Math.min(15000, duration))).apply();
    }

    public String getTemporaryMenuWake(String mac) {
        // Invalid stored values read as "" just like a missing one.
        String wake = normalizeMenuWake(prefs.getString("temporary_menu_wake" + deviceSuffix(mac), ""));
        return wake != null ? wake : "";
    }

    public String getPsn() {
        return prefs.getString(PSN, "");
    }

    /**
     * Normalized through normalizeSkin, so an unknown stored skin reads as "night_pro".
     */
    String getMenuOverlayStyle(String mac) {
        try {
            return normalizeSkin(new JSONObject(prefs.getString(MENU_OVERLAY_STYLE_ADJUST, "{}"))
                    .optString(normalizeKey(mac), "night_pro"));
        } catch (Exception ignored) {
            return "night_pro";
        }
    }

    String getOperationFeedbackJson() {
        return prefs.getString(OPERATION_FEEDBACK, "{}");
    }

    /**
     * The key reaches findScenesByFunction as its first argument, which findRules uses as the
     * gesture query.
     */
    public List<FlowRule> findScenesFor(String mac) {
        return findScenesByFunction(mac, "");
    }

    public int getWidth() {
        // The default width depends on the current style through layoutWidth.
        return loadClampedInt(BASE_WIDTH, layoutWidth(getSelectorStyle()), 160, 2400);
    }

    public void setLightColor2(int color) {
        prefs.edit().putInt(LIGHT_COLOR2, color).apply();
    }

    /**
     * A blank key writes the global flag.
     */
    public void setSelectorEnabled(String mac, boolean enabled) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            setSelectorEnabledGlobal(enabled);
        } else {
            prefs.edit().putBoolean(SELECTOR_ENABLED + suffix, enabled).apply();
        }
    }

    /**
     * Only the three listed colors are kept; anything else reads as "blue".
     */
    public String getTheme() {
        String mode = prefs.getString(THEME, "blue");
        if (!"gold".equals(mode) && !"orange".equals(mode) && !"pink".equals(mode)) {
            return "blue";
        }
        return mode;
    }

    public String getKeyLabel(int keyCode, boolean sticker) {
        // ignoreFlow is true, so the plain mapping is returned even when a flow condition would
        // pick the else action.
        return resolveKeyAction(keyCode, sticker, true);
    }

    /**
     * A current device without a profile uses the current-device name key; any other unknown
     * device gives "".
     */
    public String getDeviceNameOf(String mac) {
        String key = normalizeKey(mac);
        DeviceInfo profile = findProfile(key);
        if (profile == null && key.equals(getCurrentMac())) {
            return getCurrentDeviceName();
        }
        return profile == null ? "" : profile.name;
    }

    public boolean hasCurrentDevice() {
        String mac = getCurrentMac();
        return mac != null && mac.length() > 0;
    }

    boolean isMenuBootstrapAllowed() {
        return prefs.getBoolean(MENU_BOOTSTRAP_ALLOWED, false);
    }

    public boolean isOperationToastEnabled() {
        // Falls back to the older "direct_gesture_toast" key when the new one was never written.
        return prefs.getBoolean(OPERATION_TOAST_ENABLED, prefs.getBoolean("direct_gesture_toast", true));
    }

    /**
     * Unscoped rule search: only scenes without a vehicle id are considered.
     */
    public List<FlowRule> findScenesByFunction(String functionId, String fallback) {
        return findRules(loadScenes(), functionId, fallback, "", false);
    }

    public int getOffsetX() {
        // Scoped horizontal offset clamped to -1000..1000.
        return loadClampedInt(OFFSET_X, 0, -1000, 1000);
    }

    public void setLightMode(String mode) {
        // Unknown modes are stored as "solid".
        String value = !BREATH_MODE.equals(mode) && !DUAL_MODE.equals(mode) && !SOLID_MODE.equals(mode) ? SOLID_MODE : mode;
        prefs.edit().putString("light_mode", value).apply();
    }

    public void setSelectorEnabledGlobal(boolean enabled) {
        prefs.edit().putBoolean(SELECTOR_ENABLED, enabled).apply();
    }

    /**
     * Builds "theme.v2:<profile>:<namespace>:<key>"; a value with this prefix passed as the skin
     * to buildMenuOverlayKey takes its theme branch.
     */
    String buildThemeKey(String namespace, String key) {
        return "theme.v2:" + getVehicleProfileId() + ":" + namespace + ":" + key;
    }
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
    public static final String[] SELECTOR_LAYOUT_LABELS = {"\u5c45\u4e2d\u6a2a\u6761", "\u4fa7\u8fb9\u9009\u62e9",
            "\u8d34\u5e95\u5927\u6570\u503c", "\u89d2\u843d\u5217\u8868", "\u4e2d\u7f6e\u7126\u70b9\u5361\u7247"};
    public static final String[] BAR_WEIGHTS = {"slim", "standard", "bold"};

    /* ===== 按键解析：按键 → 功能 ===== */
    public String resolveKeyAction(int keyCode, boolean hasMed, boolean ignoreFlow) {
        String gesture = getKeyGesture(keyCode, hasMed);
        // Unmapped key codes give "NONE" before any mapping is read.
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
        // Only the one condition id switches to the else action; any other condition returns the
        // mapped action.
        return "evcc".equals(getFlowCondition(gesture)) && !ignoreFlow ? getElseAction(gesture) : action;
    }

    /**
     * No function id is passed, so scenes bound to a function never match, and there is no
     * left/right to rotate fallback.
     */
    public List<FlowRule> findScenes(String trigger, String deviceMac) {
        return filterScenes(loadScenes(), trigger, deviceMac, "");
    }

    public boolean hasDeviceIcon(String mac) {
        // True only when the device has its own icon key, not when it falls back to the legacy
        // key.
        return prefs.contains("device_icon" + deviceSuffix(mac));
    }

    int getMenuCardBrowseStep(String key, boolean clockwise) {
        try {
            JSONObject object = new JSONObject(prefs.getString("menu_card_browse_direction", "{}")).optJSONObject(normalizeKey(key));
            // SignUtil.normalizeSign receives 0 when nothing is stored; a malformed store gives +1
            // clockwise and -1 counterclockwise.
            return SignUtil.normalizeSign(object != null ? object.optInt(clockwise ? "clockwise" : "counterclockwise", 0) : 0, clockwise);
        } catch (Exception e) {
            return clockwise ? 1 : -1;
        }
    }

    /** 按当前车辆保存的顺序排列设备卡片，未记录的排在末尾。 */
    List<String> sortDeviceCards(List<String> cards) {
        // Duplicate cards in the input collapse to one; stored ids that are no longer cards are
        // ignored.
        Set<String> remaining = new LinkedHashSet<>(cards);
        List<String> ordered = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("device_card_order/" + CarModels.getCurrent().id, "[]"));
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

    public int getSelectorY() {
        // The default Y offset comes from iconSizeForLayout for the current style; clamped to
        // 0..1200.
        return loadClampedInt("y", iconSizeForLayout(getSelectorStyle()), 0, 1200);
    }

    boolean setLongPressOnDown(String mac, boolean onDown) {
        // Refused for unknown devices; committed synchronously.
        return hasDevice(mac) && prefs.edit().putBoolean("long_press_on_down" + deviceSuffix(mac), onDown).commit();
    }

    /**
     * Stores the trimmed, non-blank ids in order. Duplicates are kept here and removed by
     * getSelectorFunctions when read.
     */
    public void setSelectorFunctions(String mac, List<String> functionIds) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            return;
        }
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

    String getDirectSetSelected(String mac, String scope, String target, ActionUtil.GestureScene property) {
        // The key holds device, scope, target and the scene's id; GestureScene.findSet turns the
        // stored id into the set whose id is returned.
        return property.findSet(prefs.getString("direct_set_selected" + deviceSuffix(mac) + "/" + scope + "/" + target + "/" + property.sceneId, "")).setId;
    }

    /** 任一键名或键值包含该文本即返回 true。 */
    boolean containsInPrefs(String text) {
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // String.valueOf turns null values and string sets into text, so every entry can be
            // searched.
            if (!entry.getKey().contains(text) && !String.valueOf(entry.getValue()).contains(text)) {
                continue;
            }
            return true;
        }
        return false;
    }

    String getMenuOverlayCardStyle(String key) {
        try {
            // Normalized through normalizeCardStyle, so unknown values read as "classic".
            return normalizeCardStyle(new JSONObject(prefs.getString("menu_overlay_card_style", "{}")).optString(normalizeKey(key), "classic"));
        } catch (Exception e) {
            return "classic";
        }
    }

    /**
     * Selects one option of the device's knob template. The device must be saved, the vehicle
     * current, the config valid, the template enabled with the given id, and the option one of its
     * plans.
     */
    boolean selectKnobOption(String mac, String vehicleId, String layoutId, String optionId) {
        if (hasDevice(mac) && CarModels.getCurrent().id.equals(vehicleId)) {
            ActionConfig config = getDeviceOperation(mac);
            SchemeSet.PlanSetConfig template = config.knobTemplate(vehicleId);
            if (config.valid && template != null && template.enabled && template.id.equals(layoutId)) {
                boolean found = false;
                for (SchemeSet.Plan option : template.plans) {
                    if (option.template.equals(optionId)) {
                        found = true;
                    }
                }
                if (!found) {
                    return false;
                }
                // Unlike setDeviceOperation, this write does not raise the navigation revision.
                String key = "device_operation" + deviceSuffix(mac);
                String previous = prefs.getString(key, "{}");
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
        // writeSingleFlowAction also drops the click multi-action list, so getFlowActions("click")
        // returns this mapping.
        writeSingleFlowAction("click", "map_click", action);
    }

    /**
     * A blank key writes the global lock.
     */
    public void setSelectorFunctionLocked(String mac, boolean locked) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            setSelectorFunctionLockedGlobal(locked);
            return;
        }
        prefs.edit().putBoolean("selector_function_locked" + suffix, locked).apply();
    }

    /**
     * Builds the object importConfig reads back: global settings, the menu stores as raw JSON
     * text, one entry per device, the scenes and their flows. Any exception stops the build and
     * the partial object is returned.
     */
    public JSONObject exportSettings() {
        JSONObject object = new JSONObject();
        try {
            object.put("evaOptions", RobotSettings.exportOptions(prefs));
            object.put("evaHomeSize", EvaSizeSettings.clampSize(prefs.getInt("eva_home_size", 100)));
            object.put("evaHomeAvatar", OrbView.normalizeAvatar(prefs.getString("eva_home_avatar", "classic")));
            // Menu stores are exported as strings, the form importConfig expects for them.
            object.put("mac", getCurrentMac()).put("name", getCurrentDeviceName()).put("kind", getKind()).put("brand", getBrand()).put("icon", getCurrentDeviceIcon())
                    .put("psn", getPsn()).put("fw", getFirmware()).put("theme", getTheme()).put("bgMode", getBgMode()).put("shellStyle", getShellStyle())
                    .put("cloudUrl", getCloudUrl()).put("enabled", isEnabled()).put("gattOk", isGattOk()).put("gattEnhance", isGattEnhance())
                    .put("gattAutoDisconnect", isGattAutoDisconnect()).put("autoStart", isAutoStart()).put("selectorX", getOffsetX()).put("selectorY", getSelectorY())
                    .put("selectorWidth", getWidth()).put("selectorHeight", getDefaultHeight()).put("selectorScale", getSelectorScale())
                    .put("selectorTextSize", getTextSize()).put("selectorAlpha", getAlphaValue()).put("selectorDuration", getSelectorDuration())
                    .put("selectorEnabled", isSelectorEnabled()).put("selectorWakeGesture", getSelectorWakeGesture()).put("deviceControlMode", getDeviceControlMode(""))
                    .put("selectorOrientation", getOrientation()).put("selectorColumns", getCols()).put("selectorRows", getSelectorRows())
                    .put("selectorStyle", getSelectorStyle()).put("voiceAnnounce", isVoiceAnnounce())
                    .put("toastPositions", prefs.getString("toast_positions", "{}")).put("operationToastEnabled", isOperationToastEnabled())
                    .put("operationDisplayMode", getOperationDisplayMode()).put("adjustmentBarEnabled", isAdjustmentBarEnabled()).put("voiceAudioUsage", getVoiceAudioUsage())
                    .put("controlBarStyle", getControlBarStyle()).put("selectorChipTheme", getChipTheme()).put("selectorPlate", getPlate())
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
            for (DeviceInfo device : loadProfiles()) {
                // Per-device fields use the same names importConfig reads; both the parsed
                // operation and its raw text are included, and import prefers the raw text.
                devices.put(new JSONObject().put("mac", device.mac).put("deviceId", device.deviceId).put("name", device.name).put("kind", device.kind)
                        .put("fw", device.firmware).put("brand", device.brand).put("deviceEnabled", isDeviceEnabled(device.mac)).put("customName", getDeviceAlias(device.mac))
                        .put("icon", getDeviceIcon(device.mac)).put("selectorFunctionIds", joinNonEmpty(getSelectorFunctions(device.mac)))
                        .put("selectorFunctionOverrides", getFunctionOverrides(device.mac)).put("selectorActiveFunctionId", getActiveFunction(device.mac))
                        .put("selectorWakeGesture", getWakeGesture(device.mac)).put("controlMode", getDeviceControlMode(device.mac))
                        .put("selectorReturnGesture", getSelectorReturnGesture(device.mac)).put("selectorEnabled", isSelectorEnabledFor(device.mac))
                        .put("selectorAutoConfirm", isSelectorAutoConfirm(device.mac)).put("dwellAutoLock", isDwellAutoLock(device.mac))
                        .put("dwellAutoLockSeconds", getDwellAutoLockSeconds(device.mac)).put("temporaryMenuWakeGesture", getTemporaryMenuWake(device.mac))
                        .put("knobNavigation", new JSONObject(getKnobNav(device.mac).toJson()))
                        .put("deviceOperation", new JSONObject(getDeviceOperation(device.mac).toJson()))
                        .put("deviceOperationRaw", prefs.getString("device_operation" + deviceSuffix(device.mac), "{}"))
                        .put("cycleFunctionId", getKnobCycleCurrent(device.mac)).put("longPressOnDown", isLongPressOnDown(device.mac)).put("gattEnhance", isGattEnhanced(device.mac))
                        .put("gattAutoDisconnect", isAutoDisconnect(device.mac)));
            }
            object.put("devices", devices);
            // Categories are exported both raw and parsed; a malformed store still exports its raw
            // text.
            object.put("menuCategoriesRaw", prefs.getString("menu_categories", "{}"));
            try {
                object.put("menuCategories", new JSONObject(prefs.getString("menu_categories", "{}")));
            } catch (Exception e) {}
            JSONArray scenes = new JSONArray();
            for (FlowRule scene : loadScenes()) {
                // A scene's id is its trigger field and the gesture is its target field, as in
                // saveScenes.
                JSONObject sceneJson = new JSONObject().put("id", scene.trigger).put("name", scene.label).put("trigger", scene.target);
                String deviceMac = scene.value;
                if (deviceMac == null) {
                    deviceMac = "";
                }
                JSONObject withMac = sceneJson.put("deviceMac", deviceMac);
                String functionId = scene.note;
                if (functionId == null) {
                    functionId = "";
                }
                scenes.put(withMac.put("functionId", functionId).put("vehicleId", scene.extraA).put("restoreSceneId", scene.extraB)
                        .put("enabled", scene.enabled).put("draft", scene.repeat).put("branchMode", scene.mode).put("cooldownMs", scene.durationMs));
            }
            object.put("scenes", scenes);
            JSONObject flow = new JSONObject();
            for (FlowRule scene : loadScenes()) {
                String id = scene.trigger;
                flow.put(id,
                        new JSONObject().put("condition", getFlowCondition(id)).put("else", getElseAction(id)).put("selectorItem", getFlowSelectorItem(id))
                        .put("propertyId", getFlowProperty(id)).put("areaId", getFlowArea(id)).put("operator", getFlowOperator(id)).put("value", getFlowValue(id)));
                flow.getJSONObject(id).put("actions", actionsToJson(getFlowActions(id)));
                flow.getJSONObject(id).put("elseActions", actionsToJson(getElseActions(id)));
                flow.getJSONObject(id).put("conditions", toJsonConditions(getFlowConditions(id)));
                JSONArray order = new JSONArray();
                // The order is split on commas into an array; importConfig joins it back with
                // commas.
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
        // Only the presence of the key counts, so even an empty saved list means checked.
        return suffix.length() > 0 && prefs.contains("recommend_checked" + suffix);
    }

    boolean isMenuOverlayCards3d(String key) {
        try {
            return new JSONObject(prefs.getString("menu_overlay_cards3d", "{}")).optBoolean(normalizeKey(key), false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the selected set only for saved devices, and only when the value is the id of one of
     * the scene's sets.
     */
    boolean setDirectSetSelected(String mac, String scope, String target, ActionUtil.GestureScene property, String value) {
        if (hasDevice(mac) && property.findSet(value).setId.equals(value)) {
            String key = "direct_set_selected" + deviceSuffix(mac) + "/" + scope + "/" + target + "/" + property.sceneId;
            // Read before the write so a failed commit can restore or remove the key.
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

    /**
     * Stores the flag and copies it into the device-protected store, which readAutoStart reads at
     * boot; when the copy cannot be committed, a long toast is shown.
     */
    public void setAutoStart(boolean enabled) {
        prefs.edit().putBoolean("auto_start", enabled).apply();
        Context context = this.context;
        if (context != null) {
            try {
                syncAutoStart(context);
            } catch (Exception e) {
                android.widget.Toast.makeText(this.context,
                        "\u6062\u590d\u5f00\u5173\u540c\u6b65\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5b58\u50a8\u540e\u91cd\u8bd5", android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }

    public void setMapDouble(String action) {
        writeSingleFlowAction("double", "map_double", action);
    }

    public void setSelectorFunctionLockedGlobal(boolean locked) {
        prefs.edit().putBoolean("selector_function_locked", locked).apply();
    }

    /**
     * Anchor in basis points saved by saveToastPosition; a missing entry, or one written by
     * setToastPosition, gives -1.
     */
    int getToastAnchor(String key, boolean horizontal) {
        int anchor = -1;
        try {
            JSONObject object = new JSONObject(prefs.getString("toast_positions", "{}")).optJSONObject(key);
            if (object != null) {
                anchor = object.optInt(horizontal ? "anchorX" : "anchorY", -1);
            }
        } catch (Exception e) {}
        return anchor;
    }

    /** 能力位 2 和 4 同时具备时返回 true。 */
    public boolean isDualCapable(String mac) {
        if (android.text.TextUtils.isEmpty(mac)) {
            return false;
        }
        // The mask 6 selects bits 2 and 4 together: flags 7 give true, flags 4 give false.
        return (getCapabilityFlags(mac) & 6) == 6;
    }

    /**
     * Raw texts for a later comparison: the key, its override and function strings, and the shared
     * categories store.
     */
    String[] getSelectorSnapshot(String mac) {
        String[] snapshot = new String[4];
        String suffix = deviceSuffix(mac);
        snapshot[0] = normalizeKey(mac);
        snapshot[1] = prefs.getString("selector_function_overrides" + suffix, "");
        snapshot[2] = prefs.getString("selector_functions" + suffix, "");
        snapshot[3] = prefs.getString("menu_categories", "{}");
        return snapshot;
    }

    public int getCurrentDeviceState() {
        // 0 unknown, 1 saved, 2 saved with a confirmed GATT link, for the current device.
        return getDeviceState(getCurrentMac());
    }

    /**
     * Same steps as selectKnobOption, applied to the device's button template.
     */
    boolean selectKeyOption(String mac, String vehicleId, String templateId, String optionId) {
        if (hasDevice(mac) && CarModels.getCurrent().id.equals(vehicleId)) {
            ActionConfig config = getDeviceOperation(mac);
            KeyPlans.KeyConfig template = config.buttonTemplate(vehicleId);
            if (config.valid && template != null && template.enabled && template.id.equals(templateId)) {
                boolean found = false;
                for (KeyPlans.KeyPlan option : template.plans) {
                    if (option.template.equals(optionId)) {
                        found = true;
                    }
                }
                if (!found) {
                    return false;
                }
                String key = "device_operation" + deviceSuffix(mac);
                String previous = prefs.getString(key, "{}");
                template.selected = optionId;
                config.putButtonTemplate(vehicleId, template);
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
        // Nothing to write counts as success.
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
            // trip. A revision must also be supplied that equals the current combined revision,
            // and the current stored JSON must equal the caller's snapshot. Any change made since
            // the caller read the config makes this fail.
            if (hasDevice(mac) && getDeviceOperation(mac).valid && operation.valid && new ActionConfig(operation.toJson()).valid && revisions.containsKey(mac)
                    && getCombinedRevision(mac) == revisions.get(mac).longValue() && getDeviceOperation(mac).toJson().equals(snapshots.get(mac))) {
                String operationKey = "device_operation" + deviceSuffix(mac);
                String revisionKey = "knob_nav_revision" + deviceSuffix(mac);
                // The old value of each key is kept, null when absent, so a failed commit can
                // restore it.
                backup.put(operationKey, all.get(operationKey));
                backup.put(revisionKey, all.get(revisionKey));
                // Every accepted device gets its new operation and a raised navigation revision in
                // the same editor.
                editor.putString(operationKey, operation.toJson()).putLong(revisionKey, prefs.getLong(revisionKey, 0L) + 1L);
                continue;
            }
            // One rejected device fails the whole batch before anything is written.
            return false;
        }
        if (editor.commit()) {
            return true;
        }
        // Restores the backup after a failed commit: absent keys are removed, strings and longs
        // put back.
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
            // The other backup values are the revision longs.
            rollback.putLong(entry.getKey(), (Long) entry.getValue());
        }
        rollback.commit();
        return false;
    }

    public void setMapLeft(String action) {
        writeSingleFlowAction("left", "map_left", action);
    }

    /**
     * Enables or disables one function for a device. The device key must be non-blank, the catalog
     * given, the override store readable, and the function in the catalog for the current car.
     */
    public boolean setSelectorFunctionEnabled(String mac, List<FunctionCatalog.Binding> catalog, String functionId, boolean enabled) {
        if (deviceSuffix(mac).length() != 0 && catalog != null && hasFunctionOverride(mac)) {
            boolean found = false;
            for (FunctionCatalog.Binding item : catalog) {
                if (item != null && item.id.equals(functionId) && FunctionFilter.isSelectedForCar(item)) {
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
            // Called for its side effect: it migrates an old plain function list into overrides
            // before the flag is changed.
            getEnabledFunctions(mac, catalog);
            JSONObject overrides = getFunctionOverrides(mac);
            if (overrides == null) {
                overrides = new JSONObject();
            }
            try {
                overrides.put(functionId, enabled);
            } catch (Exception e) {
                return false;
            }
            List<String> ids = getSelectorFunctions(mac);
            // An enabled function moves to the end of the order: ["a", "b"] with "a" enabled gives
            // ["b", "a"].
            ids.remove(functionId);
            if (enabled) {
                ids.add(functionId);
            }
            return saveFunctionOverrides(mac, overrides, ids);
        }
        return false;
    }

    /**
     * Percent position. With no entry x is 50 and y is -1; an entry without a "y" gives 85, and
     * stored values are clamped to 0..100.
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
        // Falls back to the older "direct_gesture_control_bar" key when the new one was never
        // written.
        return prefs.getBoolean("adjustment_bar_enabled", prefs.getBoolean("direct_gesture_control_bar", true));
    }

    public boolean isDwellAutoLock(String mac) {
        String suffix = deviceSuffix(mac);
        // There is no global dwell lock; a blank key gives false.
        return suffix.length() > 0 && prefs.getBoolean("dwell_auto_lock" + suffix, false);
    }
    public static final String GLOW_LAYOUT = "glow";
    public static final String RIGHT = "right";
    public static final String ENTER_GESTURE = "enter";
    public static final String STICKER = "sticker";
    public static final String ASSISTANT_STYLE = "assistant";
    public static final String NAVIGATION_STYLE = "navigation";
    public static final String TOAST_KEY2 = "toast";
    public static final String SIZE_SLIM = "slim";
    public static final String MI_BRAND2 = "mi";
    public static final String EASY_MODE = "easy";
    public static final String ROTATE_MODE = "rotate";
    public static final String BRAND_LYNK08 = "lynk08";
    public static final String carbonStyle = "carbon";
    public static final String CREAM_PRO_SKIN = "cream_pro";
    public static final String NEON_PRO_SKIN = "neon_pro";
    public static final String LUXE_SKIN = "luxe";
    public static final String MIST_SKIN = "mist";
    public static final String MINT_SKIN = "mint";
    public static final String SAKURA_SKIN = "sakura";
    public static final String PEACH_SKIN = "peach";
    public static final String SURCAM_START_KEY = "SURCAM_START";
    public static final String SURCAM_RAIN_OFF_KEY = "SURCAM_RAIN_OFF";
    public static final String SURCAM_REAR_SHOW_KEY = "SURCAM_REAR_SHOW";

    /**
     * Reads a saved category order; ids that do not match the pattern give an empty list. Entries
     * are trimmed, and blanks and duplicates are skipped.
     */
    List<String> loadCategoryOrder(String type) {
        try {
            if (type == null || !type.matches("[A-Za-z0-9._-]{1,80}")) {
                return new ArrayList<>();
            }
            JSONArray order = new JSONArray(prefs.getString("menu_category_order/" + type, "[]"));
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                String key = order.optString(i, "").trim();
                if (!key.isEmpty() && !values.contains(key)) values.add(key);
            }
            return values;
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Icon resource for a device: its chosen icon first, then the profile kind and brand, with
     * resolveBrand(mac) as the product model and the simulated display name or profile name as the
     * pid/vid text.
     */
    public int computeDeviceKey(String mac) {
        DeviceInfo profile = findProfile(mac);
        SimulatedDevices.DeviceModel empty = SimulatedDevices.findDevice(mac);
        String resolvedKind = profile == null ? "knob" : profile.kind;
        String resolvedBrand = profile == null ? "lynk" : profile.brand;
        String resolvedName = empty != null ? empty.displayName : profile == null ? "" : profile.name;
        return resolveIconRes(getDeviceIcon(mac), resolvedKind, resolvedBrand,
                resolveBrand(mac), resolvedName);
    }

    public void setBatteryOptPrompted(boolean prompted) {
        prefs.edit().putBoolean("battery_opt_prompted", prompted).apply();
    }

    public void setMapLongGesture(String value) {
        writeSingleFlowAction("long", "map_long", value);
    }

    /**
     * Shows exactly the listed functions in the device's menu. Every listed id must be a catalog
     * entry for the current car, and the override store must be readable; otherwise nothing is
     * written.
     */
    public boolean saveMenuVisibility(String mac, List<FunctionCatalog.Binding> items,
                                      List<String> visible) {
        if (deviceSuffix(mac).isEmpty() || items == null) return false;
        if (visible == null) visible = Collections.emptyList();
        for (String key : visible) {
            boolean known = false;
            for (FunctionCatalog.Binding item : items) {
                if (item != null && item.id.equals(key) && FunctionFilter.isSelectedForCar(item)) {
                    known = true;
                }
            }
            if (!known) return false;
        }
        if (!hasFunctionOverride(mac)) return false;
        // Migrates an old function list into overrides first.
        getEnabledFunctions(mac, items);
        JSONObject overrides = getFunctionOverrides(mac);
        if (overrides == null) overrides = new JSONObject();
        List<String> order = getSelectorFunctions(mac);
        try {
            for (FunctionCatalog.Binding item : items) {
                if (!FunctionFilter.isSelectedForCar(item)) continue;
                // Every function for the current car gets an explicit flag; shown ones are moved
                // to the end in catalog order.
                boolean show = visible.contains(item.id);
                overrides.put(item.id, show);
                order.remove(item.id);
                if (show) order.add(item.id);
            }
            return saveFunctionOverrides(mac, overrides, order);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Switches the selector to horizontal and adjusts sizes. Rail uses 2 columns and ceil(count /
     * 2) rows clamped to 3..5 (9 items give 5), a width of 520 and at least 720 height.
     */
    public void applyHorizontalLayout(int count) {
        String style = getSelectorStyle();
        boolean rail = "rail".equals(style);
        setOrientation("horizontal");
        if (rail) {
            setColumns(2);
            setRows(Math.max(3, Math.min(5, (Math.max(1, count) + 1) / 2)));
            setSelectorWidth(520);
            if (getDefaultHeight() < 640) setHeight(720);
            return;
        }
        // Other styles get at least three columns (up to the count, at most 12), one row when more
        // than three are stored, and a width and height of at least 900 and 96.
        if (getCols() < 3) setColumns(Math.min(12, Math.max(3, count)));
        if (getSelectorRows() > 3) setRows(1);
        if (getWidth() < 900) setSelectorWidth(1100);
        if (getDefaultHeight() < 96) setHeight(110);
    }

    public int getDwellAutoLockSeconds(String mac) {
        // RangeUtil decides the valid range; 2 is used when nothing is stored.
        return RangeUtil.clampDwellSeconds(prefs.getInt(
                "dwell_auto_lock_seconds" + deviceSuffix(mac), 2));
    }

    /**
     * Returns a deep copy built from the entry's text, so changes by the caller cannot alter the
     * shared cursor cache.
     */
    synchronized JSONObject getDeviceConfig(String mac) {
        try {
            JSONObject all = getMenuOverlayCursor();
            JSONObject value = all.optJSONObject(normalizeKey(mac));
            return value == null ? new JSONObject() : new JSONObject(value.toString());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Ensures a device has position and size entries under the canonical key for a skin. When one
     * is missing, the values saved under the default skin are copied, but only when they belong to
     * the current vehicle profile.
     */
    boolean ensureOverlayEntry(String mac, int slot, String panel, String skin, String defaultSkin) {
        try {
            JSONObject positions = new JSONObject(prefs.getString("menu_overlay_positions", "{}"));
            JSONObject sizes = new JSONObject(prefs.getString("menu_overlay_sizes", "{}"));
            String canonical = buildMenuOverlayKey(mac, slot, panel, skin);
            // Both present means nothing to do and no write.
            if (positions.has(canonical) && sizes.has(canonical)) return true;

            String legacy = buildMenuOverlayKey(mac, slot, panel, defaultSkin);
            // The first call records the vehicle profile the older entries belong to; entries of
            // another vehicle are then never copied.
            if (!positions.has("theme.v2:legacy-vehicle")) {
                positions.put("theme.v2:legacy-vehicle", getVehicleProfileId());
            }
            boolean legacyVehicle = getVehicleProfileId().equals(positions.optString("theme.v2:legacy-vehicle"));
            JSONObject position = legacyVehicle ? positions.optJSONObject(legacy) : null;
            // For the center default the older key format is tried as well.
            if (legacyVehicle && position == null && CENTER_LAYOUT.equals(defaultSkin)) {
                position = positions.optJSONObject(buildKey(mac, slot, panel));
            }
            JSONObject size = legacyVehicle ? sizes.optJSONObject(legacy) : null;
            if (!positions.has(canonical)) {
                // A missing canonical entry gets the copied object or an empty one, so the next
                // call returns early.
                positions.put(canonical, position == null ? new JSONObject() : position);
            }
            if (!sizes.has(canonical)) {
                sizes.put(canonical, size == null ? new JSONObject() : size);
            }
            return prefs.edit()
                    .putString("menu_overlay_positions", positions.toString())
                    .putString("menu_overlay_sizes", sizes.toString())
                    .commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    public String getSelectorActiveFunction() {
        return prefs.getString("selector_active_function", "");
    }

    public void setBackgroundMode(String mode) {
        // Only "auto", "light" and "dark" are stored; anything else becomes "auto".
        if (!AUTO_MODE.equals(mode) && !LIGHT_MODE.equals(mode) && !DARK_MODE.equals(mode)) {
            mode = AUTO_MODE;
        }
        prefs.edit().putString("bg_mode", mode).apply();
    }

    public void setMapRightGesture(String value) {
        writeSingleFlowAction("right", "map_right", value);
    }

    public void setHeight(int height) {
        // Scoped height clamped to 52..1000.
        putScopedInt("h", Math.max(52, Math.min(1000, height)));
    }

    /**
     * Saves or replaces a profile. A new device is first enabled and its binding revision raised;
     * existing entries keep their place in the list.
     */
    public void saveDeviceProfile(String mac, String name, String kind, String firmware, String brand) {
        String normalized = normalizeKey(mac);
        if (normalized.isEmpty()) return;
        boolean isNewProfile = !hasDevice(normalized);
        if (isNewProfile) {
            prefs.edit()
                    .putBoolean("device_enabled" + deviceSuffix(normalized), true)
                    .putLong("binding_revision" + deviceSuffix(normalized), getBindingRevision(normalized) + 1)
                    .apply();
        }
        List<DeviceInfo> list = loadProfiles();
        DeviceInfo incoming = new DeviceInfo(normalized, name, kind, firmware, brand);
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).mac.equals(normalized)) {
                list.set(i, incoming);
                found = true;
                break;
            }
        }
        if (!found) list.add(incoming);
        JSONArray array = new JSONArray();
        for (DeviceInfo info : list) {
            try {
                array.put(new JSONObject()
                        .put("mac", info.mac)
                        .put("deviceId", info.deviceId)
                        .put("name", info.name)
                        .put("kind", info.kind)
                        .put("fw", info.firmware)
                        .put("brand", info.brand));
            } catch (Throwable ignored) {
            }
        }
        // apply() updates the in-memory list immediately, so isKnobNavigable below already sees
        // the new profile.
        prefs.edit().putString("device_profiles", array.toString()).apply();
        // 新加入的设备在未有显式配置时默认开启 GATT 增强、关闭自动断开。
        if (!found && isKnobNavigable(normalized)) {
            String suffix = deviceSuffix(normalized);
            SharedPreferences.Editor seed = prefs.edit();
            if (!prefs.contains("gatt_enhance" + suffix)) {
                seed.putBoolean("gatt_enhance" + suffix, true);
            }
            if (!prefs.contains("gatt_auto_disconnect" + suffix)) {
                seed.putBoolean("gatt_auto_disconnect" + suffix, false);
            }
            seed.apply();
        }
        // Gives the device its own copies of the global selector settings where it has none.
        seedDeviceSettings(normalized);
    }

    boolean setDayNightForAll(java.util.List<String> macs, String mode) {
        if (macs == null || macs.isEmpty()) return false;
        boolean ok = true;
        // Each device is written in its own commit; the loop continues after a failure and the
        // result is false if any write failed.
        for (String mac : macs) ok &= setAdjustDayNight(mac, mode);
        return ok;
    }

    public int getItemHeight(FunctionCatalog.Binding item) {
        int value = FunctionCatalog.controlHeight(item);
        // Catalog heights are clamped to 48..120; no height uses the row height.
        if (value <= 0) return getRowHeight();
        return Math.max(48, Math.min(120, value));
    }

    /**
     * mac is used as the explicit icon choice and type as the device key; a missing profile uses
     * the current device's kind, brand and name.
     */
    public int getProfileCode(String mac, String type) {
        DeviceInfo info = findProfile(type);
        SimulatedDevices.DeviceModel empty = SimulatedDevices.findDevice(type);
        String kind = info == null ? getKind() : info.kind;
        String brand = info == null ? getBrand() : info.brand;
        String name = empty != null ? empty.displayName : info == null ? getCurrentDeviceName() : info.name;
        return resolveIconRes(mac, kind, brand, resolveBrand(type), name);
    }

    /**
     * A device's own active function falls back to the global one.
     */
    public String getActiveFunction(String mac) {
        String suffix = deviceSuffix(mac);
        return suffix.isEmpty() ? getSelectorActiveFunction()
                : prefs.getString("selector_active_function" + suffix, getSelectorActiveFunction());
    }

    public void setBluetoothAutoRecovery(boolean enabled) {
        prefs.edit().putBoolean("bluetooth_auto_recovery", enabled).apply();
    }

    public void setMapStickerGesture(String value) {
        writeSingleFlowAction("sticker", "map_sticker", value);
    }

    public void setOrientation(String value) {
        // Anything but "vertical" is stored as "horizontal".
        putPref("orient", "vertical".equals(value) ? "vertical" : "horizontal");
    }

    /**
     * Unlike getDeviceControlMode, the device kind does not force direct mode here.
     */
    public boolean isLegacyControlMode(String mac) {
        String controlMode = prefs.getString("device_control_mode"
                + deviceSuffix(mac), prefs.getString("device_control_mode", "legacy"));
        return "legacy".equals(controlMode);
    }

    /**
     * Sets one adjust skin for many devices and turns adjust on for each. The skin must be listed
     * in SKINS, and a blank key anywhere aborts before writing.
     */
    boolean setAdjustStyleForAll(java.util.List<String> macs, String skin) {
        if (macs == null || macs.isEmpty() || !isProStyle(skin)) return false;
        try {
            JSONObject all = new JSONObject(prefs.getString("menu_overlay_adjust_style", "{}"));
            JSONObject enabled = new JSONObject(prefs.getString("menu_overlay_adjust", "{}"));
            for (String mac : macs) {
                String key = normalizeKey(mac);
                if (key.isEmpty()) return false;
                all.put(key, normalizeSkin(skin));
                enabled.put(key, true);
            }
            return prefs.edit().putString("menu_overlay_adjust_style", all.toString())
                    .putString("menu_overlay_adjust", enabled.toString()).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    String getLayoutMode(String mac) {
        if (isMenuOverlayCards3d(mac)) {
            // "cards" is used only when the 3D flag is set and ThemePackageManager reports
            // entitlement; otherwise the stored layout is used.
            return ThemePackageManager.isEntitled(context, this, mac) ? "cards" : getLayoutFor(mac);
        }
        return getLayoutFor(mac);
    }

    boolean isOverlayDriveModel(String mac) {
        try {
            return new JSONObject(prefs.getString("menu_overlay_drive_model", "{}"))
                    .optBoolean(normalizeKey(mac), false);
        } catch (Exception ignored) {
            return false;
        }
    }

    public int getAlphaValue() {
        // The default alpha depends on the current style.
        return loadClampedInt("alpha", defaultAlpha(getSelectorStyle()), 0, 100);
    }

    /**
     * Also rewrites the current device's profile with the new brand.
     */
    public void setBrand(String brand) {
        prefs.edit().putString("brand", brand == null ? "lynk" : brand).apply();
        DeviceInfo current = findProfile(getCurrentMac());
        if (current != null) {
            saveDeviceProfile(current.mac, current.name, current.kind, current.firmware, getBrand());
        }
    }

    boolean setAdjustEnabled(String mac, boolean enabled) {
        try {
            String key = normalizeKey(mac);
            if (key.isEmpty()) return false;
            JSONObject all = new JSONObject(prefs.getString("menu_overlay_adjust", "{}"));
            if (enabled) all.put(key, true);
            else all.remove(key);
            return prefs.edit().putString("menu_overlay_adjust", all.toString()).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    public void setPlate(String value) {
        putPref("plate", normalizePlate(value));
    }

    /**
     * Switches to vertical. Rail uses one column, the count clamped to 6..8 rows and width 300;
     * other styles drop to one column when more than two are stored and take rows for every item,
     * so 5 items with 2 rows stored give 5.
     */
    public void applyVerticalLayout(int count) {
        String style = getSelectorStyle();
        boolean rail = "rail".equals(style);
        setOrientation("vertical");
        if (rail) {
            setColumns(1);
            setRows(Math.max(6, Math.min(8, Math.max(1, count))));
            setSelectorWidth(300);
            if (getDefaultHeight() < 640) setHeight(720);
            return;
        }
        if (getCols() > 2) setColumns(1);
        setRows(Math.max(1, Math.min(12, Math.max(getSelectorRows(), Math.max(1, count)))));
        // A width above 720 is cut to 420.
        if (getWidth() > 720) setSelectorWidth(Math.min(420, getWidth()));
        if (getDefaultHeight() < 96) setHeight(110);
    }

    public boolean isEnabled() {
        return prefs.getBoolean("enabled", true);
    }

    /**
     * Sum of the binding, enabled and navigation revisions; every write to these counters in this
     * class adds one, so any change raises the sum.
     */
    public long getCombinedRevision(String mac) {
        return getBindingRevision(mac) + getDeviceEnabledRevision(mac)
                + prefs.getLong("knob_nav_revision" + deviceSuffix(mac), 0L);
    }

    String getDriveSkin(String mac) {
        try {
            // Unknown or missing skins read as the first car skin id.
            return normalizeBrandCode(new JSONObject(prefs.getString("menu_overlay_drive_skin", "{}"))
                    .optString(normalizeKey(mac), BRAND_LYNK08));
        } catch (Exception ignored) { return BRAND_LYNK08; }
    }

    public boolean isSelectorAutoConfirm(String mac) {
        String suffix = deviceSuffix(mac);
        // There is no global auto-confirm; a blank key gives false.
        return !suffix.isEmpty() && prefs.getBoolean("selector_auto_confirm" + suffix, false);
    }

    public void setCloudUrl(String value) {
        prefs.edit().putString("cloud_url", value == null ? "" : value.trim()).apply();
    }

    boolean setAdjustDayNight(String mac, String mode) {
        try {
            String key = normalizeKey(mac);
            if (key.isEmpty()) return false;
            JSONObject all = new JSONObject(prefs.getString("menu_overlay_adjust_daynight", "{}"));
            // Only "auto", "light" and "dark" are stored; any other mode removes the device's
            // entry.
            if (mode != null && !mode.isEmpty() && (AUTO_MODE.equals(mode)
                    || LIGHT_MODE.equals(mode) || DARK_MODE.equals(mode))) all.put(key, mode);
            else all.remove(key);
            return prefs.edit().putString("menu_overlay_adjust_daynight", all.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    public void setReturnGesture(String mac, String gesture) {
        // Only "long" is kept; anything else is stored as "double".
        prefs.edit().putString("selector_return_gesture" + deviceSuffix(mac),
                "long".equals(gesture) ? "long" : "double").apply();
    }

    public String getVehicleMake() {
        return prefs.getString("vehicle_make", "");
    }

    public boolean isAutoStart() {
        // Auto-start defaults to on.
        return prefs.getBoolean("auto_start", true);
    }

    public long getEnabledRevision() {
        return prefs.getLong("enabled_revision", 0);
    }

    /** The configuration generation that stale callbacks compare against: the enabled revision. */
    public long getGeneration() { return getEnabledRevision(); }

    /** More than one saved device: a newly saved one then no longer becomes the current device. */
    public boolean isMultiDevice() { return loadProfiles().size() > 1; }

    /**
     * Raises the binding revision only, without the cache, unlock and default-device steps of
     * bumpBindingRevision.
     */
    void bumpBindingRevision2(String mac) {
        if (!hasDevice(mac)) return;
        prefs.edit().putLong("binding_revision" + deviceSuffix(mac),
                getBindingRevision(mac) + 1).apply();
    }

    String getLayoutFor(String mac) {
        try {
            JSONObject all = new JSONObject(prefs.getString("menu_overlay_layouts", "{}"));
            // Normalized through normalizePosition, which also accepts "cards".
            return normalizePosition(all.optString(normalizeKey(mac), CENTER_LAYOUT));
        } catch (Exception ignored) {
            return CENTER_LAYOUT;
        }
    }

    public String getChipTheme() {
        return normalizeFaceStyle(prefs.getString("selector_chip_theme", "flat"));
    }

    public void setControlBarStyle(String value) {
        // normalizeSize keeps "slim" and "standard"; anything else is stored as "bold".
        prefs.edit().putString("control_bar_style", normalizeSize(value)).apply();
    }

    boolean setAdjustStyle(String mac, String style) {
        try {
            String key = normalizeKey(mac);
            if (key.isEmpty()) return false;
            JSONObject all = new JSONObject(prefs.getString("menu_overlay_adjust_style", "{}"));
            // Any skin is accepted; normalizeSkin turns unknown ones into "night_pro".
            all.put(key, normalizeSkin(style));
            return prefs.edit().putString("menu_overlay_adjust_style", all.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    public void setRows(int count) {
        String style = getSelectorStyle();
        // Bar and dock allow three rows, the other styles twelve.
        int max = "bar".equals(style) || "dock".equals(style) ? 3 : 12;
        putScopedInt("rows", Math.max(1, Math.min(max, count)));
    }

    public String getVehicleModel() {
        return prefs.getString("vehicle_model", "");
    }

    public boolean isBatteryOptPrompted() {
        return prefs.getBoolean("battery_opt_prompted", false);
    }

    public FlowRule getFirstDevice(String mac) {
        List<FlowRule> items = findScenesFor(mac);
        // When no scene is found a new one is created and saved, so this getter can write.
        return items.isEmpty() ? createScene(getActionLabel(mac), mac) : items.get(0);
    }

    /**
     * Product-model key for a device: a fixed key for names DeviceConstants recognizes, the
     * simulated model's key, then the stored peripheral preset. Without a context, and on any
     * error, "" is returned.
     */
    public String resolveBrand(String mac) {
        if (DeviceConstants.isUlanziName(mac)) return "ulanzi_d100h";
        SimulatedDevices.DeviceModel model = SimulatedDevices.findDevice(mac);
        if (model != null) return model.modelKey == null ? "" : model.modelKey;
        if (context == null) return "";
        try {
            return new PeripheralProtocolStore(context).getPreset(mac);
        } catch (Throwable ignored) {
            return "";
        }
    }

    public String getThemeLabel2() {
        String style = getChipTheme();
        // Label of the current chip theme; the first label when nothing matches.
        for (int i = 0; i < CARD_STYLE_IDS.length; i++) {
            if (CARD_STYLE_IDS[i].equals(style)) return CARD_STYLE_LABELS[i];
        }
        return CARD_STYLE_LABELS[0];
    }

    public void setControlMode(String mac, String mode) {
        // Only "direct" and "functions" are kept, anything else is stored as "legacy"; the
        // device's function lock is cleared with it.
        String normalizedMode = "direct".equals(mode) ? "direct"
                : "functions".equals(mode) ? "functions" : "legacy";
        prefs.edit()
                .putString("device_control_mode" + deviceSuffix(mac), normalizedMode)
                .putBoolean("selector_function_locked" + deviceSuffix(mac), false)
                .apply();
    }

    boolean saveBrowseDirection(String mac, boolean forward, int direction) {
        String key = normalizeKey(mac);
        // Only -1 and 1 are valid, and the key must not be blank.
        if (key.isEmpty() || (direction != -1 && direction != 1)) return false;
        try {
            JSONObject all = new JSONObject(prefs.getString("menu_card_browse_direction", "{}"));
            JSONObject value = all.optJSONObject(key);
            if (value == null) value = new JSONObject();
            value.put(forward ? "clockwise" : "counterclockwise", direction);
            all.put(key, value);
            return prefs.edit().putString("menu_card_browse_direction", all.toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    public void setScale(int scale) {
        // Scoped scale clamped to 70..150.
        putScopedInt("scale", Math.max(70, Math.min(150, scale)));
    }

    public boolean isVehicleProfileConfirmed() {
        return prefs.getBoolean("vehicle_profile_confirmed", false);
    }

    public String getBgMode() {
        // Returned as stored, without normalization.
        return prefs.getString("bg_mode", AUTO_MODE);
    }

    /**
     * Grows rows or columns so count items fit. Returns false without changes for a non-positive
     * count, for focus, hud, arc and ring, and when the items already fit.
     */
    public boolean ensureCapacity(int count) {
        if (count <= 0) return false;
        String style = getSelectorStyle();
        if (isFocusLikePosition(style) || isCircularPosition(style)) return false;
        if ("rail".equals(style)) {
            int railColumns = getCols();
            int railRows = getSelectorRows();
            if (count <= railColumns * railRows) return false;
            if (isHorizontalLayout()) {
                // Horizontal rail grows rows up to 8; vertical rail returns true without changing
                // anything.
                setRows(Math.min(8, Math.max(railRows, (count + Math.max(1, railColumns) - 1) / Math.max(1, railColumns))));
            }
            return true;
        }
        int columns = getCols();
        int rowsValue = getSelectorRows();
        int currentCapacity = columns * rowsValue;
        if (count <= currentCapacity) return false;
        boolean horizontal = !"vertical".equals(getOrientation());
        int maxRows = "bar".equals(style) || "dock".equals(style) ? 3 : 12;
        if (horizontal) {
            // Bar with 4 columns and 14 items needs 4 rows; that is more than 3, so rows become 3
            // and columns max(4, ceil(14 / 3)) = 5.
            int neededRows = (count + columns - 1) / columns;
            if (neededRows > maxRows) {
                setRows(maxRows);
                setColumns(Math.min(12, Math.max(columns, (count + maxRows - 1) / maxRows)));
            } else setRows(neededRows);
        } else {
            // Vertically the columns grow instead; beyond 12, rows grow to ceil(count / 12) within
            // the style's limit.
            int neededColumns = (count + rowsValue - 1) / rowsValue;
            if (neededColumns > 12) {
                setColumns(12);
                setRows(Math.min(maxRows, Math.max(rowsValue, (count + 11) / 12)));
            } else setColumns(neededColumns);
        }
        // Grids that grew get at least 96 of height.
        if (getDefaultHeight() < 96 && !"rail".equals(style)) setHeight(96);
        return true;
    }

    /**
     * True for saved devices of any kind other than "knob"; unknown devices give false.
     */
    public boolean hasCustomKind(String mac) {
        DeviceInfo info = findProfile(mac);
        return info != null && !"knob".equals(info.kind);
    }

    public int getCols() {
        // Read clamp is 1..12 even for rail, where setColumns only allows 3.
        return loadClampedInt("cols", railSlotCount(getSelectorStyle()), 1, 12);
    }

    /**
     * Saves one size for several devices. A theme skin gets the size for all eight panel kinds,
     * any other skin only for "panel".
     */
    boolean saveOverlaySizes(Map<String, String> skinsByMac, int slot, int widthPercent, int heightPercent) {
        if (skinsByMac == null || skinsByMac.isEmpty() || slot < 0
                || widthPercent <= 0 || heightPercent <= 0) return false;
        try {
            JSONObject all = new JSONObject(prefs.getString("menu_overlay_sizes", "{}"));
            for (Map.Entry<String, String> entry : skinsByMac.entrySet()) {
                String skin = entry.getValue();
                String[] regions = skin != null && skin.startsWith("theme.v2:")
                        ? new String[]{"panel_temp", "panel_fan", "panel_volume", "panel_power",
                                "panel_toggle", "panel_seat", "panel_chips", "panel_generic"}
                        : new String[]{"panel"};
                for (String region : regions) {
                    all.put(buildMenuOverlayKey(entry.getKey(), slot, region, skin),
                            new JSONObject()
                                    .put("w", BasisPointMath.clamp(widthPercent, 0, 10000))
                                    .put("h", BasisPointMath.clamp(heightPercent, 0, 10000)));
                }
            }
            return prefs.edit().putString("menu_overlay_sizes", all.toString()).commit();
        } catch (Exception ignored) { return false; }
    }
    public static final String BRAND_STEERING_LEFT = "steering_left";
    public static final String ACTION_SURCAM_REAR_HIDE = "SURCAM_REAR_HIDE";
    public static final String STYLE_GLASS_DARK = "glass_dark";
    public static final String STROKE_STANDARD = "standard";
    public static final String STROKE_BOLD = "bold";
    public static final String ACTION_FOG_STROBE = "FOG_STROBE";
    public static final String BRIGHTNESS_AUTO = "auto";
    public static final String BRIGHTNESS_LIGHT = "light";
    public static final String BRAND_KNOB = "knob";
    public static final String SKIN_LYNK08 = "lynk08";
    public static final String SKIN_GEELY = "geely";
    public static final String SKIN_BUGATTI = "bugatti";
    public static final String GESTURE_RIGHT = "right";
    public static final String SKIN_BUGATTI_MUSE = "bugatti_muse";
    public static final String STYLE_MINT = "mint";
    public static final String CATEGORY_CONTROL = "control";
    public static final String CATEGORY_FUNCTIONS = "functions";
    public static final String STYLE_SUNSET = "sunset";
    public static final String SKIN_KOENIGSEGG_JESKO = "koenigsegg_jesko";
    public static final String STYLE_SAKURA = "sakura";
    public static final String SKIN_PAGANI_HUAYRA = "pagani_huayra";
    public static final String STYLE_NEBULA = "nebula";
    public static final String NOTIFICATION = "notification";
    public static final String SKIN_NATIONAL_LYNK08 = "national_lynk08";
    public static final String STYLE_MATCHA = "matcha";
    public static final String ACTION_VOLUME_UP = "VOLUME_UP";
    public static final String STYLE_GLACIER = "glacier";
    public static final String BRAND_ZEEKR = "zeekr";
    public static final String STYLE_GRAPHITE = "graphite";
    public static final String BRAND_STICKER = "sticker";
    public static final String SKIN_NATIONAL_LYNK_Z20 = "national_lynk_z20";
    public static final String STYLE_MOCHA = "mocha";
    public static final String BRAND_UNIVERSAL = "universal";
    public static final String STYLE_PEACH = "peach";
    public static final String BRAND_MI = "mi";
    public static final String[] LAYOUTS = {"center", "side", "bottom", "corner", "focus"};
    public static final String[] LAYOUT_LABELS = {"\u5c45\u4e2d\u6a2a\u6761", "\u4fa7\u8fb9\u9009\u62e9",
            "\u8d34\u5e95\u5927\u6570\u503c", "\u89d2\u843d\u5217\u8868", "\u4e2d\u7f6e\u7126\u70b9\u5361\u7247"};
    public static final String[] CARD_STYLES = {"night_pro", "gold_pro", "luxe", "easy", "glow", "mist", "carbon", "neon_pro",
            "cream_pro", "mint", "midautumn", "national", "sunset", "sakura", "nebula", "matcha", "glacier", "graphite",
            "mocha", "peach"};
    public static final String[] STROKE_WIDTHS = {"slim", "standard", "bold"};
    public static final String[] STROKE_WIDTH_LABELS = {"\u7ec6\u4e00\u70b9", "\u9002\u4e2d", "Flyme \u7c97\u84dd"};
    /**
     * Set by saveMenuCursor to the last cursor JSON it wrote, and cleared with the other caches.
     */
    private String cursorJson;
    private JSONObject cursorCache;

    boolean setOverlayCardStyle(String mac, String style) {
        try {
            String key = normalizeKey(mac);
            if (key.length() == 0) {
                return false;
            }
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_card_style", "{}"));
            String value = normalizeCardStyle(style);
            // The default style is stored as no entry.
            if ("classic".equals(value)) {
                object.remove(key);
            } else {
                object.put(key, value);
            }
            return prefs.edit().putString("menu_overlay_card_style", object.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the style and then calls the three getters for their side effect: loadClampedInt
     * seeds the new style's scoped keys from legacy values or defaults, so its geometry is fixed
     * now.
     */
    public void setSelectorStyle(String style) {
        String value = normalizeFocusStyle(style);
        prefs.edit().putString("selector_style", value).apply();
        getWidth();
        getDefaultHeight();
        getDialSize();
        // Bar and dock are kept horizontal with at most three rows.
        if ("bar".equals(value) || "dock".equals(value)) {
            if (getSelectorRows() > 3) {
                setRows(1);
            }
            if (!isHorizontalLayout()) {
                setOrientation("horizontal");
            }
        }
        // Rail gets narrower widths and fewer columns: horizontally at most 720 wide and 3
        // columns, vertically at most 420 and 2.
        if ("rail".equals(value)) {
            if (isHorizontalLayout()) {
                if (getWidth() > 720) {
                    setSelectorWidth(520);
                }
                if (getCols() > 3) {
                    setColumns(2);
                }
            } else {
                if (getWidth() > 420) {
                    setSelectorWidth(300);
                }
                if (getCols() > 2) {
                    setColumns(1);
                }
            }
        }
    }

    public String getVehicleProfileId() {
        // Unlike the static getVehicleProfileId, an unset id gives "" here, not "unselected".
        String string = prefs.getString("vehicle_profile_id", "");
        return string != null ? string.trim() : "";
    }

    public long getBindingRevision(String mac) {
        return prefs.getLong("binding_revision" + deviceSuffix(mac), 0L);
    }

    SharedPreferences getPreferences() {
        return prefs;
    }

    /**
     * Label for the device's layout mode; "cards" is not in LAYOUTS and gets the first label.
     */
    String getLayoutLabel(String mac) {
        String layout = getLayoutMode(mac);
        int index = 0;
        while (true) {
            String[] layouts = DeviceRepository.LAYOUTS;
            if (index >= layouts.length) {
                return LAYOUT_LABELS[0];
            }
            if (layouts[index].equals(layout)) {
                return LAYOUT_LABELS[index];
            }
            index++;
        }
    }

    public int getDialSize() {
        // The default dial size depends on the current style through arcWidth.
        return loadClampedInt(DIAL_SIZE, arcWidth(getSelectorStyle()), 280, 900);
    }

    public void setDeviceAlias(String mac, String alias) {
        if (normalizeKey(mac).length() == 0) {
            return;
        }
        // Runs of whitespace, separators and control characters become one space, and the ends are
        // trimmed: "a\t\nb" becomes "a b".
        String cleaned = collapseSpaces(alias);
        // Limit to 32 code points so surrogate pairs are never split
        String limited = cleaned.codePointCount(0, cleaned.length()) > 32
                ? cleaned.substring(0, cleaned.offsetByCodePoints(0, 32)) : cleaned;
        prefs.edit().putString("device_alias" + deviceSuffix(mac), limited).apply();
    }

    boolean setOverlayCards3d(String mac, boolean enabled) {
        try {
            String key = normalizeKey(mac);
            if (key.length() == 0) {
                return false;
            }
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_cards3d", "{}"));
            // Only "on" is stored; turning it off removes the entry.
            if (!enabled) {
                object.remove(key);
            } else {
                object.put(key, true);
            }
            return prefs.edit().putString("menu_overlay_cards3d", object.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    public void setTextSize(int size) {
        // Scoped text size clamped to 14..40.
        putScopedInt("text", Math.max(14, Math.min(40, size)));
    }

    /**
     * A valid profile id wins, then a stored title, then a title derived from the stored VIN and
     * make/model.
     */
    public String getVehicleTitle() {
        if (CarModels.isValidId(getVehicleProfileId())) {
            return CarModels.findModel(getVehicleProfileId()).name;
        }
        String string = prefs.getString("vehicle_title", "");
        if (string != null && string.trim().length() > 0) {
            return string.trim();
        }
        return resolveCarModel(getVehicleVin(), getVehicleMake(), getVehicleModel(), "");
    }

    public boolean isBluetoothAutoRecovery() {
        return prefs.getBoolean("bluetooth_auto_recovery", false);
    }

    public int getSelectorDisplayId() {
        // Negative stored ids read as 0.
        int displayId = prefs.getInt("selector_display_id", 0);
        return displayId >= 0 ? displayId : 0;
    }

    /**
     * No device check; any key, blank ones included, gets a per-device value.
     */
    public void setKnobCycleCurrent(String mac, String value) {
        prefs.edit().putString("knob_cycle_current" + deviceSuffix(mac), value).apply();
    }

    /**
     * Saves a category order; the id must match the pattern and the list be non-null. Items are
     * trimmed, kept only when 1..64 characters long, and deduplicated in order.
     */
    boolean saveMenuCategoryOrder(String menuId, List<String> order) {
        if (menuId != null && menuId.matches("[A-Za-z0-9._-]{1,80}") && order != null) {
            JSONArray array = new JSONArray();
            AbstractCollection seen = new LinkedHashSet<>();
            for (String item : order) {
                if (item == null) {
                    continue;
                }
                String trimmed = item.trim();
                if (!trimmed.isEmpty() && trimmed.length() <= 64 && seen.add(trimmed)) {
                    array.put(trimmed);
                }
            }
            String key = "menu_category_order/" + menuId;
            String previous = prefs.getString(key, "[]");
            // A failed commit is followed by a write of the previous value.
            if (prefs.edit().putString(key, array.toString()).commit()) {
                return true;
            }
            // Restore the previous value when the write failed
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

    public void setWakeGesture(String gesture) {
        // Rotation directions are stored as "rotate", and unknown gestures as "click"; the wake
        // gesture is marked as configured.
        String normalized = normalizeGesture(gesture);
        String value = "left".equals(normalized) || "right".equals(normalized) ? "rotate" : normalized;
        prefs.edit().putString("selector_wake_gesture", value).putBoolean("selector_wake_configured", true).apply();
    }

    public String getVehicleYear() {
        return prefs.getString("vehicle_year", "");
    }

    public List<ActionDelay> getFlowActions(String flowId) {
        // Without a stored list the single mapped action for a gesture trigger is used, and for
        // scenes the list is empty.
        return readActionList("flow_actions_" + flowId, Collections.singletonList(new ActionDelay(getGestureAction(flowId))));
    }

    public boolean matchesBindingRevision(String mac, long revision) {
        // False for unknown devices whatever the revision.
        return hasDevice(mac) && getBindingRevision(mac) == revision;
    }

    boolean isListWrapEnabled(String mac) {
        try {
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_list_wrap", "{}"));
            String key = normalizeKey(mac);
            // Missing entries mean wrapping is on.
            if (!object.has(key)) {
                return true;
            }
            return object.optBoolean(key, true);
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isSelectorDisplayManual() {
        SharedPreferences preferences = prefs;
        // Without the manual flag, a stored display id from before the flag existed counts as
        // manual.
        return preferences.getBoolean("selector_display_manual", preferences.contains("selector_display_id"));
    }

    public void setDeviceEnabled(String mac, boolean enabled) {
        // Writes only on a real change, so the enabled revision counts actual changes.
        if (hasDevice(mac) && isDeviceEnabled(mac) != enabled) {
            prefs.edit().putBoolean("device_enabled" + deviceSuffix(mac), enabled)
                    .putLong("device_enabled_revision" + deviceSuffix(mac), getDeviceEnabledRevision(mac) + 1L).apply();
        }
    }

    /**
     * Saves a device's menu cursor in the shared cached object. Level 2 is stored as 1, an
     * unchanged cursor returns true without a write, and an empty selection removes the entry.
     */
    synchronized boolean saveMenuCursor(String mac, String category, String selected, int level) {
        try {
            String key = normalizeKey(mac);
            if (key.length() == 0) {
                return false;
            }
            JSONObject object = getMenuOverlayCursor();
            if (selected != null && !selected.isEmpty()) {
                if (level == 2) {
                    level = 1;
                }
                if (category == null) {
                    category = "";
                }
                JSONObject current = object.optJSONObject(key);
                if (current != null && category.equals(current.optString("category"))
                        && selected.equals(current.optString("selected")) && level == current.optInt("level", -1)) {
                    return true;
                }
                object.put(key, new JSONObject().put("category", category).put("selected", selected).put("level", level));
            } else {
                if (!object.has(key)) {
                    return true;
                }
                object.remove(key);
            }
            // Written with apply() and marked dirty so flushPreferences can commit it later;
            // menuOverlayCursorJson stays at the old text, so the next getMenuOverlayCursor parses
            // the new string again.
            String json = object.toString();
            prefs.edit().putString("menu_overlay_cursor", json).apply();
            cursorJson = json;
            cursorDirty = true;
            return true;
        } catch (Exception e) {
            // A failure clears only cursorCache; the shared parsed object may already hold the
            // change.
            cursorCache = null;
            return false;
        }
    }

    /**
     * Same normalization as setWakeGesture, applied to the device's own keys.
     */
    public void setWakeGestureFor(String mac, String gesture) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            setWakeGesture(gesture);
            return;
        }
        String normalized = normalizeGesture(gesture);
        String value = "left".equals(normalized) || "right".equals(normalized) ? "rotate" : normalized;
        prefs.edit().putString("selector_wake_gesture" + suffix, value).putBoolean("selector_wake_configured" + suffix, true).apply();
    }

    public String getVehicleVin() {
        return prefs.getString("vehicle_vin", "");
    }

    public boolean matchesDeviceRevision(String mac, long revision) {
        // True only for saved, enabled devices whose combined revision equals the given one.
        return hasDevice(mac) && isDeviceEnabled(mac) && getCombinedRevision(mac) == revision;
    }

    boolean isOperationHintsEnabled(String mac) {
        try {
            // Missing entries mean hints are on.
            return new JSONObject(prefs.getString("menu_operation_hints", "{}")).optBoolean(normalizeKey(mac), true);
        } catch (Exception e) {
            return true;
        }
    }

    public int getSelectorDuration() {
        return prefs.getInt("selector_duration", 3500);
    }

    boolean saveBinding(String mac, ActionConfig binding) {
        // Without steps or functions only the operation and its revision are written.
        return saveBinding(mac, binding, null, null);
    }

    boolean setOverlayDriveModel(String mac, boolean enabled) {
        try {
            String key = normalizeKey(mac);
            if (key.length() == 0) {
                return false;
            }
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_drive_model", "{}"));
            // Only "on" is stored; turning it off removes the entry.
            if (!enabled) {
                object.remove(key);
            } else {
                object.put(key, true);
            }
            return prefs.edit().putString("menu_overlay_drive_model", object.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    public void setSelectorWidth(int width) {
        // Scoped width clamped to 160..2400.
        putScopedInt("w", Math.max(160, Math.min(2400, width)));
    }

    public boolean isVoiceAnnounce() {
        return prefs.getBoolean("voice_announce", true);
    }

    /**
     * Removes the current-device keys; the profile list and per-device keys stay.
     */
    public void clearDevice() {
        prefs.edit().remove("mac").remove("name").remove("kind").remove("psn").remove("fw").remove("gatt_ok")
                .remove("brand").remove("icon").apply();
    }

    public int getOverlayAlpha() {
        // Clamped to 30..100 with 92 as the default.
        return Math.max(30, Math.min(100, prefs.getInt("menu_overlay_alpha", 92)));
    }

    public boolean isSelectorEnabled() {
        return prefs.getBoolean("selector_enabled", true);
    }

    boolean saveBinding(String mac, ActionConfig binding, List<FunctionCatalog.Binding> steps, List<String> functions) {
        // No temporary wake gesture is written.
        return applySelectorOverride(mac, binding, steps, functions, null);
    }

    boolean setOverlayDriveSkin(String mac, String skin) {
        try {
            String key = normalizeKey(mac);
            if (key.length() == 0) {
                return false;
            }
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_drive_skin", "{}"));
            String value = normalizeCarSkin(skin);
            // The default car skin is stored as no entry.
            if ("lynk08".equals(value)) {
                object.remove(key);
            } else {
                object.put(key, value);
            }
            return prefs.edit().putString("menu_overlay_drive_skin", object.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    public void setOffsetX(int x) {
        // Scoped horizontal offset clamped to -1000..1000.
        putScopedInt("x", Math.max(-1000, Math.min(1000, x)));
    }

    /**
     * Only the six listed usages are read back; anything else reads as "media".
     */
    public String getVoiceAudioUsage() {
        String string = prefs.getString("voice_audio_usage", "media");
        if (!"navigation".equals(string) && !"assistant".equals(string) && !"notification".equals(string)
                && !"alarm".equals(string) && !"voice_call".equals(string) && !"accessibility".equals(string)) {
            return "media";
        }
        return string;
    }

    public String getCloudUrl() {
        return prefs.getString("cloud_url", "");
    }

    public List<String> getFlowActionNames(String flowId) {
        List<String> names = new ArrayList<>();
        for (ActionDelay delay : getFlowActions(flowId)) {
            names.add(delay.action);
        }
        return names;
    }

    int getOverlayPosition(String mac, int level, String category, String axis, int fallback) {
        // Uses the device's current layout mode.
        return getOverlayPosition(mac, level, category, axis, fallback, getLayoutMode(mac));
    }

    public boolean isSelectorEnabledFor(String mac) {
        String suffix = deviceSuffix(mac);
        // A device's own flag falls back to the global one.
        return suffix.length() == 0 ? isSelectorEnabled() : prefs.getBoolean("selector_enabled" + suffix, isSelectorEnabled());
    }

    boolean saveGestureBinding(String mac, ActionConfig binding, List<FunctionCatalog.Binding> steps, List<String> functions, String gesture) {
        // An invalid gesture returns false without writing; "" is valid and stores an empty
        // temporary wake.
        String normalized = normalizeMenuWake(gesture);
        return normalized != null && applySelectorOverride(mac, binding, steps, functions, normalized);
    }

    boolean setOverlayLayout(String mac, String layout) {
        try {
            String key = normalizeKey(mac);
            if (key.length() == 0) {
                return false;
            }
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_layouts", "{}"));
            String value = normalizeLayout(layout);
            // The default layout is stored as no entry.
            if ("center".equals(value)) {
                object.remove(key);
            } else {
                object.put(key, value);
            }
            return prefs.edit().putString("menu_overlay_layouts", object.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    public void setOffsetY(int y) {
        // Scoped vertical offset clamped to 0..1200.
        putScopedInt("y", Math.max(0, Math.min(1200, y)));
    }

    public String getVoiceAudioUsageLabel() {
        String usage = getVoiceAudioUsage();
        // One label per usage; anything else gets the media label.
        if ("navigation".equals(usage)) {
            return "\u5bfc\u822a\uff08\u5e38\u8d70\u5934\u6795\uff09";
        }
        if ("assistant".equals(usage)) {
            return "\u8bed\u97f3\u52a9\u624b";
        }
        if ("notification".equals(usage)) {
            return "\u901a\u77e5";
        }
        if ("alarm".equals(usage)) {
            return "\u95f9\u949f";
        }
        if ("voice_call".equals(usage)) {
            return "\u901a\u8bdd";
        }
        if ("accessibility".equals(usage)) {
            return "\u65e0\u969c\u788d";
        }
        return "\u5a92\u4f53\uff08\u4e3b\u97f3\u54cd\uff09";
    }

    public int getFlowArea(String flowId) {
        return prefs.getInt("flow_area_" + flowId, 0);
    }

    public boolean hasDevice(String mac) {
        // Parses the whole profile list on each call.
        return findProfile(mac) != null;
    }

    /**
     * Position in basis points; a missing entry returns the fallback unchanged, and a stored value
     * is clamped to 0..10000.
     */
    int getOverlayPosition(String mac, int level, String category, String axis, int fallback, String layout) {
        try {
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_positions", "{}"));
            JSONObject position = object.optJSONObject(buildMenuOverlayKey(mac, level, category, layout));
            // The centre layout may still be stored under the older key format
            if (position == null && "center".equals(layout)) {
                position = object.optJSONObject(buildKey(mac, level, category));
            }
            if (position != null) {
                fallback = BasisPointMath.clamp(position.optInt(axis, fallback), 0, 10000);
            }
        } catch (Exception e) {}
        return fallback;
    }

    /**
     * Returns a new list the caller may change. Items are trimmed and deduplicated, and a blank
     * device key gives an empty list.
     */
    public List<String> getSelectorFunctions(String mac) {
        String suffix = deviceSuffix(mac);
        int length = suffix.length();
        String stored = "";
        if (length != 0) {
            stored = prefs.getString("selector_functions" + suffix, "");
        }
        List<String> functions = new ArrayList<>();
        if (stored.length() > 0) {
            for (String item : stored.split(",")) {
                if (item.trim().length() > 0 && !functions.contains(item.trim())) {
                    functions.add(item.trim());
                }
            }
        }
        return functions;
    }

    boolean setListWrap(String mac, boolean enabled) {
        try {
            String key = normalizeKey(mac);
            if (key.length() == 0) {
                return false;
            }
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_list_wrap", "{}"));
            // Only "off" is stored; turning it on removes the entry.
            if (enabled) {
                object.remove(key);
            } else {
                object.put(key, false);
            }
            return prefs.edit().putString("menu_overlay_list_wrap", object.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * "stage" is stored as "board", and unknown values as "classic".
     */
    public void setShellStyle(String style) {
        String value = "dock";
        if (!"dock".equals(style)) {
            value = "showcase";
            if (!"showcase".equals(style)) {
                value = "board";
                if (!"board".equals(style) && !"stage".equals(style)) {
                    value = "classic";
                }
            }
        }
        prefs.edit().putString("shell_style", value).apply();
    }

    public int getVolumeGroupId() {
        return prefs.getInt("volume_group_id", -1);
    }

    public String getFlowCondition(String flowId) {
        // Scenes without a stored condition always run.
        return prefs.getString("flow_condition_" + flowId, "always");
    }

    public boolean isActiveDevice(String mac) {
        // Requires the global switch, a saved profile and the device's own switch.
        return isEnabled() && hasDevice(mac) && isDeviceEnabled(mac);
    }

    public boolean isSelectorFunctionLocked() {
        return prefs.getBoolean("selector_function_locked", false);
    }

    public void setDwellAutoLock(String mac, boolean enabled) {
        String suffix = deviceSuffix(mac);
        // There is no global dwell lock; blank keys are ignored.
        if (suffix.length() > 0) {
            prefs.edit().putBoolean("dwell_auto_lock" + suffix, enabled).apply();
        }
    }

    boolean setOperationHints(String mac, boolean enabled) {
        try {
            String key = normalizeKey(mac);
            if (key.isEmpty()) {
                return false;
            }
            JSONObject object = new JSONObject(prefs.getString("menu_operation_hints", "{}"));
            // Only "off" is stored; turning hints on removes the entry.
            if (enabled) {
                object.remove(key);
            } else {
                object.put(key, false);
            }
            return prefs.edit().putString("menu_operation_hints", object.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    public List<FlowCondition> getFlowConditions(String flowId) {
        String key = "flow_conditions_" + flowId;
        // A malformed list falls through to the single-condition keys below.
        if (prefs.contains(key)) {
            try {
                return parseConditions(new JSONArray(prefs.getString(key, "[]")));
            } catch (Throwable e) {}
        }
        // Fall back to the single-condition format
        String condition = getFlowCondition(flowId);
        if ("always".equals(condition)) {
            return new ArrayList<>();
        }
        List<FlowCondition> conditions = new ArrayList<>();
        conditions.add(new FlowCondition(condition, getFlowSelectorItem(flowId), getFlowProperty(flowId),
                getFlowArea(flowId), getFlowOperator(flowId), getFlowValue(flowId)));
        return conditions;
    }

    boolean isRememberEnabled(String mac) {
        try {
            JSONObject object = new JSONObject(prefs.getString("menu_overlay_remember", "{}"));
            String key = normalizeKey(mac);
            // Missing entries mean remembering is on.
            if (!object.has(key)) {
                return true;
            }
            return object.optBoolean(key, true);
        } catch (Exception e) {
            return true;
        }
    }

    public List<String> getRecommendChecked(String mac) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0) {
            return new ArrayList<>();
        }
        // A blank key gives an empty list.
        return splitCsv(prefs.getString("recommend_checked" + suffix, ""));
    }

    /**
     * A device's own lock falls back to the global lock.
     */
    public boolean isFunctionLocked(String mac) {
        String suffix = deviceSuffix(mac);
        return suffix.length() == 0 ? isSelectorFunctionLocked()
                : prefs.getBoolean("selector_function_locked" + suffix, isSelectorFunctionLocked());
    }

    public void setDwellAutoLockSeconds(String mac, int seconds) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() > 0) {
            // RangeUtil decides the valid range.
            prefs.edit().putInt("dwell_auto_lock_seconds" + suffix, RangeUtil.clampDwellSeconds(seconds)).apply();
        }
    }

    public void setOverlayAlpha(int alpha) {
        // Clamped to 30..100.
        prefs.edit().putInt("menu_overlay_alpha", Math.max(30, Math.min(100, alpha))).apply();
    }

    public void setStageBackdrop(String backdrop) {
        prefs.edit().putString("stage_backdrop", DrawableFactory.normalizeBackdrop(backdrop)).apply();
    }

    /**
     * Builds a repository on a given store with no context: no backup, migration or auto-start
     * sync runs, and a store that is empty counts as fresh.
     */
    DeviceRepository(SharedPreferences preferences) {
        context = null;
        prefs = preferences;
        migrateDefaults(preferences.getAll().isEmpty());
    }

    /**
     * One scene. trigger is its id, target the gesture, value the bound device key, note the
     * function id, label the name, extraA the vehicle id, extraB the restore scene id, repeat the
     * draft flag, mode the branch mode and durationMs the cooldown.
     */
    public static final class FlowRule {
        public boolean enabled = true;
        public boolean repeat = false;
        public String mode = "all";
        public long durationMs = 0L;
        public String extraA;
        public String extraB;
        public String trigger;
        public String target;
        public String value;
        public String note;
        public String label;
        /** The car model of the saved rule a flow reference was built from ("" when none). */
        public String vehicle = "";

        public FlowRule(String trigger, String label, String target) {
            this(trigger, label, target, "", "");
        }

        public void configure(boolean enabled, String mode, long durationMs) {
            this.enabled = enabled;
            // Anything but "first" is stored as "all"; the cooldown is clamped to 0..3600000 ms.
            this.mode = !"first".equals(mode) ? "all" : "first";
            this.durationMs = Math.max(0L, Math.min(3600000L, durationMs));
        }

        public FlowRule(String trigger, String label, String target, String value) {
            this(trigger, label, target, value, "");
        }

        public FlowRule(String trigger, String label, String target, String value, String note) {
            String cleanLabel = "";
            this.extraA = "";
            this.extraB = "";
            this.trigger = trigger == null ? "" : trigger.trim();
            this.target = DeviceRepository.normalizeGesture(target);
            // The device key is trimmed and upper-cased so it compares with normalizeKey results.
            this.value = value == null ? "" : value.trim().toUpperCase();
            this.note = note == null ? "" : note.trim();
            if (label != null) {
                cleanLabel = label.trim();
            }
            // An empty name takes the label of the gesture.
            this.label = cleanLabel.length() == 0 ? DeviceRepository.getActionLabel(this.target) : cleanLabel;
        }
    }
    public static final String SKIN_NATIONAL_LYNK07 = "national_lynk07";
    public static final String SKIN_SOFT_COCKPIT = "soft_cockpit";
    public static final String STYLE_BAR = "bar";
    public static final String STYLE_FOCUS = "focus";
    public static final String STYLE_DOCK = "dock";
    public static final String ACTION_SURCAM_RAIN_OFF = "SURCAM_RAIN_OFF";
    public static final String SKIN_AURORA_LIFE = "aurora_life";
    public static final String STYLE_RAIL = "rail";
    public static final String ACTION_SURCAM_REAR_SHOW = "SURCAM_REAR_SHOW";
    private static Context appContext;
    public static final String SKIN_GODDESS_CARD = "goddess_card";
    public static final String SKIN_GLASS_LIGHT = "glass_light";
    public static final String STYLE_ARC = "arc";
    public static final String SKIN_GLASS_DARK = "glass_dark";
    public static final String STYLE_RING = "ring";
    public static final String THEME_CLASSIC = "classic";
    public static final String SIZE_STANDARD = "standard";
    public static final String SIZE_BOLD = "bold";
    public static final String SKIN_CREAM_SUN = "cream_sun";
    public static final String SKIN_GLACIER_REALM = "glacier_realm";
    public static final String MODE_BREATH = "breath";
    public static final String SKIN_CHAMPAGNE = "champagne";
    public static final String MODE_DUAL = "dual";
    public static final String SKIN_MOCHA_LEATHER = "mocha_leather";
    public static final String BRAND_AUTO = "auto";
    public static final String SKIN_PEACH_CORAL = "peach_coral";
    public static final String SKIN_GRAPHITE_BIZ = "graphite_biz";
    public static final String POSITION_CORNER = "corner";
    public static final String KIND_EVCC = "evcc";
    public static final String COLOR_ORANGE = "orange";
    public static final String PLATE_DARK = "dark";
    public static final String SKIN_NATIONAL_GALAXY_E5 = "national_galaxy_e5";
    public static final String SKIN_NATIONAL_GALAXY_L6 = "national_galaxy_l6";
    public static final String[] SIZES = {"slim", "standard", "bold"};
    public static final String[] SIZE_LABELS = {"细一点", "适中", "Flyme 粗蓝"};

    // Human-readable label for an action command; unknown commands are shown as-is.
    public static String describeCommand(String command) {
        if (ReadyChecker.isEvaAction(command)) return "EVA 互动";
        if (AdbCommands.isLocalAdbCommand(command)) return "ADB 指令";
        if (PlaybackUri.isKnown(command)) return PlaybackUri.titleOf(command);
        if (StateStepper.isSpecialKey(command)) return StateStepper.mapKey(command);
        if (AutomationStore.isAutomationTag(command)) return "运行自动执行";
        // The checks run in order and the first match wins; this code has its own label because it
        // is not listed in ACTION_CODES.
        if ("FOG_STROBE".equals(command)) return "雾灯爆闪";
        for (int i = 0; i < ACTION_CODES.length; i++) if (ACTION_CODES[i].equals(command)) return ACTION_LABELS[i];
        if (isSceneId(command)) return "跑整条场景";
        if (ActionDispatcher.isActionValid(command)) return ActionDispatcher.describeAction(command);
        if (FunctionCatalog.isComboKey(command)) return "组合动作";
        if (CapabilityStore.isAppKey(command)) return "启动应用";
        if (CapabilityStore.isEvccActionKey(command)) return "EVCC 动作 " + CapabilityStore.evccActionName(command);
        return command;
    }

    // Moves the legacy single-device settings into the "device_profiles" list.
    private void migrateDeviceProfiles() {
        // Copies the legacy single icon into the current device's own key on every call until that
        // key exists.
        if (getCurrentMac().length() > 0 && prefs.contains("icon") && !hasDeviceIcon(getCurrentMac())) setDeviceIcon(getCurrentMac(), prefs.getString("icon", "auto"));
        // The list is built only once; with no current device an empty list is stored so this does
        // not run again.
        if (prefs.contains("device_profiles")) return;
        JSONArray array = new JSONArray();
        String mac = getCurrentMac();
        if (mac.length() > 0) try {
            array.put(new JSONObject().put("mac", mac).put("name", getCurrentDeviceName()).put("kind", getKind()).put("fw", getFirmware()).put("brand", getBrand()));
        } catch (Throwable ignored) {
        }
        prefs.edit().putString("device_profiles", array.toString()).apply();
    }

    // One-shot migration guarded by a marker flag.
    private void migrateFocusLight() {
        if (prefs.getBoolean("selector_focus_light_v1", false)) return;
        android.content.SharedPreferences.Editor editor = prefs.edit().putBoolean("selector_focus_light_v1", true);
        if (!prefs.contains("ss_focus_plate")) editor.putString("ss_focus_plate", "light");
        if (!prefs.contains("ss_hud_plate")) editor.putString("ss_hud_plate", "light");
        // An alpha of 60 is taken as the untouched default and raised to 92.
        if (prefs.getInt("ss_focus_alpha", 60) == 60) editor.putInt("ss_focus_alpha", 92);
        if (prefs.getInt("ss_hud_alpha", 60) == 60) editor.putInt("ss_hud_alpha", 92);
        editor.apply();
    }

    public static boolean isFlymeStyle(String plate) {
        return "flyme".equals(normalizePlate(plate));
    }

    // One-shot migration guarded by a marker flag.
    private void migrateHudFlyme() {
        if (prefs.getBoolean("selector_hud_flyme_v1", false)) return;
        android.content.SharedPreferences.Editor editor = prefs.edit().putBoolean("selector_hud_flyme_v1", true);
        if (!prefs.contains("ss_hud_w") || prefs.getInt("ss_hud_w", 420) <= 420) editor.putInt("ss_hud_w", 560);
        if (prefs.getInt("ss_hud_alpha", 92) <= 92) editor.putInt("ss_hud_alpha", 96);
        if (!prefs.contains("ss_hud_plate") || "light".equals(prefs.getString("ss_hud_plate", ""))) editor.putString("ss_hud_plate", "flyme");
        editor.apply();
    }

    // Dark and flyme plates are never light; "auto" follows the day/night state.
    public static boolean isLightPlate(String plate, boolean dark) {
        String mode = normalizePlate(plate);
        // "auto" with dark true gives false; an unknown plate normalizes to "light" and gives
        // true.
        return "dark".equals(mode) || "flyme".equals(mode) ? false : "light".equals(mode) || !dark;
    }

    /**
     * Focus is 92, hud 96, every other style 60.
     */
    public static int defaultAlpha(String position) {
        String mode = normalizeFocusStyle(position);
        if ("focus".equals(mode)) return 92;
        if ("hud".equals(mode)) return 96;
        return 60;
    }

    private String resolveKeyCode(int keyCode, boolean keyBinding) {
        // A key binding, or a current device of one specific kind, always uses the sticker
        // mapping.
        if (keyBinding || "mi".equals(getKind())) return getMapStickerAction();
        if (keyCode == 49) return getMapClickAction();
        if (keyCode == 50) return getMapDoubleAction();
        if (keyCode == 52) return getMapLongAction();
        if (keyCode == 53) return getMapRightAction();
        if (keyCode == 54) return getMapLeftAction();
        return "NONE";
    }

    // One-shot migration guarded by a marker flag.
    private void migrateHudPlateFlyme() {
        if (prefs.getBoolean("selector_hud_plate_flyme_v1", false)) return;
        android.content.SharedPreferences.Editor editor = prefs.edit().putBoolean("selector_hud_plate_flyme_v1", true);
        if (!prefs.contains("ss_hud_plate") || "light".equals(prefs.getString("ss_hud_plate", ""))) editor.putString("ss_hud_plate", "flyme");
        editor.apply();
    }

    /**
     * Keeps a trimmed command only when one of the listed families accepts it; "TOAST" and
     * anything else become "NONE". A plain code from ACTION_CODES is kept only if one of these
     * checks accepts it.
     */
    private static String normalizeCommand(String command) {
        String value = command == null ? "NONE" : command.trim();
        if ("TOAST".equals(value)) return "NONE";
        if (AutomationStore.isAutomationTag(value) || isSceneId(value) || ActionDispatcher.isActionValid(value) || isFunctionAction(value) || isVariableId(value) || FunctionCatalog.isComboKey(value) || CapabilityStore.isAppKey(value) || CapabilityStore.isEvccActionKey(value)) return value;
        return "NONE";
    }

    public static int railSlotCount(String position) {
        // Rail defaults to 1 column, every other style to 4.
        return "rail".equals(normalizeFocusStyle(position)) ? 1 : 4;
    }

    public static String toFnCommand(String id) {
        String value = id == null ? "" : id.trim();
        // " x " gives "fn:x"; a blank id gives "NONE".
        return value.length() == 0 ? "NONE" : "fn:" + value;
    }

    // Legacy "selector_*" values only apply to the bar and focus styles.
    private int readSelectorInt(String suffix, int bootDefault) {
        String style = getSelectorStyle();
        if (!"bar".equals(style) && !"focus".equals(style)) return bootDefault;
        if ("x".equals(suffix) && prefs.contains("selector_x")) return prefs.getInt("selector_x", bootDefault);
        if ("y".equals(suffix) && prefs.contains("selector_y")) return prefs.getInt("selector_y", bootDefault);
        if ("w".equals(suffix) && prefs.contains("selector_width")) return prefs.getInt("selector_width", bootDefault);
        if ("h".equals(suffix) && prefs.contains("selector_height")) return prefs.getInt("selector_height", bootDefault);
        if ("scale".equals(suffix) && prefs.contains("selector_scale")) return prefs.getInt("selector_scale", bootDefault);
        if ("text".equals(suffix) && prefs.contains("selector_text")) return prefs.getInt("selector_text", bootDefault);
        if ("alpha".equals(suffix) && prefs.contains("selector_alpha")) return prefs.getInt("selector_alpha", bootDefault);
        if ("cols".equals(suffix) && prefs.contains("selector_columns")) return prefs.getInt("selector_columns", bootDefault);
        if ("rows".equals(suffix) && prefs.contains("selector_rows")) {
            // A legacy row count above three under bar is replaced by the default clamped to 1..3.
            int rows = prefs.getInt("selector_rows", bootDefault);
            if ("bar".equals(style) && rows > 3) rows = Math.min(3, Math.max(1, bootDefault));
            return rows;
        }
        return bootDefault;
    }

    private void seedDefaultItems() {
        List<FlowRule> defaults = new ArrayList<>();
        // Six scenes whose ids are the gesture names, each bound to the current device.
        String[] controls = new String[]{"click", "double", "long", "left", "right", "sticker"};
        for (String control : controls) defaults.add(new FlowRule(control, getActionLabel(control), control, getCurrentMac()));
        saveScenes(defaults);
    }

    // Rewrites the stored scene list through the reader and the writer, so it is kept in the current form.
    /** Bar and dock widths follow the item count unless the style's fit flag is turned off. */
    private boolean isFitToItems() {
        // Stored per style as "ss_<style>_fit".
        return prefs.getBoolean(prefKey("fit"), true);
    }

    private void migrateSceneList() {
        // Entries without an id are dropped on the way through.
        saveScenes(loadScenes());
    }

    /** The parsed menu cursor caches hold every device's entry, so all of them are dropped. */
    private void invalidateDeviceCaches(String key) {
        menuOverlayCursor = null; menuOverlayCursorJson = null;
        cursorCache = null; cursorJson = null; cachedCursor = null; cachedCursorJson = null;
    }

    /** The premium card skins besides the car-model skins: the dark luxury and the light ones. */
    static boolean isBrandSkin(String id) {
        return isDarkLuxuryTheme(id) || isLightTheme(id);
    }

    /** Stored as a JSON array, the form readStringList reads back. */
    private void saveIdList(String key, List<String> ids) {
        prefs.edit().putString(key, new JSONArray(ids).toString()).apply();
    }

    public long getKnobNavRevision(String mac) {
        return prefs.getLong(KNOB_NAV_REVISION + deviceSuffix(mac), 0L);
    }

    /** Like the raw import path, the nav revision is raised together with the new operation. */
    void setDeviceOperation(String mac, ActionConfig operation) {
        String suffix = deviceSuffix(mac);
        if (suffix.length() == 0 || operation == null || !operation.valid) return;
        prefs.edit().putString("device_operation" + suffix, operation.toJson())
                .putLong(KNOB_NAV_REVISION + suffix, getKnobNavRevision(mac) + 1L).apply();
    }

    /** The capability bits that the device's stored name gives (ModelCodeChecker.capabilityFlags). */
    int getCapabilityFlags(String mac) {
        return ModelCodeChecker.capabilityFlags(getDeviceNameOf(mac));
    }

    /** A device whose name gives no capability bits gets no frames. */
    boolean hasCapabilityFlags(String mac) {
        return getCapabilityFlags(mac) != 0;
    }

    /** The GATT confirmation (gatt_ok) is kept for the current device only. */
    boolean isGattConfirmed(String mac) {
        String key = normalizeKey(mac);
        return key.length() > 0 && key.equals(getCurrentMac()) && isGattOk();
    }

    /** 0 unknown device, 1 saved device, 2 saved device with a confirmed GATT link. */
    int getDeviceState(String mac) {
        return !hasDevice(mac) ? 0 : isGattConfirmed(mac) ? 2 : 1;
    }

    /** readAutoStart prefers the device-protected store at boot, so the flag is copied there. */
    private void syncAutoStart(Context context) {
        if (!deviceProtectedContext(context).getSharedPreferences("startx_store", Context.MODE_PRIVATE).edit()
                .putBoolean("auto_start", prefs.getBoolean("auto_start", true)).commit()) {
            throw new IllegalStateException("auto_start");
        }
    }

    public static boolean isNationalGalaxyL7Skin(String skin) {
        return NATIONAL_GALAXY_L7_SKIN.equals(skin);
    }

    public static boolean isJiskJeskoSkin(String skin) {
        return KOENIGSEGG_JESKO_SKIN.equals(skin);
    }

    public static boolean isDockLayout(String layout) {
        return DOCK_LAYOUT.equals(layout);
    }

    /** Index of the selected set in the scene; an unknown selection is the first set. */
    int getCurrentSetIndex(String mac, String scope, String target, ActionUtil.GestureScene scene) {
        return scene.sets.indexOf(scene.findSet(getDirectSetSelected(mac, scope, target, scene)));
    }

    /** Settings that the adjust preview draws with: the interface scale of this head unit. */
    JSONObject getAdjustConfig(Context context, String mac, String skin) {
        try {
            return new JSONObject().put("scale", InterfaceScale.getScale(context));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /** The adjust style set by setAdjustStyle / setAdjustStyleForAll, normalized like them. */
    String getAdjustKey(String mac) {
        try {
            return normalizeSkin(new JSONObject(prefs.getString(MENU_OVERLAY_STYLE_ADJUST, "{}")).optString(normalizeKey(mac), ""));
        } catch (Exception ignored) {
            return normalizeSkin("");
        }
    }

    private static String normalizeCondition(String value) {
        // Only the four listed conditions are kept; anything else becomes "always".
        if ("property".equals(value)) return "property";
        if (KIND_EVCC.equals(value)) return KIND_EVCC;
        if ("selector_item".equals(value)) return "selector_item";
        if ("variable".equals(value)) return "variable";
        return "always";
    }

    public static int arcWidth(String position) {
        // Arc defaults to 560, every other style to 480.
        return "arc".equals(normalizeFocusStyle(position)) ? 560 : 480;
    }

    /**
     * Reads the legacy orientation only under bar and focus; anything but "vertical" reads as
     * "horizontal".
     */
    private String readSelectorOrientation(String suffix, String bootDefault) {
        String style = getSelectorStyle();
        if (!"bar".equals(style) && !"focus".equals(style)) return bootDefault;
        if ("orient".equals(suffix) && prefs.contains("selector_orientation")) {
            String value = prefs.getString("selector_orientation", bootDefault);
            return "vertical".equals(value) ? "vertical" : "horizontal";
        }
        return bootDefault;
    }

    // One-shot migration that resets implausible rail sizes to the layout defaults.
    private void migrateRailLayout() {
        if (prefs.getBoolean("selector_rail_layout_v1", false)) return;
        android.content.SharedPreferences.Editor editor = prefs.edit().putBoolean("selector_rail_layout_v1", true);
        // Missing keys take the old defaults, so a store without rail values still runs the
        // checks.
        int w = prefs.contains("ss_rail_w") ? prefs.getInt("ss_rail_w", 220) : 220;
        int cols = prefs.contains("ss_rail_cols") ? prefs.getInt("ss_rail_cols", 1) : 1;
        String orient = prefs.contains("ss_rail_orient") ? prefs.getString("ss_rail_orient", "vertical") : "vertical";
        boolean corrupt = w >= 900 || cols >= 6;
        if ("horizontal".equals(orient)) {
            // A horizontal rail stored at 1000 wide counts as corrupt and gets width 520 and 2
            // columns.
            if (corrupt || w < 420) editor.putInt("ss_rail_w", 520);
            if (corrupt || cols > 3) editor.putInt("ss_rail_cols", 2);
            if (!prefs.contains("ss_rail_rows") || prefs.getInt("ss_rail_rows", 6) > 6) editor.putInt("ss_rail_rows", 4);
        } else {
            // A vertical rail stored at 220 or less gets width 300.
            if (corrupt || w <= 220) editor.putInt("ss_rail_w", 300);
            if (corrupt || cols > 2) editor.putInt("ss_rail_cols", 1);
            if (!prefs.contains("ss_rail_rows") || prefs.getInt("ss_rail_rows", 6) > 8) editor.putInt("ss_rail_rows", 6);
        }
        // Rail height of at least 720 regardless of orientation.
        if (!prefs.contains("ss_rail_h") || prefs.getInt("ss_rail_h", 640) < 640) editor.putInt("ss_rail_h", 720);
        editor.apply();
    }

    private static String normalizeBrand(String brand) {
        // Keeps only ids listed in BRANDS; anything else, including null, becomes "auto".
        String value = brand == null ? "auto" : brand;
        for (String item : BRANDS) if (item.equals(value)) return item;
        return "auto";
    }

    /**
     * Default height per style: rail 720, focus 280, hud 180, arc and ring 520, the rest 110.
     */
    public static int layoutHeight(String position) {
        String mode = normalizeFocusStyle(position);
        if ("rail".equals(mode)) return 720;
        if ("focus".equals(mode)) return 280;
        if ("hud".equals(mode)) return 180;
        if ("arc".equals(mode) || "ring".equals(mode)) return 520;
        return 110;
    }

    /** Keeps the rules that are not drafts and whose gesture is query. */
    private static List<FlowRule> filterRules(List<FlowRule> rules, String query, String deviceKey, String scope) {
        String gesture = normalizeGesture(query);
        List<FlowRule> matched = new ArrayList<>();
        for (FlowRule rule : rules) if (!rule.repeat && gesture.equals(rule.target)) matched.add(rule);
        return matched;
    }

    /**
     * Older key format "KEY:level:suffix" without the layout part, still read for the center
     * layout.
     */
    private String buildKey(String control, int model, String suffix) {
        return normalizeKey(control) + ":" + model + ":" + suffix;
    }

    // One-shot migration: the old 94 alpha default becomes 60.
    private void migrateSmokeAlpha() {
        if (prefs.getBoolean("selector_smoke_v1", false)) return;
        android.content.SharedPreferences.Editor editor = prefs.edit().putBoolean("selector_smoke_v1", true);
        // Every style-scoped alpha still at 94 is set to 60 as well.
        if (!prefs.contains("selector_alpha") || prefs.getInt("selector_alpha", 94) == 94) editor.putInt("selector_alpha", 60);
        java.util.Map<String, ?> all = prefs.getAll();
        for (String key : all.keySet()) {
            if (key != null && key.startsWith("ss_") && key.endsWith("_alpha")) {
                Object value = all.get(key);
                if (value instanceof Integer && ((Integer) value).intValue() == 94) editor.putInt(key, 60);
            }
        }
        editor.apply();
    }

    private static String normalizeComparison(String value) {
        // Only the five listed operators are kept; anything else becomes "eq".
        return "gt".equals(value) || "gte".equals(value) || "lt".equals(value) || "lte".equals(value) || "neq".equals(value) ? value : "eq";
    }

    /**
     * Checks the device-protected store only.
     */
    private static boolean isStartxStoreEmpty(Context context) {
        SharedPreferences store = deviceProtectedContext(context.getApplicationContext()).getSharedPreferences("startx_store", Context.MODE_PRIVATE);
        return store.getAll().isEmpty();
    }

    public static String layoutOrientation(String position) {
        // Only the side rail is a vertical stack.
        return "rail".equals(normalizeFocusStyle(position)) ? "vertical" : "horizontal";
    }

    public static String stripPrefixIfValid(String value) {
        // "fn:x" gives "x"; values that are not function actions give "".
        return isFunctionAction(value) ? value.substring(3) : "";
    }

    public static String normalizeSkin(String skin) {
        // Unknown and null skins become "night_pro".
        String value = skin == null ? "" : skin;
        for (String known : SKINS) if (known.equals(value)) return known;
        return "night_pro";
    }

    private static String normalizeGesture(String gesture) {
        // Event names, "manual", "enter" and the flow triggers are kept; anything else, including
        // null, becomes "click".
        if (DeviceNameFormatter.isValidEventName(gesture)) return gesture;
        if ("manual".equals(gesture)) return gesture;
        if ("enter".equals(gesture)) return gesture;
        if ("left".equals(gesture) || "right".equals(gesture) || "rotate".equals(gesture)) return gesture;
        for (String value : FLOW_TRIGGERS) if (value.equals(gesture)) return gesture;
        return "click";
    }

    /**
     * Trims each part and skips blanks: "a, ,b" gives ["a", "b"].
     */
    private static List<String> splitCsv(String value) {
        List<String> items = new ArrayList<>();
        if (value == null) return items;
        for (String part : value.split(",")) if (part.trim().length() > 0) items.add(part.trim());
        return items;
    }

    // Default plate per selector style: focus is light, hud is flyme, the rest dark.
    public static String plateForLayout(String position) {
        String mode = normalizeFocusStyle(position);
        if ("focus".equals(mode)) return "light";
        if ("hud".equals(mode)) return "flyme";
        return "dark";
    }

    public static String normalizeClassicSkin(String skin) {
        // Unknown and null ids become "classic".
        String value = skin == null ? "" : skin;
        for (String known : THEME_IDS) if (known.equals(value)) return known;
        return "classic";
    }

    /**
     * Each copy passes through the ActionDelay constructor again, so commands and delays are
     * normalized once more.
     */
    private static List<ActionDelay> copyValidDelays(List<ActionDelay> source) {
        List<ActionDelay> target = new ArrayList<>();
        if (source == null) return target;
        for (ActionDelay delay : source) if (delay != null && !"NONE".equals(delay.action)) target.add(new ActionDelay(delay.action, delay.delayMs));
        return target;
    }

    // MAC becomes ble-xxxxxxxxxxxx; an absent MAC gives "".
    public static String toBleName(String mac) {
        String compact = normalizeKey(mac).replace(":", "");
        return compact.length() == 0 ? "" : "ble-" + compact.toLowerCase();
    }

    // Default column count per selector style.
    public static int columnsForLayout(String position) {
        String mode = normalizeFocusStyle(position);
        if ("rail".equals(mode)) return 6;
        if ("bar".equals(mode) || "dock".equals(mode)) return 1;
        return 2;
    }

    public static String normalizeFaceStyle(String style) {
        String value = style == null ? "" : style;
        // Unknown and null styles become "flat".
        for (String known : CARD_STYLE_IDS) if (known.equals(value)) return known;
        return "flat";
    }

    /**
     * Normalizes each command and drops those that become "NONE".
     */
    private static List<String> normalizeCommands(List<String> commands) {
        List<String> items = new ArrayList<>();
        if (commands == null) return items;
        for (String command : commands) {
            String value = normalizeCommand(command);
            if (!"NONE".equals(value)) items.add(value);
        }
        return items;
    }

    // Default width per selector style.
    public static int layoutWidth(String position) {
        String mode = normalizeFocusStyle(position);
        if ("rail".equals(mode)) return 300;
        if ("hud".equals(mode)) return 560;
        if ("focus".equals(mode)) return 920;
        if ("dock".equals(mode)) return 1100;
        if ("arc".equals(mode) || "ring".equals(mode)) return 520;
        // Bar and every other style fall back to 1100.
        return 1100;
    }

    public static String normalizeSize(String size) {
        // "slim" and "standard" are kept; anything else becomes "bold".
        return "slim".equals(size) || "standard".equals(size) ? size : "bold";
    }

    /**
     * Copies every condition other than "always", category included, into new objects.
     */
    private static List<FlowCondition> copyRules(List<FlowCondition> source) {
        List<FlowCondition> target = new ArrayList<>();
        if (source == null) return target;
        for (FlowCondition rule : source) if (rule != null && !"always".equals(rule.condition)) {
            target.add(new FlowCondition(rule.condition, rule.subject, rule.minLevel, rule.maxLevel, rule.comparator, rule.value));
            target.get(target.size() - 1).category = rule.category;
        }
        return target;
    }

    /**
     * Used as the default Y offset: dock and arc 24, hud 36, the rest 72.
     */
    public static int iconSizeForLayout(String position) {
        String mode = normalizeFocusStyle(position);
        if ("dock".equals(mode) || "arc".equals(mode)) return 24;
        if ("hud".equals(mode)) return 36;
        return 72;
    }

    public static String collapseSpaces(String value) {
        // Null gives "".
        return value == null ? "" : value.replaceAll("[\\p{Z}\\s\\p{Cc}]+", " ").trim();
    }

    public static String normalizeBrandCode(String brand) {
        // Unknown and null ids become the first car skin id.
        String value = brand == null ? BRAND_LYNK08 : brand;
        for (String known : CAR_SKIN_IDS) if (known.equals(value)) return known;
        return BRAND_LYNK08;
    }

    /**
     * The three keys that hold 0..4 levels.
     */
    private static boolean isStageFitKey(String key) {
        return "stage_fit_size".equals(key) || "stage_fit_gap".equals(key) || "stage_fit_font".equals(key);
    }

    public static String normalizeKey(String key) {
        // Upper-cases with the default locale, the same way FlowRule does.
        return key == null ? "" : key.trim().toUpperCase();
    }

    public static String normalizePosition(String position) {
        // "cards" is kept besides the LAYOUT_MODES ids; anything else becomes "center".
        if (position == null) return "center";
        if ("cards".equals(position)) return "cards";
        for (String known : LAYOUT_MODES) if (known.equals(position)) return known;
        return "center";
    }

    public static String normalizePlate(String plate) {
        // Unknown and null plates become "light".
        if (plate == null) return "light";
        for (String known : MODE_NAMES) if (known.equals(plate)) return known;
        return "light";
    }
    public static final String KIND_MI_EIGHT = "mi_eight";
    public static final String LINGSHI_MARK_KEY = "LINGSHI_MARK";
    public static final String KIND_KNOB_X = "knob_x";
    public static final String KIND_MI_KNOB = "mi_knob";
    public static final String SLIM_STYLE = "slim";
    public static final String EVCC = "evcc";
    public static final String BRAND_GEELY = "geely";
    public static final String BRAND_BUGATTI = "bugatti";
    public static final String STICKER_STYLE = "sticker";
    public static final String ENTER_KEY = "enter";
    public static final String STREAM_MEDIA = "media";
    public static final String STREAM_ASSISTANT = "assistant";
    public static final String STREAM_NOTIFICATION = "notification";
    public static final String AUTO_LAYOUT = "auto";
    public static final String STREAM_ALARM = "alarm";
    public static final String BRAND_NATIONAL_GALAXY_E5 = "national_galaxy_e5";
    public static final String STREAM_VOICE_CALL = "voice_call";
    public static final String BRAND_NATIONAL_GALAXY_L6 = "national_galaxy_l6";
    public static final String STREAM_ACCESSIBILITY = "accessibility";
    public static final String MUTE_KEY = "MUTE";
    public static final String BRAND_NATIONAL_LYNK_Z20 = "national_lynk_z20";
    public static final String PLAY_PAUSE_KEY = "PLAY_PAUSE";
    public static final String[] CONTROL_LAYOUTS = {"focus", "bar", "dock", "rail", "hud", "arc", "ring"};

    public static boolean isDarkLuxuryTheme(String theme) {
        return "dusk_gold".equals(theme) || "mocha_leather".equals(theme) || "graphite_biz".equals(theme)
                || "nebula_space".equals(theme);
    }

    public static boolean isBottomOrCornerStyle(String position) {
        // Normalized first, so unknown positions count as center and give false.
        String normalized = normalizePosition(position);
        return "bottom".equals(normalized) || "corner".equals(normalized);
    }

    /**
     * Writes under the current style's scope.
     */
    private void putPref(String key, String value) {
        prefs.edit().putString(prefKey(key), value).apply();
    }

    /**
     * 判定设备所属车型品牌：先按特定设备名识别，再按 kind，最后按名称中是否含 lynk/领克 或 zeek/极氪。
     */
    public static String resolveBrand(String label, String kind) {
        if ("Ulanzi Dial".equals(label)) return "ulanzi";
        if ("银河 E5 / 星耀 8 原厂万能旋钮".equals(label)) return "geely";
        if ("mi".equals(kind)) return "mi";
        if ("sticker".equals(kind)) return "zeekr";
        String l = label == null ? "" : label.toLowerCase();
        if (l.contains("lynk") || l.contains("领克")) return "lynk";
        if (l.contains("zeek") || l.contains("极氪")) return "zeekr";
        return "lynk";
    }

    /**
     * A missing or malformed list gives the cleaned fallback.
     */
    private List<ActionDelay> readActionList(String key, List<ActionDelay> fallback) {
        if (!prefs.contains(key)) {
            return copyValidDelays(fallback);
        }
        try {
            return parseActions(new JSONArray(prefs.getString(key, "[]")));
        } catch (Throwable ignored) {
            return copyValidDelays(fallback);
        }
    }

    public static String styleLabel(String style) {
        String normalized = normalizeFocusStyle(style);
        for (int i = 0; i < FOCUS_STYLE_IDS.length; i++) {
            if (FOCUS_STYLE_IDS[i].equals(normalized)) return FOCUS_STYLE_LABELS[i];
        }
        return FOCUS_STYLE_LABELS[0];
    }

    private static List<ActionDelay> parseActions(JSONArray array) {
        List<ActionDelay> actions = new ArrayList<>();
        if (array == null) return actions;
        for (int i = 0; i < array.length(); i++) {
            // Entries may be plain strings or objects; "delayMs" is read first and the older
            // "delay" field second, so {"action":"fn:x","delay":500} gets 500.
            Object raw = array.opt(i);
            String action = raw instanceof JSONObject
                    ? ((JSONObject) raw).optString("action", "NONE")
                    : String.valueOf(raw);
            long delay = raw instanceof JSONObject
                    ? ((JSONObject) raw).optLong("delayMs",
                    ((JSONObject) raw).optLong("delay", 0L))
                    : 0L;
            ActionDelay parsed = new ActionDelay(action, delay);
            // Unrecognized commands normalize to "NONE" and are dropped.
            if (!"NONE".equals(parsed.action)) actions.add(parsed);
        }
        return actions;
    }

    /**
     * A missing or malformed list gives a copy of the fallback without nulls.
     */
    private List<String> readStringList(String key, List<String> fallback) {
        if (!prefs.contains(key)) {
            return copyStrings(fallback);
        }
        try {
            return parseFunctionList(new JSONArray(prefs.getString(key, "[]")));
        } catch (Throwable ignored) {
            return copyStrings(fallback);
        }
    }

    /** 无延迟的动作存为纯字符串，有延迟的存为 {action, delayMs}。 */
    private static JSONArray actionsToJson(List<ActionDelay> actions) {
        JSONArray array = new JSONArray();
        if (actions == null) return array;
        for (ActionDelay action : actions) {
            if (action == null || "NONE".equals(action.action)) continue;
            try {
                array.put(action.delayMs <= 0L
                        ? action.action
                        : new JSONObject()
                        .put("action", action.action)
                        .put("delayMs", action.delayMs));
            } catch (Throwable ignored) { }
        }
        return array;
    }

    public static boolean isFunctionAction(String action) {
        // Needs at least one character after "fn:".
        return action != null && action.startsWith("fn:") && action.length() > 3;
    }

    /**
     * Reads auto-start at boot. The device-protected store is checked first; the normal store is
     * read only after the user unlocks, and before that the answer is true.
     */
    static boolean readAutoStart(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences device = deviceProtectedContext(app)
                .getSharedPreferences("startx_store", Context.MODE_PRIVATE);
        if (device.contains("auto_start")) return device.getBoolean("auto_start", true);
        if (StorageUnlockCheck.isUserUnlocked(app)) {
            return app.getSharedPreferences("startx_store", Context.MODE_PRIVATE)
                    .getBoolean("auto_start", true);
        }
        return true;
    }

    /**
     * Accepts ADB commands, app and action keys, dispatcher actions and the built-in codes.
     */
    public static boolean isKnownFunction(String action) {
        if (AdbCommands.isLocalAdbCommand(action)) return true;
        if (CapabilityStore.isAppKey(action)) return true;
        if (CapabilityStore.isEvccActionKey(action)) return true;
        if (ActionDispatcher.isActionValid(action)) return true;
        for (String builtin : ACTION_CODES) {
            if (builtin.equals(action)) return true;
        }
        return false;
    }

    /** 未迁移到设备保护存储且其中为空时，在用户已解锁的情况下回退读普通存储。 */
    static synchronized String getStartxString(Context context, String key, String default_value) {
        Context app = context.getApplicationContext();
        // The static cache is rebuilt when another application context arrives; synchronized keeps
        // two callers from replacing it at once.
        if (APP_CONTEXT != app || SETTINGS_PREFS == null) {
            APP_CONTEXT = app;
            SETTINGS_PREFS = deviceProtectedContext(app)
                    .getSharedPreferences("startx_store", Context.MODE_PRIVATE);
        }
        SharedPreferences result = SETTINGS_PREFS;
        // The normal store is read only when the device store was never migrated, lacks the key,
        // is empty, and the user has unlocked.
        if (!result.getBoolean("prefs_migrated_de", false)
                && !result.contains(key) && result.getAll().isEmpty()
                && StorageUnlockCheck.isUserUnlocked(app)) {
            result = app.getSharedPreferences("startx_store", Context.MODE_PRIVATE);
        }
        return result.getString(key, default_value);
    }

    private static List<FlowCondition> parseConditions(JSONArray array) {
        List<FlowCondition> conditions = new ArrayList<>();
        if (array == null) return conditions;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            // Field mapping: "type" is the condition, "selectorItem" the subject, "propertyId" and
            // "areaId" the levels, "variableName" the category.
            FlowCondition condition = new FlowCondition(item.optString("type", "always"),
                    item.optString("selectorItem", ""),
                    item.optInt("propertyId", 0), item.optInt("areaId", 0),
                    item.optString("operator", "eq"), item.optString("value", ""));
            condition.category = item.optString("variableName", "");
            if (!"always".equals(condition.condition)) conditions.add(condition);
        }
        return conditions;
    }

    static String getVehicleProfileId(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences device = deviceProtectedContext(app)
                .getSharedPreferences("startx_store", Context.MODE_PRIVATE);
        SharedPreferences source = device;
        // Falls back to the normal store only when the device store is empty and the user has
        // unlocked; an unset id gives "unselected".
        if (!source.contains("vehicle_profile_id") && source.getAll().isEmpty()
                && StorageUnlockCheck.isUserUnlocked(app)) {
            source = app.getSharedPreferences("startx_store", Context.MODE_PRIVATE);
        }
        String profile = source.getString("vehicle_profile_id", "");
        return profile == null || profile.trim().isEmpty()
                ? "unselected" : profile.trim();
    }

    /**
     * 一次提交设备操作配置与选择器功能覆盖；提交失败时按写入前的快照回滚涉及的键。
     */
    private boolean applySelectorOverride(String deviceName, ActionConfig actionConfig,
            List<FunctionCatalog.Binding> choices, List<String> selected,
            String temporaryWake) {
        // Refused for unknown devices, for an invalid configuration or one that fails a JSON round
        // trip, and when the stored operation is invalid.
        if (!hasDevice(deviceName) || !actionConfig.valid
                || !new ActionConfig(actionConfig.toJson()).valid
                || !getDeviceOperation(deviceName).valid) return false;
        String suffix = deviceSuffix(deviceName);
        // Snapshot of all values before the edit, used for the rollback below.
        Map<String, ?> previous = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit()
                .putString("device_operation" + suffix, actionConfig.toJson())
                .putLong("knob_nav_revision" + suffix,
                        prefs.getLong("knob_nav_revision" + suffix, 0L) + 1L);
        if (temporaryWake != null) {
            editor.putString("temporary_menu_wake" + suffix, temporaryWake);
        }
        if (choices != null && selected != null) {
            // Returning here drops the uncommitted editor, so nothing is written.
            if (!hasFunctionOverride(deviceName)) return false;
            JSONObject overrides = getFunctionOverrides(deviceName);
            List<String> selectedFunctions = getSelectorFunctions(deviceName);
            try {
                if (overrides == null) {
                    overrides = new JSONObject();
                    // Without stored overrides the current function list seeds them as enabled.
                    for (String key : selectedFunctions) overrides.put(key, true);
                }
                for (String key : selected) {
                    boolean present = false;
                    for (FunctionCatalog.Binding item : choices) {
                        if (item.id.equals(key) && FunctionFilter.isSelectedForCar(item)) {
                            present = true;
                        }
                    }
                    // Every selected id must be a catalog entry for the current car.
                    if (!present) return false;
                }
                for (FunctionCatalog.Binding choice : choices) {
                    if (!FunctionFilter.isSelectedForCar(choice)) continue;
                    boolean keep = selected.contains(choice.id);
                    overrides.put(choice.id, keep);
                    selectedFunctions.remove(choice.id);
                    if (keep) selectedFunctions.add(choice.id);
                }
            } catch (Exception ignored) {
                return false;
            }
            editor.putString("selector_function_overrides" + suffix, overrides.toString())
                    .putString("selector_functions" + suffix, joinNonEmpty(selectedFunctions))
                    .putBoolean("selector_override_scopes_v2" + suffix, true);
        }
        if (editor.commit()) return true;
        SharedPreferences.Editor rollback = prefs.edit();
        // Only the keys this call wrote are rolled back, depending on which optional parts were
        // given.
        String[] keys = choices != null && selected != null
                ? temporaryWake == null
                ? new String[]{"device_operation", "knob_nav_revision", "selector_function_overrides",
                "selector_functions", "selector_override_scopes_v2"}
                : new String[]{"device_operation", "knob_nav_revision", "selector_function_overrides",
                "selector_functions", "selector_override_scopes_v2", "temporary_menu_wake"}
                : temporaryWake == null ? new String[]{"device_operation", "knob_nav_revision"}
                : new String[]{"device_operation", "knob_nav_revision", "temporary_menu_wake"};
        for (String key : keys) {
            String scoped = key + suffix;
            Object value = previous.get(scoped);
            // Keys absent before are removed; earlier values are put back with their type.
            if (value == null) rollback.remove(scoped);
            else if (value instanceof String) rollback.putString(scoped, (String) value);
            else if (value instanceof Long) rollback.putLong(scoped, (Long) value);
            else if (value instanceof Boolean) rollback.putBoolean(scoped, (Boolean) value);
        }
        rollback.commit();
        return false;
    }

    private static JSONArray toJsonConditions(List<FlowCondition> input) {
        JSONArray array = new JSONArray();
        if (input == null) return array;
        for (FlowCondition source : input) {
            if (source == null || "always".equals(source.condition)) continue;
            try {
                // Field names match those parseConditions reads; "always" entries are skipped.
                JSONObject item = new JSONObject()
                        .put("type", normalizeCondition(source.condition))
                        .put("selectorItem", source.subject == null
                                ? "" : source.subject)
                        .put("propertyId", Math.max(0, source.minLevel))
                        .put("areaId", Math.max(0, source.maxLevel))
                        .put("operator", normalizeComparison(source.comparator))
                        .put("value", source.value == null ? "" : source.value)
                        .put("variableName", source.category == null
                                ? "" : source.category);
                array.put(item);
            } catch (Throwable ignored) { }
        }
        return array;
    }

    public static boolean isLightTheme(String theme) {
        return "cream_sun".equals(theme) || "glacier_realm".equals(theme) || "champagne".equals(theme)
                || "peach_coral".equals(theme) || "matcha_breeze".equals(theme) || "sakura_bloom".equals(theme);
    }

    /** 底部/角落位置共用一个 slot 键，其余位置按菜单项区分。 */
    private String buildMenuOverlayKey(String key, int menuId, String item,
            String position) {
        // A theme skin keeps one key per item: ("ab:cd", 1, "bar", "theme.v2:x") gives
        // "AB:CD:1:theme.v2:x:bar".
        if (position != null && position.startsWith("theme.v2:")) {
            return normalizeKey(key) + ":" + menuId + ":" + position + ":" + item;
        }
        String normalized = normalizePosition(position);
        // ("ab:cd", 1, "bar", "bottom") gives "AB:CD:1:bottom:slot"; unknown positions normalize
        // to "center".
        if (isBottomOrCornerStyle(normalized)) {
            return normalizeKey(key) + ":" + menuId + ":" + normalized + ":slot";
        }
        return normalizeKey(key) + ":" + menuId + ":" + normalized + ":" + item;
    }

    private void writeSingleFlowAction(String trigger, String key, String action) {
        // Dropping the multi-action list makes getFlowActions return this single action for the
        // trigger.
        prefs.edit().putString(key, normalizeCommand(action)).remove("flow_actions_" + trigger).apply();
    }

    /** True when a scene in the list already has this id. */
    private static boolean containsScene(List<FlowRule> scenes, String id) {
        for (FlowRule scene : scenes) {
            if (scene.trigger.equals(id)) return true;
        }
        return false;
    }

    private static List<String> copyStrings(List<String> source) {
        List<String> copy = new ArrayList<>();
        if (source != null) for (String value : source) if (value != null) copy.add(value);
        return copy;
    }

    /**
     * Compares scene names, not ids.
     */
    private static boolean containsFlowRule(List<FlowRule> scenes, String name) {
        for (FlowRule scene : scenes) {
            if (scene.label.equals(name)) return true;
        }
        return false;
    }

    /**
     * Unknown skins normalize to "night_pro" and so give true.
     */
    public static boolean isMistOrNightPro(String theme) {
        String normalized = normalizeSkin(theme);
        return "mist".equals(normalized) || "night_pro".equals(normalized);
    }

    public String getControlBarStyle() {
        // The first call resets the style to "bold" once and sets both markers; later calls read
        // the stored style.
        if (!prefs.getBoolean("control_bar_flyme_v3", false)) {
            prefs.edit()
                    .putBoolean("control_bar_flyme_v3", true)
                    .putBoolean("control_bar_flyme_v2", true)
                    .putString("control_bar_style", "bold").apply();
            return "bold";
        }
        return normalizeSize(prefs.getString("control_bar_style", "bold"));
    }

    public String getElseAction(String trigger) {
        // Returned as stored, with "NONE" when missing.
        return prefs.getString("flow_else_" + trigger, "NONE");
    }

    boolean isMenuOverlayShown(String key) {
        try {
            org.json.JSONObject store = new org.json.JSONObject(
                    prefs.getString("menu_overlay_show_all", "{}"));
            // Missing entries mean "show all" is off.
            return store.optBoolean(normalizeKey(key), false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Finds operation keys for one device family that has no saved profile: the key suffix must be
     * an upper-case UUID. The device key is rebuilt as prefix, colon and UUID; deviceSuffix drops
     * the colon, so getDeviceOperation reads the same key again.
     */
    List<String> listUlanziDevices() {
        List<String> devices = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith("device_operation_ULANZI")) continue;
            String suffix = key.substring("device_operation_ULANZI".length());
            if (!suffix.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}")) continue;
            String device = "ULANZI:" + suffix;
            if (!hasDevice(device) && getDeviceOperation(device).valid) devices.add(device);
        }
        // Sorted so the order does not depend on the map's iteration order.
        Collections.sort(devices);
        return devices;
    }

    /**
     * Null when nothing is stored or the text does not parse; callers treat null as "no
     * overrides".
     */
    public JSONObject getFunctionOverrides(String deviceName) {
        String value = prefs.getString("selector_function_overrides" + deviceSuffix(deviceName), "");
        try {
            return value.length() == 0 ? null : new JSONObject(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    public void setEnabled(boolean enabled) {
        // Writes only on a real change, so the enabled revision counts actual changes.
        if (isEnabled() == enabled) return;
        prefs.edit().putBoolean("enabled", enabled)
                .putLong("enabled_revision", getEnabledRevision() + 1L).apply();
    }

    boolean putMenuOverlayPosition(String key, int menuId, String item, int fingerXUnit, int fingerYUnit) {
        // Uses the device's current layout mode.
        return saveMenuOverlayPosition(key, menuId, item, fingerXUnit, fingerYUnit, getLayoutMode(key));
    }

    public void setStageCardStyle(String style) {
        // Only "soft" and "glass" are kept; anything else is stored as "classic".
        String normalized = !"soft".equals(style) && !"glass".equals(style) ? "classic" : style;
        prefs.edit().putString("stage_card_style", normalized).apply();
    }

    public String getControlBarLabel() {
        String style = getControlBarStyle();
        for (int i = 0; i < STROKE_WEIGHTS.length; i++) {
            // Label for the current control-bar style; the last label is the fallback.
            if (STROKE_WEIGHTS[i].equals(style)) return BAR_WIDTH_LABELS[i];
        }
        return BAR_WIDTH_LABELS[2];
    }

    public List<ActionDelay> getElseActions(String trigger) {
        // Without a stored list the single else action is used; "NONE" leaves the list empty.
        return readActionList("flow_else_actions_" + trigger,
                Collections.singletonList(new ActionDelay(getElseAction(trigger))));
    }

    int getMenuOverlaySize(String key, int menuId, String item, String part, int fallback) {
        // Uses the device's current layout mode.
        return readMenuOverlaySize(key, menuId, item, part, fallback, getLayoutMode(key));
    }

    /**
     * Rewrites the profile list without the given device; its per-device keys are kept. deviceId
     * is not stored, because DeviceInfo derives it when loaded.
     */
    public void saveDevicesExcept(String rawKey) {
        String normalized = normalizeKey(rawKey);
        org.json.JSONArray kept = new org.json.JSONArray();
        for (DeviceInfo scan : loadProfiles()) {
            if (scan.mac.equals(normalized)) continue;
            try {
                kept.put(new org.json.JSONObject()
                        .put("mac", scan.mac)
                        .put("name", scan.name)
                        .put("kind", scan.kind)
                        .put("fw", scan.firmware)
                        .put("brand", scan.brand));
            } catch (Throwable ignored) { }
        }
        prefs.edit().putString("device_profiles", kept.toString()).apply();
    }

    public boolean isFunctionEnabled(String deviceName, List<FunctionCatalog.Binding> choices,
            String key) {
        // Runs the same selection, migration included, and checks whether the key is among the
        // enabled functions.
        for (FunctionCatalog.Binding choice : getEnabledFunctions(deviceName, choices)) {
            if (choice.id.equals(key)) return true;
        }
        return false;
    }

    /** 保存多动作列表，并把首个动作同步到单动作映射。 */
    public void saveFlowActions(String trigger, List<ActionDelay> actions) {
        List<ActionDelay> actionConfigs = copyValidDelays(actions);
        String first = actionConfigs.isEmpty() ? "NONE" : actionConfigs.get(0).action;
        prefs.edit().putString("flow_actions_" + trigger, actionsToJson(actionConfigs).toString())
                .apply();
        // For the six gesture triggers the first action also becomes the single mapping; scene ids
        // have no mapping key.
        SharedPreferences.Editor editor = prefs.edit();
        putMapAction(editor, trigger, first);
        editor.apply();
    }

    boolean saveMenuOverlayPosition(String key, int menuId, String item, int fingerXUnit, int fingerYUnit,
            String skin) {
        try {
            org.json.JSONObject store = new org.json.JSONObject(
                    prefs.getString("menu_overlay_positions", "{}"));
            // Coordinates are basis points clamped to 0..10000.
            store.put(buildMenuOverlayKey(key, menuId, item, skin), new org.json.JSONObject()
                    .put("x", BasisPointMath.clamp(fingerXUnit, 0, 10000))
                    .put("y", BasisPointMath.clamp(fingerYUnit, 0, 10000)));
            return prefs.edit().putString("menu_overlay_positions", store.toString()).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    /** 仅接受 0..4 的档位，越界时存默认档 2。 */
    public void setLevel(String key, int level) {
        if (!isStageFitKey(key)) return;
        int value = level < 0 || level > 4 ? 2 : level;
        prefs.edit().putInt(key, value).apply();
    }

    public int getBarSize() {
        // Slim 56, standard 72, and bold, the fallback, 88.
        String style = getControlBarStyle();
        if ("slim".equals(style)) return 56;
        if ("standard".equals(style)) return 72;
        return 88;
    }

    /**
     * Only the action names, without delays.
     */
    public List<String> getElseActionCodes(String trigger) {
        List<String> result = new ArrayList<>();
        for (ActionDelay action : getElseActions(trigger)) result.add(action.action);
        return result;
    }

    int readMenuOverlaySize(String key, int menuId, String item, String part, int fallback,
            String skin) {
        try {
            JSONObject store = new JSONObject(
                    prefs.getString("menu_overlay_sizes", "{}"));
            JSONObject itemSizes = store.optJSONObject(buildMenuOverlayKey(key, menuId, item, skin));
            // A missing part returns the fallback; a stored one is clamped to 0..10000.
            if (itemSizes != null && itemSizes.has(part)) {
                return BasisPointMath.clamp(itemSizes.optInt(part, fallback), 0, 10000);
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /** 修改场景显示名；为空时恢复默认名。 */
    public void setSceneAlias(String name, String alias) {
        List<FlowRule> scenes = loadScenes();
        // Renames the first scene with the id; when none matches nothing is saved.
        for (FlowRule scene : scenes) {
            if (!scene.trigger.equals(name)) continue;
            String trimmed = alias == null ? "" : alias.trim();
            scene.label = trimmed.length() == 0 ? getActionLabel(scene.target) : trimmed;
            saveScenes(scenes);
            break;
        }
    }

}
