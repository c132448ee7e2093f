/*
 * Maps a function-card binding to the drawable resource id of its card icon. iconKey first reduces
 * the binding to one of 22 icon keys, using the item key from IconResolver and then the title
 * text. themedIcon then looks that key up in one of seven per-theme tables. resolveIcon maps a
 * classic skin onto one of five of those themes. iconFor is gated to compact themes and uses the
 * normalized skin name itself as the theme. The lingshi and dingding brand keys skip the theme
 * tables and use the fixed function icons. The class holds no state, so the methods can be called
 * in any order.
 */
package com.lanvevio.jiplus;

final class CardMeta {
    /**
     * Gets the icon for any classic skin by translating the skin into an icon-theme name and then
     * looking up the binding's icon key. Apart from the brand icons, the result always comes from
     * the soft, cyber, lumen, neon or aurora table, because every branch names one of those five
     * themes. Example: a binding whose item resolves to "charging" on skin "glass_quiet" gives key
     * "energy", theme "lumen_flow", and finally theme_icon_lumen_energy.
     */
    static int resolveIcon(String classicSkin, FunctionCatalog.Binding binding) {
        String key = iconKey(binding);
        // Brand keys return before the skin is even normalized, so lingshi and dingding cards look
        // the same under every skin.
        if (isBrandKey(key)) return functionIcon(key);
        // Normalizing first lets the exact-name comparisons below match whatever variant spellings
        // DeviceRepository folds together.
        String skin = DeviceRepository.normalizeClassicSkin(classicSkin);
        if ("glass_light".equals(skin)) return themedIcon("soft_cockpit", key);
        if ("glass_dark".equals(skin)) return themedIcon("cyber_metal", key);
        if ("glass_quiet".equals(skin)) return themedIcon("lumen_flow", key);
        if ("night_function".equals(skin)) return themedIcon("neon_glass", key);
        if ("chroma_control".equals(skin)) return themedIcon("aurora_life", key);
        // These family checks run only after the five exact names have failed, so a skin matching
        // both an exact name and a family predicate takes the exact-name theme.
        if (DeviceRepository.isNationalGalaxyL7Skin(skin)) return themedIcon("soft_cockpit", key);
        if (DeviceRepository.isJiskJeskoSkin(skin)) return themedIcon("cyber_metal", key);
        // Any skin not matched above, including an unknown or null-normalized one, falls back to
        // the neon theme, so this method never reaches themedIcon's unknown-theme result of 0.
        return themedIcon("neon_glass", key);
    }

    /** 品牌属性图标（灵视/盯盯），独立于主题 theme_icon_*。 */
    static int functionIcon(String itemKey) {
        if ("lingshi".equals(itemKey)) return R.drawable.ic_fn_lingshi;
        if ("dingding".equals(itemKey)) return R.drawable.ic_fn_dingding;
        // Any non-brand key, including null, yields 0, so callers must treat 0 as "no function
        // icon".
        return 0;
    }

    /**
     * The literal is the receiver of equals, so a null key simply returns false.
     */
    static boolean isBrandKey(String key) {
        return "dingding".equals(key) || "lingshi".equals(key);
    }

    /** Returns 0 when the icon theme is unknown. */
    private static int themedIcon(String skin, String key) {
        // This check comes before the theme dispatch, so a brand key returns its function icon
        // even when the theme name is unknown.
        if (isBrandKey(key)) return functionIcon(key);
        if ("neon_glass".equals(skin)) return neonIcon(key);
        if ("soft_cockpit".equals(skin)) return softIcon(key);
        if ("cyber_metal".equals(skin)) return cyberIcon(key);
        if ("lumen_flow".equals(skin)) return lumenIcon(key);
        if ("aurora_life".equals(skin)) return auroraIcon(key);
        if ("midautumn_card".equals(skin)) return midautumnIcon(key);
        if ("national_card".equals(skin)) return nationalIcon(key);
        // Reached only for names outside the seven listed themes. The per-theme tables themselves
        // never return 0, because each one falls back to its own generic drawable.
        return 0;
    }

    /**
     * Returns an icon only for compact themes, and 0 otherwise. Unlike resolveIcon, the normalized
     * skin is passed straight to themedIcon as the theme name. So the result is non-zero only for
     * a brand key, or when the skin normalizes to one of the seven theme names such as
     * "neon_glass" or "national_card".
     */
    static int iconFor(String classicSkin, FunctionCatalog.Binding binding) {
        // Non-compact skins get 0 here without computing a key, leaving the caller to draw the
        // card without a compact-theme icon.
        if (!com.lanvevio.jiplus.ThemeCardRenderer.isCompactTheme(classicSkin)) return 0;
        String skin = DeviceRepository.normalizeClassicSkin(classicSkin);
        String key = iconKey(binding);
        int icon = themedIcon(skin, key);
        // A second lookup with the "generic" key is made when the first gives 0. For a theme name
        // themedIcon does not know, this lookup also returns 0.
        return icon != 0 ? icon : themedIcon(skin, "generic");
    }

    /**
     * Reduces a binding to one of 22 icon keys, with the first matching rule winning. Explicit
     * lingshi or dingding markers in the title or action come first. Next comes the item key from
     * IconResolver, grouped into coarse categories. Title keywords are checked last, and "generic"
     * is returned when nothing matches. A null binding is "generic" at once.
     */
    static String iconKey(FunctionCatalog.Binding b) {
        if (b == null) return "generic";
        // The title check runs before the action and item checks, so a title containing "灵视"
        // yields "lingshi" whatever item the binding would otherwise resolve to.
        if (b.title != null && b.title.contains("灵视")) return "lingshi";
        if ("LINGSHI_MARK".equals(b.action)) return "lingshi";
        if (b.title != null && (b.title.contains("盯盯车") || b.title.contains("盯盯"))) return "dingding";
        // Resolved only after the title and action markers, so IconResolver's answer is never used
        // for bindings already identified as brand functions.
        String item = IconResolver.resolveItemKey(b);
        // An empty string matches none of the item names below, so a binding with no resolvable
        // item drops through to the title rules.
        if (item == null) item = "";
        if ("dingding".equals(item)) return "dingding";
        if ("drive".equals(item)) return "drive";
        // Several item names fold into one key, because the theme tables only carry 22 drawables.
        // For example, "battery" and "fuel" both become "energy".
        if ("energy".equals(item) || "charging".equals(item) || "battery".equals(item) || "fuel".equals(item)) return "energy";
        if ("navigation".equals(item) || "map".equals(item)) return "nav";
        if ("volume".equals(item) || "mute".equals(item)) return "volume";
        if ("music".equals(item) || "equalizer".equals(item) || "next".equals(item) || "prev".equals(item)) return "music";
        if ("pause".equals(item)) return "pause";
        if ("play".equals(item)) return "play";
        // Microphone and camera-style items become "record" unless the title marks them as
        // lingshi.
        if ("mic".equals(item) || "camera".equals(item) || "panorama".equals(item)) {
            if (b.title != null && b.title.contains("灵视")) return "lingshi";
            return "record";
        }
        // Body and driving-aid items, from parking and ESP to doors, mirrors and the fridge, all
        // share the "car" icon.
        if ("car".equals(item) || "parking".equals(item) || "hold_p".equals(item) || "esp".equals(item)
                || "hud".equals(item) || "door".equals(item) || "lock".equals(item) || "unlock".equals(item)
                || "trunk".equals(item) || "tailgate".equals(item) || "hood".equals(item)
                || "mirror".equals(item) || "fridge".equals(item)) return "car";
        if ("ambient".equals(item) || "light".equals(item) || "brightness".equals(item)
                || "reading_light".equals(item) || "night".equals(item)
                || "low_beam".equals(item) || "high_beam".equals(item)) return "light";
        if ("fog".equals(item) || "hazard".equals(item)) return "fog";
        // These items map to "generic" explicitly, which also stops them from reaching the title
        // rules. So an item of "home" gets the generic icon, while a binding with no item and a
        // title containing "场景" gets the "home" icon.
        if ("home".equals(item) || "app".equals(item) || "setting".equals(item)
                || "layers".equals(item) || "favorite".equals(item)
                || "heart".equals(item) || "share".equals(item) || "device".equals(item)
                || "knob".equals(item) || "bluetooth".equals(item) || "wifi".equals(item)
                || "phone".equals(item) || "shield".equals(item) || "warning".equals(item)
                || "check".equals(item) || "plus".equals(item)
                || "none".equals(item) || "auto".equals(item)) return "generic";
        // "power" is grouped with the climate items here, so it shows the hvac icon.
        if ("hvac".equals(item) || "ac".equals(item) || "auto_climate".equals(item)
                || "power".equals(item) || "defrost".equals(item) || "rear_defrost".equals(item)
                || "recirc".equals(item) || "air_face".equals(item) || "air_foot".equals(item)
                || "air_clean".equals(item)) return "hvac";
        if ("temperature".equals(item)) return "temp";
        if ("fan".equals(item)) return "fan";
        if ("seat".equals(item) || "seat_heat".equals(item) || "seat_vent".equals(item)
                || "seat_massage".equals(item)) return "seat";
        if ("steering".equals(item) || "steering_heat".equals(item)) return "steering";
        if ("window".equals(item) || "window_fl".equals(item) || "window_fr".equals(item)
                || "window_rl".equals(item) || "window_rr".equals(item)
                || "sunroof".equals(item)) return "window";

        // Reached only when the item key matched none of the groups above. The title substrings
        // are tested in this order and the first hit wins. For example, a title containing both
        // "空调" and "温度" returns "hvac", not "temp".
        if (b.title != null) {
            // "suspension" can only come from the title, since no item name maps to it.
            if (b.title.contains("悬架") || b.title.contains("减震")) return "suspension";
            if (b.title.contains("遮阳") || b.title.contains("天窗") || b.title.contains("车窗")) return "window";
            if (b.title.contains("雾灯") || b.title.contains("爆闪") || b.title.contains("双闪")) return "fog";
            if (b.title.contains("驾驶模式")) return "drive";
            if (b.title.contains("导航")) return "nav";
            if (b.title.contains("音量") || b.title.contains("媒体")) return "volume";
            if (b.title.contains("音乐") || b.title.contains("QQ")) return "music";
            if (b.title.contains("录制") || b.title.contains("录音")) return "record";
            // Both substrings must be present, so a title with only "停止" goes on to the later
            // rules.
            if (b.title.contains("停止") && b.title.contains("音频")) return "pause";
            if (b.title.contains("氛围") || b.title.contains("灯光")) return "light";
            // This is the only route to the "home" key.
            if (b.title.contains("场景")) return "home";
            if (b.title.contains("空调") || b.title.contains("吹风")) return "hvac";
            if (b.title.contains("温度")) return "temp";
            if (b.title.contains("风量") || b.title.contains("风速") || b.title.contains("风扇")) return "fan";
            if (b.title.contains("方向盘")) return "steering";
            if (b.title.contains("座椅") || b.title.contains("按摩")) return "seat";
            if (b.title.contains("后视镜")) return "car";
        }
        // Used when the title is null or contains none of the keywords.
        return "generic";
    }

    /**
     * Aurora icon table. Each of the 22 keys from iconKey has its own drawable, and any other
     * string, including null, falls back to the aurora generic drawable, so this method never
     * returns 0.
     */
    private static int auroraIcon(String itemKey) {
        if ("generic".equals(itemKey)) return R.drawable.theme_icon_aurora_generic;
        if ("lingshi".equals(itemKey)) return R.drawable.theme_icon_aurora_lingshi;
        if ("dingding".equals(itemKey)) return R.drawable.theme_icon_aurora_dingding;
        if ("energy".equals(itemKey)) return R.drawable.theme_icon_aurora_energy;
        if ("drive".equals(itemKey)) return R.drawable.theme_icon_aurora_drive;
        if ("nav".equals(itemKey)) return R.drawable.theme_icon_aurora_nav;
        if ("volume".equals(itemKey)) return R.drawable.theme_icon_aurora_volume;
        if ("music".equals(itemKey)) return R.drawable.theme_icon_aurora_music;
        if ("play".equals(itemKey)) return R.drawable.theme_icon_aurora_play;
        if ("pause".equals(itemKey)) return R.drawable.theme_icon_aurora_pause;
        if ("record".equals(itemKey)) return R.drawable.theme_icon_aurora_record;
        if ("car".equals(itemKey)) return R.drawable.theme_icon_aurora_car;
        if ("window".equals(itemKey)) return R.drawable.theme_icon_aurora_window;
        if ("light".equals(itemKey)) return R.drawable.theme_icon_aurora_light;
        if ("fog".equals(itemKey)) return R.drawable.theme_icon_aurora_fog;
        if ("hvac".equals(itemKey)) return R.drawable.theme_icon_aurora_hvac;
        if ("temp".equals(itemKey)) return R.drawable.theme_icon_aurora_temp;
        if ("fan".equals(itemKey)) return R.drawable.theme_icon_aurora_fan;
        if ("steering".equals(itemKey)) return R.drawable.theme_icon_aurora_steering;
        if ("seat".equals(itemKey)) return R.drawable.theme_icon_aurora_seat;
        if ("home".equals(itemKey)) return R.drawable.theme_icon_aurora_home;
        if ("suspension".equals(itemKey)) return R.drawable.theme_icon_aurora_suspension;
        return R.drawable.theme_icon_aurora_generic;
    }

    /**
     * Neon icon table, which is also the default theme for resolveIcon. It has the same 22 keys
     * and the same fallback to its generic drawable.
     */
    private static int neonIcon(String itemKey) {
        if ("generic".equals(itemKey)) return R.drawable.theme_icon_neon_generic;
        if ("lingshi".equals(itemKey)) return R.drawable.theme_icon_neon_lingshi;
        if ("dingding".equals(itemKey)) return R.drawable.theme_icon_neon_dingding;
        if ("energy".equals(itemKey)) return R.drawable.theme_icon_neon_energy;
        if ("drive".equals(itemKey)) return R.drawable.theme_icon_neon_drive;
        if ("nav".equals(itemKey)) return R.drawable.theme_icon_neon_nav;
        if ("volume".equals(itemKey)) return R.drawable.theme_icon_neon_volume;
        if ("music".equals(itemKey)) return R.drawable.theme_icon_neon_music;
        if ("play".equals(itemKey)) return R.drawable.theme_icon_neon_play;
        if ("pause".equals(itemKey)) return R.drawable.theme_icon_neon_pause;
        if ("record".equals(itemKey)) return R.drawable.theme_icon_neon_record;
        if ("car".equals(itemKey)) return R.drawable.theme_icon_neon_car;
        if ("window".equals(itemKey)) return R.drawable.theme_icon_neon_window;
        if ("light".equals(itemKey)) return R.drawable.theme_icon_neon_light;
        if ("fog".equals(itemKey)) return R.drawable.theme_icon_neon_fog;
        if ("hvac".equals(itemKey)) return R.drawable.theme_icon_neon_hvac;
        if ("temp".equals(itemKey)) return R.drawable.theme_icon_neon_temp;
        if ("fan".equals(itemKey)) return R.drawable.theme_icon_neon_fan;
        if ("steering".equals(itemKey)) return R.drawable.theme_icon_neon_steering;
        if ("seat".equals(itemKey)) return R.drawable.theme_icon_neon_seat;
        if ("home".equals(itemKey)) return R.drawable.theme_icon_neon_home;
        if ("suspension".equals(itemKey)) return R.drawable.theme_icon_neon_suspension;
        return R.drawable.theme_icon_neon_generic;
    }

    /**
     * Soft icon table, used by the "glass_light" skin and the Galaxy L7 family. Unknown keys fall
     * back to the soft generic drawable.
     */
    private static int softIcon(String itemKey) {
        if ("generic".equals(itemKey)) return R.drawable.theme_icon_soft_generic;
        if ("lingshi".equals(itemKey)) return R.drawable.theme_icon_soft_lingshi;
        if ("dingding".equals(itemKey)) return R.drawable.theme_icon_soft_dingding;
        if ("energy".equals(itemKey)) return R.drawable.theme_icon_soft_energy;
        if ("drive".equals(itemKey)) return R.drawable.theme_icon_soft_drive;
        if ("nav".equals(itemKey)) return R.drawable.theme_icon_soft_nav;
        if ("volume".equals(itemKey)) return R.drawable.theme_icon_soft_volume;
        if ("music".equals(itemKey)) return R.drawable.theme_icon_soft_music;
        if ("play".equals(itemKey)) return R.drawable.theme_icon_soft_play;
        if ("pause".equals(itemKey)) return R.drawable.theme_icon_soft_pause;
        if ("record".equals(itemKey)) return R.drawable.theme_icon_soft_record;
        if ("car".equals(itemKey)) return R.drawable.theme_icon_soft_car;
        if ("window".equals(itemKey)) return R.drawable.theme_icon_soft_window;
        if ("light".equals(itemKey)) return R.drawable.theme_icon_soft_light;
        if ("fog".equals(itemKey)) return R.drawable.theme_icon_soft_fog;
        if ("hvac".equals(itemKey)) return R.drawable.theme_icon_soft_hvac;
        if ("temp".equals(itemKey)) return R.drawable.theme_icon_soft_temp;
        if ("fan".equals(itemKey)) return R.drawable.theme_icon_soft_fan;
        if ("steering".equals(itemKey)) return R.drawable.theme_icon_soft_steering;
        if ("seat".equals(itemKey)) return R.drawable.theme_icon_soft_seat;
        if ("home".equals(itemKey)) return R.drawable.theme_icon_soft_home;
        if ("suspension".equals(itemKey)) return R.drawable.theme_icon_soft_suspension;
        return R.drawable.theme_icon_soft_generic;
    }

    /**
     * Cyber icon table, used by the "glass_dark" skin and the Jesko family. Unknown keys fall back
     * to the cyber generic drawable.
     */
    private static int cyberIcon(String itemKey) {
        if ("generic".equals(itemKey)) return R.drawable.theme_icon_cyber_generic;
        if ("lingshi".equals(itemKey)) return R.drawable.theme_icon_cyber_lingshi;
        if ("dingding".equals(itemKey)) return R.drawable.theme_icon_cyber_dingding;
        if ("energy".equals(itemKey)) return R.drawable.theme_icon_cyber_energy;
        if ("drive".equals(itemKey)) return R.drawable.theme_icon_cyber_drive;
        if ("nav".equals(itemKey)) return R.drawable.theme_icon_cyber_nav;
        if ("volume".equals(itemKey)) return R.drawable.theme_icon_cyber_volume;
        if ("music".equals(itemKey)) return R.drawable.theme_icon_cyber_music;
        if ("play".equals(itemKey)) return R.drawable.theme_icon_cyber_play;
        if ("pause".equals(itemKey)) return R.drawable.theme_icon_cyber_pause;
        if ("record".equals(itemKey)) return R.drawable.theme_icon_cyber_record;
        if ("car".equals(itemKey)) return R.drawable.theme_icon_cyber_car;
        if ("window".equals(itemKey)) return R.drawable.theme_icon_cyber_window;
        if ("light".equals(itemKey)) return R.drawable.theme_icon_cyber_light;
        if ("fog".equals(itemKey)) return R.drawable.theme_icon_cyber_fog;
        if ("hvac".equals(itemKey)) return R.drawable.theme_icon_cyber_hvac;
        if ("temp".equals(itemKey)) return R.drawable.theme_icon_cyber_temp;
        if ("fan".equals(itemKey)) return R.drawable.theme_icon_cyber_fan;
        if ("steering".equals(itemKey)) return R.drawable.theme_icon_cyber_steering;
        if ("seat".equals(itemKey)) return R.drawable.theme_icon_cyber_seat;
        if ("home".equals(itemKey)) return R.drawable.theme_icon_cyber_home;
        if ("suspension".equals(itemKey)) return R.drawable.theme_icon_cyber_suspension;
        return R.drawable.theme_icon_cyber_generic;
    }

    /**
     * Lumen icon table, reached from resolveIcon only through the "glass_quiet" skin. Unknown keys
     * fall back to the lumen generic drawable.
     */
    private static int lumenIcon(String itemKey) {
        if ("generic".equals(itemKey)) return R.drawable.theme_icon_lumen_generic;
        if ("lingshi".equals(itemKey)) return R.drawable.theme_icon_lumen_lingshi;
        if ("dingding".equals(itemKey)) return R.drawable.theme_icon_lumen_dingding;
        if ("energy".equals(itemKey)) return R.drawable.theme_icon_lumen_energy;
        if ("drive".equals(itemKey)) return R.drawable.theme_icon_lumen_drive;
        if ("nav".equals(itemKey)) return R.drawable.theme_icon_lumen_nav;
        if ("volume".equals(itemKey)) return R.drawable.theme_icon_lumen_volume;
        if ("music".equals(itemKey)) return R.drawable.theme_icon_lumen_music;
        if ("play".equals(itemKey)) return R.drawable.theme_icon_lumen_play;
        if ("pause".equals(itemKey)) return R.drawable.theme_icon_lumen_pause;
        if ("record".equals(itemKey)) return R.drawable.theme_icon_lumen_record;
        if ("car".equals(itemKey)) return R.drawable.theme_icon_lumen_car;
        if ("window".equals(itemKey)) return R.drawable.theme_icon_lumen_window;
        if ("light".equals(itemKey)) return R.drawable.theme_icon_lumen_light;
        if ("fog".equals(itemKey)) return R.drawable.theme_icon_lumen_fog;
        if ("hvac".equals(itemKey)) return R.drawable.theme_icon_lumen_hvac;
        if ("temp".equals(itemKey)) return R.drawable.theme_icon_lumen_temp;
        if ("fan".equals(itemKey)) return R.drawable.theme_icon_lumen_fan;
        if ("steering".equals(itemKey)) return R.drawable.theme_icon_lumen_steering;
        if ("seat".equals(itemKey)) return R.drawable.theme_icon_lumen_seat;
        if ("home".equals(itemKey)) return R.drawable.theme_icon_lumen_home;
        if ("suspension".equals(itemKey)) return R.drawable.theme_icon_lumen_suspension;
        return R.drawable.theme_icon_lumen_generic;
    }

    /**
     * National icon table, reached only through iconFor when the skin normalizes to
     * "national_card". The two brand keys reuse the function icons instead of themed drawables.
     */
    private static int nationalIcon(String itemKey) {
        if ("generic".equals(itemKey)) return R.drawable.theme_icon_national_generic;
        if ("lingshi".equals(itemKey)) return functionIcon("lingshi");
        if ("dingding".equals(itemKey)) return functionIcon("dingding");
        if ("energy".equals(itemKey)) return R.drawable.theme_icon_national_energy;
        if ("drive".equals(itemKey)) return R.drawable.theme_icon_national_drive;
        if ("nav".equals(itemKey)) return R.drawable.theme_icon_national_nav;
        if ("volume".equals(itemKey)) return R.drawable.theme_icon_national_volume;
        if ("music".equals(itemKey)) return R.drawable.theme_icon_national_music;
        if ("play".equals(itemKey)) return R.drawable.theme_icon_national_play;
        if ("pause".equals(itemKey)) return R.drawable.theme_icon_national_pause;
        if ("record".equals(itemKey)) return R.drawable.theme_icon_national_record;
        if ("car".equals(itemKey)) return R.drawable.theme_icon_national_car;
        if ("window".equals(itemKey)) return R.drawable.theme_icon_national_window;
        if ("light".equals(itemKey)) return R.drawable.theme_icon_national_light;
        if ("fog".equals(itemKey)) return R.drawable.theme_icon_national_fog;
        if ("hvac".equals(itemKey)) return R.drawable.theme_icon_national_hvac;
        if ("temp".equals(itemKey)) return R.drawable.theme_icon_national_temp;
        if ("fan".equals(itemKey)) return R.drawable.theme_icon_national_fan;
        if ("steering".equals(itemKey)) return R.drawable.theme_icon_national_steering;
        if ("seat".equals(itemKey)) return R.drawable.theme_icon_national_seat;
        if ("home".equals(itemKey)) return R.drawable.theme_icon_national_home;
        if ("suspension".equals(itemKey)) return R.drawable.theme_icon_national_suspension;
        return R.drawable.theme_icon_national_generic;
    }

    /**
     * Mid-autumn icon table, reached only through iconFor when the skin normalizes to
     * "midautumn_card". As in the national table, the brand keys reuse the function icons.
     */
    private static int midautumnIcon(String itemKey) {
        if ("generic".equals(itemKey)) return R.drawable.theme_icon_midautumn_generic;
        if ("lingshi".equals(itemKey)) return functionIcon("lingshi");
        if ("dingding".equals(itemKey)) return functionIcon("dingding");
        if ("energy".equals(itemKey)) return R.drawable.theme_icon_midautumn_energy;
        if ("drive".equals(itemKey)) return R.drawable.theme_icon_midautumn_drive;
        if ("nav".equals(itemKey)) return R.drawable.theme_icon_midautumn_nav;
        if ("volume".equals(itemKey)) return R.drawable.theme_icon_midautumn_volume;
        if ("music".equals(itemKey)) return R.drawable.theme_icon_midautumn_music;
        if ("play".equals(itemKey)) return R.drawable.theme_icon_midautumn_play;
        if ("pause".equals(itemKey)) return R.drawable.theme_icon_midautumn_pause;
        if ("record".equals(itemKey)) return R.drawable.theme_icon_midautumn_record;
        if ("car".equals(itemKey)) return R.drawable.theme_icon_midautumn_car;
        if ("window".equals(itemKey)) return R.drawable.theme_icon_midautumn_window;
        if ("light".equals(itemKey)) return R.drawable.theme_icon_midautumn_light;
        if ("fog".equals(itemKey)) return R.drawable.theme_icon_midautumn_fog;
        if ("hvac".equals(itemKey)) return R.drawable.theme_icon_midautumn_hvac;
        if ("temp".equals(itemKey)) return R.drawable.theme_icon_midautumn_temp;
        if ("fan".equals(itemKey)) return R.drawable.theme_icon_midautumn_fan;
        if ("steering".equals(itemKey)) return R.drawable.theme_icon_midautumn_steering;
        if ("seat".equals(itemKey)) return R.drawable.theme_icon_midautumn_seat;
        if ("home".equals(itemKey)) return R.drawable.theme_icon_midautumn_home;
        if ("suspension".equals(itemKey)) return R.drawable.theme_icon_midautumn_suspension;
        return R.drawable.theme_icon_midautumn_generic;
    }

    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private CardMeta() {}
}
