/*
 * Applies rules specific to the "geely-8" car profile to function entries read from JSON. It
 * resolves a device code from nativeId or id, matches fixed feature-id and areaId pairs, and
 * substitutes fixed labels. For every other car, the matching rules return false and the label
 * methods return the given label, with null turned into an empty string.
 */
package com.lanvevio.jiplus;

import org.json.JSONObject;

public final class FunctionParser {
    private FunctionParser() {
    }

    public static final int FEATURE_ID_PRIMARY = 354419984;
    public static final int FEATURE_ID_AUTO_AC = 354419978;
    public static final int FEATURE_ID_SECONDARY = 354419974;
    public static final int FEATURE_ID_TERTIARY = 354419975;
    public static final int FEATURE_ID_BLOW_MODE = 356517121;
    /**
     * Semicolon-separated value=label pairs for airflow directions. getBlowModeLabel returns the
     * whole string.
     */
    public static final String LABEL_TABLE = "1=吹面;2=吹脚;3=吹脚+吹面;4=吹窗;5=吹面+吹窗;6=吹脚+吹窗";

    // For geely-8, the auto AC feature on areaId=1 gets a fixed label.
    public static String resolveAutoClimateLabel(String car, JSONObject obj, String rawLabel) {
        // The code comes from getDeviceCode, so for geely-8 a numeric nativeId takes precedence
        // over id. A null obj gives code 0 and area 0, which never matches.
        int id = getDeviceCode(car, obj);
        int area = obj == null ? 0 : obj.optInt("areaId", 0);
        if ("geely-8".equals(car) && id == FEATURE_ID_AUTO_AC && area == 1) return "自动空调";
        return rawLabel == null ? "" : rawLabel;
    }

    public static boolean matchesDeviceRule(String car, JSONObject obj) {
        if (!"geely-8".equals(car)) return false;
        if (obj == null) return false;
        int id = getDeviceCode(car, obj);
        int area = obj.optInt("areaId", 0);
        // Besides the pairs in matchesAreaRule, FEATURE_ID_PRIMARY on area 5 also matches.
        return matchesAreaRule(car, id, area) || (id == FEATURE_ID_PRIMARY && area == 5);
    }

    static boolean matchesAreaRule(String car, int id, int area) {
        if (!"geely-8".equals(car)) return false;
        if (id == FEATURE_ID_AUTO_AC && area == 4) return true;
        if (id == FEATURE_ID_SECONDARY && area == 117) return true;
        if (id == FEATURE_ID_TERTIARY && area == 117) return true;
        return false;
    }

    public static String getBlowModeLabel(String car, int id, int area, String path) {
        // A null path yields an empty string rather than null.
        if ("geely-8".equals(car) && id == FEATURE_ID_BLOW_MODE && area == 1) return LABEL_TABLE;
        return path == null ? "" : path;
    }

    public static int getDeviceCode(String car, JSONObject obj) {
        if (obj == null) return 0;
        if ("geely-8".equals(car)) {
            // The value is trimmed before parsing, so " 42 " gives 42. A blank or non-numeric
            // nativeId such as "x1" falls through to the "id" field, which defaults to 0.
            String nativeId = obj.optString("nativeId", "").trim();
            if (nativeId.length() > 0) {
                try { return Integer.parseInt(nativeId); } catch (NumberFormatException ignored) {}
            }
        }
        return obj.optInt("id", 0);
    }

}
