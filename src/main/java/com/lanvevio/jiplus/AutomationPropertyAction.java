/*
 * Stores a vehicle property write action and encodes it as PREFIX followed by JSON, which parse
 * reads back and toJson writes. toTarget builds the stored target from an EVCC property record and
 * accepts only writable, supported properties. validationError checks the stored target against a
 * newly read record and reports the first difference. toValue turns the text value into a typed
 * EvccValue. parse calls toValue, so an action that parses always has a value that converts.
 */
package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccValue;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class AutomationPropertyAction {
    /**
     * value holds the raw user text and is converted on demand by toValue. An empty label makes
     * describe show value instead.
     */
    final AutomationStore.PropertyRef target;
    final String vehicleName;
    final String value;
    final String label;

    AutomationPropertyAction(AutomationStore.PropertyRef target, String vehicleName, String value, String label) {
        this.target = target; this.vehicleName = vehicleName; this.value = value; this.label = label;
    }

    /**
     * This is a null-safe prefix test, so any string that does not start with PREFIX is treated as
     * a different kind of action.
     */
    static boolean isPropertyAction(String action) { return action != null && action.startsWith(PREFIX); }

    /**
     * Missing target, vehicle or value keys make getString throw, while an absent label becomes an
     * empty string. Targets that are local variables are rejected, as are vehicle names outside
     * 1–80 characters of [a-z0-9._-], empty values or values over 256 characters, and labels over
     * 200 characters.
     */
    static AutomationPropertyAction parse(String action) throws JSONException {
        if (!isPropertyAction(action)) throw new JSONException("不是车辆属性动作");
        JSONObject o = new JSONObject(action.substring(PREFIX.length()));
        AutomationPropertyAction parsed = new AutomationPropertyAction(AutomationStore.PropertyRef.parse(o.getJSONObject("target")),
                o.getString("vehicle"), o.getString("value"), o.optString("label"));
        if (DelayCodec.isLocalRef(parsed.target)) throw new JSONException("变量请使用设置变量动作，不能作为车辆属性写入");
        if (!parsed.vehicleName.matches("[a-z0-9._-]{1,80}") || parsed.value.isEmpty() || parsed.value.length() > 256
                || parsed.label.length() > 200) throw new JSONException("车辆动作参数无效");
        // The conversion runs only as a check: for example, value "abc" with an INT32 target fails
        // here, and the error is rethrown as JSONException so parse fails with a single exception
        // type.
        try { parsed.toValue(); } catch (IllegalArgumentException e) { throw new JSONException(e.getMessage()); }
        return parsed;
    }

    /**
     * The record must be present with status OK or AVAILABLE and writable access. Its normalized
     * source must be in the allowed list and match resolvedSource, and its data type must
     * normalize to one of the five supported types; otherwise an IllegalArgumentException with a
     * readable message is thrown.
     */
    static AutomationStore.PropertyRef toTarget(EvccPropertyRecord record) {
        if (record == null || record.descriptor == null) throw new IllegalArgumentException("EVCC 未返回属性描述");
        if (!"OK".equals(record.status) && !"AVAILABLE".equals(record.status))
            throw new IllegalArgumentException("属性暂不可用：" + record.status);
        EvccPropertyDescriptor d = record.descriptor;
        if (!isWritable(d.access)) throw new IllegalArgumentException("这项属性只读，不能设置");
        if (!Arrays.asList("VHAL", "ECARX_VHAL", "APVP", "VEHICLE_AIDL", "CAPI", "ADAPT_API").contains(AdaptApiNames.normalizeAdaptApi(d.source)) ||
                !AdaptApiNames.isSameAdaptApi(d.source, record.resolvedSource)) throw new IllegalArgumentException("属性来源未确认，暂不能设置");
        if (!Arrays.asList("BOOLEAN", "INT32", "LONG", "DOUBLE", "STRING").contains(normalizeDataType(d.dataType)))
            throw new IllegalArgumentException("暂不支持此属性的数据类型：" + d.dataType);
        AutomationStore.PropertyRef target = new AutomationStore.PropertyRef();
        target.source = AdaptApiNames.normalizeAdaptApi(d.source);
        target.id = d.canonicalId;
        target.area = d.areaId;
        target.name = d.name;
        target.dataType = d.dataType;
        target.descriptorType = true;
        List<String> enumOptions = d.enumOptions;
        // Enum options are copied into extraValues, so later changes to the descriptor list do not
        // affect the target.
        if (enumOptions != null) target.extraValues.addAll(enumOptions);
        // Only a description containing CJK text is used as the display name
        if (d.description != null && d.description.matches(".*[\\u4e00-\\u9fff].*"))
            target.displayName = d.description.length() > 80 ? d.description.substring(0, 80) : d.description;
        return target;
    }

    /**
     * Writes the same four keys that parse reads, so toJson and parse round-trip.
     */
    String toJson() throws JSONException {
        return PREFIX + new JSONObject().put("target", target.toJson()).put("vehicle", vehicleName)
                .put("value", value).put("label", label);
    }

    /**
     * Returns an empty string when the target still matches, and otherwise the message for the
     * first failed check. The checks run in order: record present, status, then id, area and both
     * sources, then data type, then write access.
     */
    String validationError(EvccPropertyRecord r) {
        if (r == null || r.descriptor == null) return "EVCC 未返回属性，请连接后重试";
        if (!"OK".equals(r.status) && !"AVAILABLE".equals(r.status)) return "本车属性暂不可用：" + r.status;
        EvccPropertyDescriptor d = r.descriptor;
        if (d.canonicalId != target.id || d.areaId != target.area ||
                !AdaptApiNames.isSameAdaptApi(target.source, d.source) ||
                !AdaptApiNames.isSameAdaptApi(target.source, r.resolvedSource)) return "属性来源或区域已变化，请重新导入核对";
        // Both sides are normalized, so a stored "INT" and a reported "INT32" count as the same
        // type.
        if (!normalizeDataType(d.dataType).equals(normalizeDataType(target.dataType))) return "属性类型已变化，请重新导入核对";
        if (!isWritable(d.access)) return "本车未开放这项属性的写入权限";
        return "";
    }

    String describe() { return PropertyHelper.describeField(target) + "设为" + (label.isEmpty() ? value : label); }

    EvccValue toValue() { return toEvccValue(value, target.dataType); }

    /**
     * Matching ignores case, and null becomes an empty string. Aliases collapse to five names,
     * with ENUM counted as INT32: "float" gives "DOUBLE", while an unknown type such as "short"
     * comes back as "SHORT" and is rejected later.
     */
    static String normalizeDataType(String raw) {
        String t = raw == null ? "" : raw.toUpperCase(Locale.ROOT);
        if (Arrays.asList("BOOL", "BOOLEAN").contains(t)) return "BOOLEAN";
        if (Arrays.asList("INT", "INTEGER", "INT32", "ENUM").contains(t)) return "INT32";
        if (Arrays.asList("INT64", "LONG").contains(t)) return "LONG";
        if (Arrays.asList("FLOAT", "DOUBLE").contains(t)) return "DOUBLE";
        return t;
    }

    /**
     * Numbers and booleans are parsed from the trimmed text, but STRING keeps the untrimmed value.
     * INT32 uses Integer.parseInt, so "3000000000" fails even though the result is stored as a
     * long. Parse failures become IllegalArgumentException.
     */
    static EvccValue toEvccValue(String value, String rawType) {
        String type = normalizeDataType(rawType);
        String text = value.trim();
        try {
            if ("BOOLEAN".equals(type)) {
                if ("true".equalsIgnoreCase(text) || "1".equals(text)) return EvccValue.ofBoolean(true);
                if ("false".equalsIgnoreCase(text) || "0".equals(text)) return EvccValue.ofBoolean(false);
                throw new IllegalArgumentException("开关值必须为 true、false、1 或 0");
            }
            if ("INT32".equals(type)) return EvccValue.ofLong(Integer.parseInt(text));
            if ("LONG".equals(type)) return EvccValue.ofLong(Long.parseLong(text));
            if ("DOUBLE".equals(type)) {
                double number = Double.parseDouble(text);
                // Double.parseDouble accepts "NaN" and "Infinity", so they are rejected
                // explicitly. A raw type of FLOAT also rejects values beyond the float range:
                // "1e39" fails for FLOAT but passes for DOUBLE.
                if (Double.isNaN(number) || Double.isInfinite(number) ||
                        ("FLOAT".equalsIgnoreCase(rawType) && Math.abs(number) > Float.MAX_VALUE))
                    throw new IllegalArgumentException("数值超出属性范围");
                return EvccValue.ofDouble(number);
            }
            if ("STRING".equals(type))
                return new EvccValue("STRING", value, null, null, null, value, value, true, "AVAILABLE", 0L);
        } catch (NumberFormatException e) { throw new IllegalArgumentException("填写的值与本车属性类型不符"); }
        // This is reached only when the normalized type is none of the five handled above.
        throw new IllegalArgumentException("暂不支持此属性的数据类型：" + rawType);
    }

    /**
     * Matching ignores case and accepts any of the listed spellings; a null access value is never
     * writable.
     */
    static boolean isWritable(String access) {
        String a = access == null ? "" : access.toUpperCase(Locale.ROOT);
        return Arrays.asList("W", "RW", "WRITE", "READ_WRITE", "READWRITE").contains(a);
    }

    static final String PREFIX = "automation-property:";
}
