package com.lanvevio.jiplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Holds static tables of theme and style options and wraps the "startx_store" preferences. The
 * constructor decides which copy of that store is used.
 */
public final class DeviceRepository {
    public static final String NATIONAL_LYNK_Z10 = "national_lynk_z10";
    public static final String NATIONAL_LYNK07_SKIN = "national_lynk07";
    public static final String NATIONAL_LYNK06_SKIN = "national_lynk06";
    public static final String SIDANDE_COLOR_KEY = "SIDANDE_COLOR";
    public static final String CLASSIC_STYLE = "classic";
    public static final int LAYOUT_MODE_COUNT_B = 12;
    public static final int DEFAULT_DELAY_MS = 200;
    public static final String SELECTOR_KEY = "SELECTOR";
    public static final String EVCC_KEY = "evcc";
    public static final String BUGATTI = "bugatti";
    public static final String DARK_MODE = "dark";
    public static final String BRAND_KOENIGSEGG_JESKO = "koenigsegg_jesko";
    public static final String NATIONAL_GALAXY_L7_SKIN = "national_galaxy_l7";

    public static final class DeviceInfo {
        public String mac;
        public String name;
        public String kind;
        public String firmware;
        public String brand;
        public String deviceId;

        public DeviceInfo(String mac, String name, String kind, String firmware, String brand) {
            this.mac = normalizeKey(mac);
            this.name = name == null ? "" : name.trim();
            // A null or empty kind becomes "knob".
            this.kind = kind != null && kind.length() != 0 ? kind : "knob";
            this.firmware = firmware == null ? "" : firmware.trim();
            // The brand is guessed from the trimmed name and the defaulted kind, so those two
            // fields must be assigned before this line.
            this.brand = brand != null && brand.length() != 0 ? brand : guessBrand(this.name, this.kind);
            // deviceId comes from the normalized mac, not from the raw argument.
            this.deviceId = toBleName(this.mac);
        }
    }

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
     * Same length (24) as THEME_LABELS_CARD, so entries line up by index. Add or remove entries in
     * both arrays together.
     */
    public static final String[] THEME_IDS = {"classic", "neon_glass", "soft_cockpit", "cyber_metal", "lumen_flow",
            "aurora_life", "goddess_card", "glass_light", "glass_dark", "glass_quiet", "night_function",
            "chroma_control", "midautumn_card", "national_card", "dusk_gold", "cream_sun", "glacier_realm", "champagne",
            "mocha_leather", "peach_coral", "graphite_biz", "matcha_breeze", "sakura_bloom", "nebula_space"};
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
     * Same length (20) as THEME_DESCRIPTIONS, so entries line up by index.
     */
    public static final String[] SKINS = {"night_pro", "gold_pro", "luxe", "easy", "glow", "mist", "carbon", "neon_pro",
            "cream_pro", "mint", "midautumn", "national", "sunset", "sakura", "nebula", "matcha", "glacier", "graphite",
            "mocha", "peach"};
    public static final String[] THEME_DESCRIPTIONS = {"\u591c\u822a\u9ad8\u7ea7", "\u938f\u91d1\u9ad8\u7ea7",
            "\u8f7b\u5962\u8d28\u611f", "\u7b80\u5355\u4ece\u5bb9", "\u591c\u95f4\u6c1b\u56f4",
            "\u6d45\u8272\u6781\u7b80", "\u8fd0\u52a8\u78b3\u9ed1", "\u9752\u9713\u9ad8\u7ea7",
            "\u6696\u9633\u5976\u6cb9", "\u8584\u8377\u9752\u91ce", "\u4e2d\u79cb\u00b7\u6708\u591c\u91d1\u6842",
            "\u56fd\u5e86\u00b7\u5c71\u6cb3\u6b63\u7ea2", "\u665a\u971e\u843d\u65e5", "\u6a31\u82b1\u521d\u7efd",
            "\u6df1\u7a7a\u661f\u4e91", "\u62b9\u8336\u521d\u96ea", "\u51b0\u5ddd\u84dd\u8c03",
            "\u77f3\u58a8\u5546\u52a1", "\u6469\u5361\u76ae\u9769", "\u871c\u6843\u73ca\u745a"};
    /**
     * FOCUS_STYLE_LABELS and FOCUS_STYLE_DESCRIPTIONS also have seven entries each and line up
     * with these ids by position.
     */
    public static final String[] FOCUS_STYLE_IDS = {"focus", "bar", "dock", "rail", "hud", "arc", "ring"};
    public static final String[] FOCUS_STYLE_LABELS = {"\u4e2d\u7f6e\u7126\u70b9\u5361\u7247", "\u9876\u90e8\u529f\u80fd\u6a2a\u6761",
            "\u5e95\u90e8 Dock", "\u53f3\u4fa7\u7ad6\u8f68", "\u8ff7\u4f60\u89d2\u6807",
            "\u5e95\u90e8\u6247\u533a\u76d8", "\u73af\u5f62\u6247\u533a\u76d8"};
    public static final String[] FOCUS_STYLE_DESCRIPTIONS = {"\u5c4f\u5e55\u6b63\u4e2d\u5927\u6c14\u663e\u793a\uff0c\u9002\u5408\u5f00\u8f66\u626b\u4e00\u773c",
            "\u9876\u90e8\u80f6\u56ca\u6761\u6a2a\u6392\uff0c\u9002\u5408\u6d4f\u89c8\u591a\u9879",
            "\u8d34\u5e95\u8fb9\uff0c\u5c11\u6321\u5bfc\u822a\u4e2d\u533a",
            "\u8d34\u53f3\u7f18\u7ad6\u6392\uff0c\u8d85\u5bbd\u5c4f\u7559\u5730\u56fe",
            "\u89d2\u843d\u5c0f\u80f6\u56ca\uff0c\u5e95\u677f\u914d\u8272\u9ed8\u8ba4\u4e3a Flyme \u84dd\u5e95\uff0c\u53ef\u81ea\u884c\u6539",
            "\u5524\u9192\u540e\u53ea\u4eae\u8d34\u5e95\u7684\u5f53\u524d\u6247\u533a\uff0c\u62e7\u4e00\u4e0b\u4e0b\u4e00\u5757\u8f6c\u4e0a\u6765",
            "\u5524\u9192\u540e\u53ea\u4eae\u6b63\u524d\u90a3\u4e00\u5757\uff0c\u62e7\u52a8\u5e26\u7740\u4e0b\u4e00\u5757\u8f6c\u8fdb\u89c6\u91ce"};
    public static final String[] STROKE_WEIGHTS = {"slim", "standard", "bold"};
    public static final String[] BAR_WIDTH_LABELS = {"\u7ec6\u4e00\u70b9", "\u9002\u4e2d", "Flyme \u7c97\u84dd"};
    public static final String[] BAR_WIDTH_DESCRIPTIONS = {"\u7ea6 56dp\uff0c\u4ecd\u662f\u7c97\u586b\u5145\u6761",
            "\u7ea6 72dp\uff0c\u4e2d\u7b49\u7c97\u7ec6",
            "\u9ed8\u8ba4 \u00b7 \u7ea6 88dp\uff0c\u5bf9\u9f50\u8f66\u673a\u97f3\u91cf\u7c97\u84dd\u6761"};
    /**
     * THEME_LABELS and TINT_MODE_DESCRIPTIONS also have four entries each and line up with these
     * names by position.
     */
    public static final String[] MODE_NAMES = {"light", "dark", "flyme", "auto"};
    public static final String[] THEME_LABELS = {"\u6d45\u8272\u5361\u7247", "\u6df1\u8272\u70df\u73bb", "Flyme \u84dd\u5e95",
            "\u8ddf\u968f\u663c\u591c"};
    public static final String[] TINT_MODE_DESCRIPTIONS = {"\u767d\u5e95\u9ed1\u5b57\uff0c\u8d34\u8fd1 Flyme \u767d\u5929\u5361\u7247",
            "\u6df1\u5e95\u767d\u5b57\uff0c\u538b\u5728\u5730\u56fe\u4e0a\u66f4\u4e0d\u5bb9\u6613\u7cca",
            "Flyme Auto \u84dd\u5e95\u767d\u5b57\uff0c\u89d2\u6807\u3001\u7126\u70b9\u5361\u7247\u90fd\u80fd\u7528",
            "\u767d\u5929\u6d45\u8272\u3001\u591c\u665a\u70df\u73bb\uff0c\u8ddf\u8f66\u673a\u4e3b\u9898\u8d70"};
    /**
     * CARD_STYLE_LABELS and CARD_STYLE_DESCRIPTIONS also have six entries each and line up with
     * these ids by position.
     */
    public static final String[] CARD_STYLE_IDS = {"flat", "outline", "glow", "glass", "gradient", "soft"};
    public static final String[] CARD_STYLE_LABELS = {"\u6241\u5e73\u786c\u6717", "\u6de1\u63cf\u8fb9", "\u9009\u4e2d\u63d0\u4eae",
            "\u73bb\u7483\u78e8\u7802", "\u6e10\u53d8\u9ad8\u7ea7", "\u67d4\u548c\u80f6\u56ca"};
    public static final String[] CARD_STYLE_DESCRIPTIONS = {"\u5b9e\u5fc3\u5e95 \u00b7 \u5bf9\u6bd4\u6700\u5f3a\uff0c\u767d\u5929\u4e5f\u597d\u8ba4",
            "\u7ec6\u767d\u8fb9\u52fe\u8f6e\u5ed3\uff0c\u5757\u66f4\u6e05\u6670",
            "\u9009\u4e2d\u7565\u4eae + \u67d4\u548c\u5916\u6655\uff0c\u4eea\u5f0f\u611f",
            "\u534a\u900f\u660e\u78e8\u7802\u611f\uff08\u4ecd\u7528\u4e0d\u900f\u5b57\u8272\uff09",
            "\u9009\u4e2d\u84dd\u6e10\u53d8\uff0c\u504f\u9ad8\u7ea7\u611f",
            "\u66f4\u5927\u5706\u89d2 \u00b7 \u67d4\u548c\u7070\uff0c\u504f\u8212\u9002"};
    private String cachedCursorJson;
    private JSONObject cachedCursor;
    private boolean cursorDirty;
    private final Context context;
    private final SharedPreferences prefs;

    public DeviceRepository(Context context) {
        // Only the application context is kept, so the repository holds no reference to the
        // caller's context.
        this.context = context.getApplicationContext();
        // The startup backup and cache sync run before the store is chosen. Migration and default
        // handling below happen only when the backup reports done.
        boolean backupDone = AppInitializer.runStartupBackup(this.context);
        VehicleCatalogCache.syncVehicleCache(this.context);
        Context storageContext = deviceProtectedContext(this.context);
        // freshStore is read before any migration copies values, so it tells whether both stores
        // were empty at start. Read after migratePreferences, it would see the copied data
        // instead.
        boolean freshStore = storageContext.getSharedPreferences("startx_store", 0).getAll().isEmpty() && this.context.getSharedPreferences("startx_store", 0).getAll().isEmpty();
        if (backupDone) {
            migratePreferences(this.context, storageContext);
        }

        SharedPreferences storagePrefs = storageContext.getSharedPreferences("startx_store", 0);
        // With no completed startup backup, an empty store from deviceProtectedContext falls back
        // to the app context's store. Otherwise the former is used even when it is empty.
        this.prefs = !backupDone && storagePrefs.getAll().isEmpty() ? this.context.getSharedPreferences("startx_store", 0) : storagePrefs;
        // On a fresh install with no stored function list, allow the menu bootstrap once.
        if (backupDone && freshStore && !this.context.getSharedPreferences("startx_funcs", 0).contains("list")) {
            try {
                PackageInfo pi = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
                // Equal install and update times mean the app was never updated since install, so
                // an upgraded install never gets the bootstrap flag. If getPackageInfo throws, the
                // flag is simply not set.
                if (pi.firstInstallTime == pi.lastUpdateTime) {
                    // commit() writes synchronously, so the flag is on disk before the constructor
                    // returns.
                    this.prefs.edit().putBoolean("menu_bootstrap_allowed", true).commit();
                }
            } catch (Exception ignored) {}
        }
        if (backupDone) {
            // migrateDefaults gets the freshStore value taken before migration, not the state
            // after copying.
            this.migrateDefaults(freshStore);
        }
    }

    public static boolean isPremiumTheme(String id) {
        return isVehicleSkin(id) || isBrandSkin(id);
    }

    public static boolean isSceneId(String id) {
        // The prefix "scene:" is six characters, so at least one character must follow it:
        // "scene:" is false, "scene:x" is true.
        return id != null && id.startsWith("scene:") && id.length() > 6;
    }

    static boolean isNightMode(Context context) {
        // Starts as night, so a null context or any failure reading the configuration reports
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
        // Unlike isSceneId, a bare "var:" with nothing after it still counts.
        return id != null && id.startsWith("var:");
    }

    static List<FlowRule> findRules(List<FlowRule> rules, String query, String deviceKey, String scope, boolean scoped) {
        List<FlowRule> deviceRules = new ArrayList<>();
        List<FlowRule> genericRules = new ArrayList<>();
        for (FlowRule rule : rules) {
            // When scoped, only rules whose scope equals a non-empty scope are kept, so a null or
            // empty scope drops every rule. When not scoped, only rules with an empty scope are
            // kept. rule.scope and rule.deviceKey must be non-null here.
            if (scoped ? scope == null || scope.length() == 0 || !scope.equals(rule.scope) : rule.scope.length() > 0) {
                continue;
            }
            if (rule.deviceKey.length() == 0) {
                genericRules.add(rule);
                continue;
            }
            // Rules bound to a different device are dropped outright, not treated as generic.
            if (rule.deviceKey.equals(normalizeKey(deviceKey))) {
                deviceRules.add(rule);
            }
        }
        // Rules bound to the device win; otherwise fall back to unbound ones
        List<FlowRule> matched = filterRules(deviceRules, query, deviceKey, scope);
        return matched.isEmpty() ? filterRules(genericRules, query, deviceKey, scope) : matched;
    }

    private static String joinNonEmpty(List<String> items) {
        StringBuilder builder = new StringBuilder();
        if (items != null) {
            for (String item : items) {
                // Null and empty items are skipped without leaving an empty slot: ["a", "", null,
                // "b"] gives "a,b". A null list gives "".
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

    static boolean isEightKeyModel(String model, String name) {
        boolean known = "mijia_mesh_generic".equals(model);
        boolean result = true;
        // The two listed model ids always return true. Any other model depends on the name
        // containing either marker substring. A null name is treated as empty and gives false.
        if (!known && !"debroglie_wjwx8".equals(model)) {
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
        // Device-protected storage exists from API 24. Below that, or when both contexts are the
        // same object, nothing is copied and no flag is written.
        if (Build.VERSION.SDK_INT >= 24 && target != source) {
            try {
                SharedPreferences targetPrefs = target.getSharedPreferences("startx_store", 0);
                // The done flag lives in the target store, so once it is set no later call copies
                // again.
                if (targetPrefs.getBoolean("prefs_migrated_de", false)) {
                    return;
                }
                SharedPreferences sourcePrefs = source.getSharedPreferences("startx_store", 0);
                SharedPreferences.Editor editor = targetPrefs.edit();
                // Values are copied only into an empty target, so existing target values are never
                // overwritten. An empty source copies nothing.
                if (!sourcePrefs.getAll().isEmpty() && targetPrefs.getAll().isEmpty()) {
                    for (Map.Entry<String, ?> entry : sourcePrefs.getAll().entrySet()) {
                        // Only Boolean, Integer, Long, Float and String values are carried over.
                        // Any other stored type stays behind.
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
                // The flag is set even when nothing was copied, and it goes out in the same editor
                // as the copied values. If anything throws before this line, the flag stays unset
                // and the next call tries again.
                editor.putBoolean("prefs_migrated_de", true).apply();
            } catch (Throwable ignored) {}
        }
    }

    private boolean hasFunctionOverride(String key) {
        return this.prefs.getString("selector_function_overrides" + this.deviceSuffix(key), "").length() == 0 || this.parseFunctionOverride(key) != null;
    }
}
