/*
 * Turns raw vehicle identifiers, property records and state values into display text. A static
 * table maps uppercase raw codes to labels, and lookupLabel consults it by exact key first, then
 * by any key contained in the input. resolveName and describeProperty choose between a Chinese
 * description, a Chinese name, a table label and raw text in a fixed priority. translateValue maps
 * known enum tokens, and isUnknownState flags states to treat as untrustworthy.
 */
package com.lanvevio.jiplus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 车端功能名、数值显示名的翻译集中地。
 * 也负责「字段名」识别，把英文字段显示成中文，不让 name、nativeId
 * 这类原始值直接漏到界面。
 */
public final class VehicleLabels {
    /**
     * Keys must be uppercase, because lookupLabel uppercases its input before matching.
     */
    private static final Map<String, String> labels = new HashMap<String, String>();

    static {
        // 车端原始标识到中文名的对照表。
        putLabel("HVAC_TEMPERATURE_SET", "空调温度");
        putLabel("HVAC_FAN_SPEED", "空调风量");
        putLabel("HVAC_POWER_ON", "空调电源");
        putLabel("HAZARD_LIGHTS_SWITCH", "双闪灯");
        putLabel("FOG_LIGHTS_SWITCH", "雾灯");
        putLabel("DRIVE_MODE", "驾驶模式");
        putLabel("DM_FUNC_DRIVE_MODE_SELECT", "驾驶模式");
        putLabel("SEAT_VENTILATION_LEVEL", "座椅通风");
        putLabel("SEAT_HEATING_LEVEL", "座椅加热");
        putLabel("HVAC_FUNC_SEAT_MASSAGE_SWITCH", "座椅按摩");
        putLabel("HVAC_SEAT_MASSAGE", "座椅按摩");
        putLabel("WINDOW_POSITION", "车窗位置");
        putLabel("WINDOW_SWITCH", "车窗开关");
        putLabel("AUDIO_VOLUME", "音量");
        putLabel("MEDIA_VOLUME", "媒体音量");
        putLabel("MUTE", "静音");
    }

    private static String trimOrEmpty(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * A text counts as Chinese if any character falls in U+3400 to U+9FFF (CJK Extension A and the
     * unified ideographs). Chinese punctuation alone does not count, and null gives false.
     */
    public static boolean containsChinese(String text) {
        if (text == null) {
            return false;
        }
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (ch >= 0x3400 && ch <= 0x9fff) {
                return true;
            }
        }
        return false;
    }

    /** 整体保住车端中文名，然后只回退到本地翻译，最后才展示原始标识。 */
    public static String resolveName(String rawName, String nativeId, String fallbackId, String description) {
        String desc = trimOrEmpty(description);
        String n = trimOrEmpty(rawName);
        // 有中文说明、而名字是原始码或非中文时，用中文说明。
        if (containsChinese(desc) && (isRawCode(n) || isRotateDescription(n) || !containsChinese(n))) {
            return desc;
        }
        // Step 2: a Chinese name that is neither raw-looking nor an instruction is kept.
        if (containsChinese(n) && !isRawCode(n) && !isRotateDescription(n)) {
            return n;
        }
        // Step 3: the table label for nativeId, else the one for fallbackId.
        String found = lookupLabel(nativeId);
        if (found.length() == 0) {
            found = lookupLabel(fallbackId);
        }
        if (found.length() > 0) {
            return containsChinese(desc)
                    && (desc.contains("主驾") || desc.contains("副驾"))
                    ? desc : found;
        }
        // Step 4: raw text in the order name, nativeId, description, then a fixed default.
        if (n.length() > 0) {
            return n;
        }
        String id = trimOrEmpty(nativeId);
        if (id.length() > 0) {
            return id;
        }
        return desc.length() > 0 ? desc : "EVCC 属性";
    }

    /** 优先展示 description；没有中文说明时才回退到内置名称或原始标识。 */
    public static String describeProperty(JSONObject item) {
        // Priority: Chinese description, table label of name, table label of nativeId, any
        // description, name, then a default carrying the id, where optLong gives 0 when id is
        // absent.
        if (item == null) {
            return "EVCC 属性";
        }
        String description = trimOrEmpty(item.optString("description", ""));
        if (containsChinese(description)) {
            return description;
        }

        String name = trimOrEmpty(item.optString("name", ""));
        String nameLabel = lookupLabel(name);
        if (nameLabel.length() > 0) {
            return nameLabel;
        }

        String nativeId = trimOrEmpty(item.optString("nativeId", ""));
        String nativeLabel = lookupLabel(nativeId);
        if (nativeLabel.length() > 0) {
            return nativeLabel;
        }
        if (description.length() > 0) {
            return description;
        }
        if (name.length() > 0) {
            return name;
        }
        return "EVCC 属性 " + item.optLong("id");
    }

    /** 功能的显示名：特殊动作走专用命名，否则用功能名，最后回退到标识翻译。 */
    public static String functionLabel(FunctionCatalog.Binding binding) {
        if (binding == null) {
            return "未命名功能";
        }
        String label = trimOrEmpty(binding.title);
        // LightHelper names supported actions from the action and title. Other bindings use the
        // title, or else resolveName with only nativeName, which tries the table and then the raw
        // nativeName.
        if (AccountStore.isSupportedAction(binding.action)) {
            return LightHelper.resolveEffectName(binding.action, label);
        }
        return label.length() > 0 ? label : resolveName("", binding.nativeName, "", "");
    }

    /**
     * Matches names that read as usage instructions rather than a function name; resolveName
     * treats them like raw codes.
     */
    public static boolean isRotateDescription(String name) {
        if (name == null) return false;
        if (name.length() == 0) return false;
        return name.startsWith("旋转") || name.contains("拧旋钮")
                || name.contains("切换：") || name.contains("切换:")
                || name.contains("点选即可") || name.startsWith("系统动作");
    }

    /** 识别原始码风格的名字（下划线、FUNC_、车位后缀等），避免原始 EVCC name 漏到界面。 */
    public static boolean isRawCode(String name) {
        // Null and empty count as raw, so resolveName's step 1 prefers a Chinese description when
        // the name is missing; any underscore also counts.
        if (name == null) return true;
        if (name.length() == 0) return true;
        return name.contains("(FL)") || name.contains("(FR)")
                || name.contains("(RL)") || name.contains("(RR)")
                || name.contains("开关功能") || name.contains("_")
                || name.contains("FUNC_");
    }

    private static String lookupLabel(String raw) {
        // Input is trimmed and uppercased, so " hvac_fan_speed" hits HVAC_FAN_SPEED exactly, while
        // HVAC_FAN_SPEED_REAR falls to the containment scan.
        String key = trimOrEmpty(raw).toUpperCase(Locale.US);
        if (key.length() == 0) {
            return "";
        }
        String direct = labels.get(key);
        if (direct != null) {
            return direct;
        }
        // HashMap iteration order is unspecified, so when several keys occur in the input the
        // label returned is not fixed. DM_FUNC_DRIVE_MODE_SELECT_X contains two keys, which here
        // share one label.
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            if (key.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        return "";
    }

    private static void putLabel(String code, String label) {
        labels.put(code, label);
    }

    /** unknown/moving/保留等不可信状态。 */
    public static boolean isUnknownState(String stateKey, String displayValue) {
        // Key and value are joined with a space and lowercased, so a marker in either part matches
        // as a substring anywhere. For example, key window with value PosnUkwn gives true.
        String text = ((stateKey == null ? "" : stateKey) + " "
                + (displayValue == null ? "" : displayValue)).toLowerCase(Locale.US);
        return text.contains("posnukwn") || text.contains("unknown") || text.contains("ukwn")
                || text.contains("resd") || text.contains("movg") || text.contains("moving")
                || text.contains("undef") || text.contains("保留") || text.contains("未知")
                || text.contains("运动中") || text.contains("timeout") || text.contains("超时");
    }

    /** 只翻译明确的枚举值，其余原样返回；支持 key=value / key:value。 */
    public static String translateValue(String raw) {
        String v = trimOrEmpty(raw);
        if (v.length() == 0) {
            return v;
        }
        // Splits at the first '=', or if there is none at the first ':'; a separator at position 0
        // is not split. The right side is translated recursively and ':' becomes '=', so "mode:
        // off" gives "mode=" plus the OFF label.
        int eq = v.indexOf('=');
        if (eq < 0) {
            eq = v.indexOf(':');
        }
        if (eq > 0) {
            String left = v.substring(0, eq).trim();
            return (left.length() == 0 ? "" : left + "=")
                    + translateValue(v.substring(eq + 1).trim());
        }
        String u = v.toUpperCase(Locale.US);
        if ("ON".equals(u) || "TRUE".equals(u) || "PSD".equals(u)) return "开启";
        if ("OFF".equals(u) || "FALSE".equals(u) || "NOTPSD".equals(u)
                || "NOT_PSD".equals(u) || "CLSFULL".equals(u) || "CLOSE".equals(u)
                || "CLOSED".equals(u) || "FULLCLOSE".equals(u)) return "关闭";
        if ("OPENFULL".equals(u) || "OPEN".equals(u) || "FULLYOPEN".equals(u)) return "全开";
        // The text after PERCOPEN is appended with % and is not checked: PercOpen50 gives 50%, and
        // bare PERCOPEN gives a fixed label.
        if (u.startsWith("PERCOPEN")) {
            String pct = u.substring(8);
            return pct.length() == 0 ? "开" : pct + "%";
        }
        if ("POSNUKWN".equals(u) || "UNKNOWN".equals(u) || "UKWN".equals(u)) return "未知";
        if ("MOVG".equals(u) || "MOVING".equals(u)) return "运动中";
        if (u.startsWith("RESD")) return "保留";
        if ("IDLE".equals(u)) return "空闲";
        if ("PAUSE".equals(u)) return "暂停";
        if ("FRONT_LEFT".equals(u) || "DRIVER".equals(u)) return "主驾";
        if ("FRONT_RIGHT".equals(u) || "PASSENGER".equals(u)) return "副驾";
        if ("REAR_LEFT".equals(u)) return "左后座";
        if ("REAR_RIGHT".equals(u)) return "右后座";
        // Unmatched values come back trimmed but in their original case.
        return v;
    }

    private VehicleLabels() {
    }
}
