package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Constant ids and their display tables, plus two static slots for the app context and settings.
 * Ids are plain strings compared by value, and one value can belong to several unrelated groups.
 * "auto" is AUTO_MODE, AUTO_BRAND, AUTO_THEME and AUTO_STYLE at once, and "mi" is MI_KIND,
 * MI_SHORT_KEY and MI_KEY. A string alone does not show which group it belongs to, so compare it
 * only against constants of its own group.
 */
public final class DeviceRepository {
    public static final String KNOB_KIND = "knob";
    public static final String STICKER_KIND = "sticker";
    public static final String MI_KIND = "mi";
    public static final String LYNK_KIND = "lynk";
    public static final String ZEEKR_KIND = "zeekr";
    /**
     * Has the same value "mi" as MI_KIND and MI_KEY, but these are separate constants. Editing one
     * breaks any equality that depends on all three being equal.
     */
    public static final String MI_SHORT_KEY = "mi";
    public static final String GEELY_KIND = "geely";
    public static final String BLUE_THEME = "blue";
    public static final String GOLD_THEME = "gold";
    public static final String ORANGE_THEME = "orange";
    public static final String PINK_THEME = "pink";
    /**
     * AUTO_BRAND, AUTO_THEME and AUTO_STYLE share this value. In the same way, the LIGHT_ and
     * DARK_ MODE, THEME and STYLE constants share "light" and "dark".
     */
    public static final String AUTO_MODE = "auto";
    public static final String LIGHT_MODE = "light";
    public static final String DARK_MODE = "dark";
    public static final String NONE_KEY = "NONE";
    public static final String VOLUME_KEY = "VOLUME";
    /**
     * ACTION_CODES writes this value, VOLUME_DOWN, HVAC_TEMP_UP/DOWN and HVAC_FAN_UP/DOWN as
     * string literals, not as these constants. Changing a value here leaves that list as it is,
     * and the two stop being equal.
     */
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
    /**
     * FOG_STROBE_KEY and TOAST_ACTION have no entry in ACTION_CODES. They never appear in that
     * list and get no label from ACTION_LABELS.
     */
    public static final String FOG_STROBE_KEY = "FOG_STROBE";
    public static final String TOAST_ACTION = "TOAST";
    public static final String SELECTOR_KEY = "SELECTOR";
    /**
     * The colon is part of both prefixes. FUNCTION_PREFIX is 3 characters long and VAR_PREFIX is
     * 4. In "var:speed", the text after the prefix starts at index 4.
     */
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
    /**
     * Has the same value "sticker" as STICKER_KIND and STICKER_BRAND.
     */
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
    /**
     * Has the same value "focus" as FOCUS_PANEL. In the same way, DOCK_LAYOUT and DOCK_PANEL share
     * "dock", and CLASSIC_LAYOUT and CLASSIC_SKIN share "classic".
     */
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
    /**
     * Has the same value "glow" as GLOW_THEME.
     */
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
     * Seven gesture ids. The array reference is final but its slots are not. Writing into this
     * array or any other public array here changes it for every reader.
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
     * Twelve labels for the twelve ids in BRANDS, paired by index. For example, BRANDS[7] is
     * KNOB_X_KEY, shown as 吉+ 标志. Both lists must keep the same length and order.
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
     * ACTION_CODES and this list are matched by index and both hold 31 entries. The label for
     * ACTION_CODES[i] is ACTION_LABELS[i]: index 0 pairs NONE with 无动作, and index 30 pairs
     * SIDANDE_EFFECT with 流光 190 光效. Adding or removing an entry in one list but not the other
     * moves every later label onto the wrong action. An index past the end of the shorter list
     * throws ArrayIndexOutOfBoundsException.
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
     * Five entries, matched by index to LAYOUT_MODES and LAYOUT_HINTS. LAYOUT_MODES[4] is
     * FOCUS_LAYOUT, described here as 中置焦点卡片.
     */
    public static final String[] LAYOUT_DESCRIPTIONS = {
            "居中横条",
            "侧边选择",
            "贴底大数值",
            "角落列表",
            "中置焦点卡片"
    };

    /**
     * Five entries. A new layout needs one id, one description and one hint, all at the same
     * position.
     */
    public static final String[] LAYOUT_HINTS = {
            "现有单排，选中 Flyme 蓝，调节用粗蓝条",
            "左边选功能，底部大数值调节",
            "底部同一位置，先选功能再调数值",
            "角落小卡片，挡导航最少",
            "屏幕正中大气卡片，一眼看清当前功能"
    };

    /**
     * The first 21 ids reuse the *_SKIN constants above. The rest are literals with no constant,
     * named daily_<model>_<colour>. No label array is paired with this one. Skin constants such as
     * CLASSIC_SKIN and NEON_GLASS_SKIN are not in it.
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

    private static final String STARTX_STORE_NAME = "startx_store";

    /**
     * Static and not final, so both fields are null until assigned. Any read before that must
     * handle null.
     */
    private static Context APP_CONTEXT;
    private static SharedPreferences SETTINGS_PREFS;

}
