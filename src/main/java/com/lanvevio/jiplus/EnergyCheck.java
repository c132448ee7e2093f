/*
 * Turns MIoT device spec JSON into saved property conditions, checks those conditions and device
 * readings against the stored configuration, and wraps readings into evcc property records.
 * buildProperties writes an 11-key JSON config into each condition's mijia field and derives its
 * id, data type and unit from that config. parseConfig later requires the config to keep exactly
 * that shape and the derived fields to still match it, and loadOptions, validateValue, buildRecord
 * and validateCondition all go through it. Readings are stamped with nowMillis and judged by
 * isRecordFresh, so both must use that same clock.
 */
package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccValue;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 米家状态专属校验。 */
final class EnergyCheck {
    static final String PLATFORM_NAME = "MIJIA";
    /**
     * Readings older than 8 seconds, measured with nowMillis, are treated as stale by
     * isRecordFresh.
     */
    static final long MAX_RECORD_AGE_MS = 8_000L;

    static boolean isMiotConfig(AutomationStore.PropertyRef condition) {
        return condition != null && PLATFORM_NAME.equals(condition.source);
    }

    /**
     * Milliseconds from the monotonic nanoTime clock, not wall-clock time, so the result only
     * means something when subtracted from another nowMillis value.
     */
    static long nowMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * The descriptor is always built from the condition. The value is filled only when the caller
     * passed no error and validateValue accepts the reading; otherwise the record carries status
     * ERROR and the error text. Numbers are turned into text through BigDecimal, so 25.50 becomes
     * "25.5" and 100.0 becomes "100".
     */
    static EvccPropertyRecord buildRecord(AutomationStore.PropertyRef condition, Object value,
                                          long observedAt, String error) {
        EvccPropertyDescriptor descriptor = new EvccPropertyDescriptor(PLATFORM_NAME,
                condition.id, condition.mijia, null, "", condition.name,
                "米家云端状态", "米家设备", "", 0, "", condition.dataType,
                "R", "ON_DEMAND", condition.extraValues, "", 1L);
        EvccValue mappedValue = null;
        if (error == null) {
            // The mismatch message is set first because any exception from validation or
            // conversion is swallowed below; the message is cleared only after the value has been
            // built.
            error = "米家设备返回值与保存的状态类型不一致";
            try {
                Object validated = validateValue(condition, value);
                boolean logical = validated instanceof Boolean;
                String text = logical ? validated.toString() : new BigDecimal(validated.toString()).stripTrailingZeros().toPlainString();
                mappedValue = new EvccValue(condition.dataType, null, null,
                        logical ? null : ((Number) validated).doubleValue(),
                        logical ? (Boolean) validated : null, text, text,
                        true, "AVAILABLE", observedAt);
                error = null;
            } catch (Exception ignored) {
            }
        }
        return new EvccPropertyRecord("", condition.toSelector(), PLATFORM_NAME,
                descriptor, mappedValue, mappedValue == null ? "ERROR" : "OK",
                error == null ? "" : error, null);
    }

    /**
     * A record is fresh only if it belongs to this exact config (nativeId equals the stored config
     * string), its timestamp is not ahead of now, and it is at most 8000 ms old. For example,
     * observedAt 1000 with now at 9500 gives an age of 8500 and is rejected.
     */
    static boolean isRecordFresh(AutomationStore.PropertyRef condition, EvccPropertyRecord record) {
        return record != null && record.descriptor != null && record.value != null
                && condition.mijia.equals(record.descriptor.nativeId)
                && nowMillis() >= record.value.observedAt
                && nowMillis() - record.value.observedAt <= MAX_RECORD_AGE_MS;
    }

    /**
     * Maps the short spec type to a fixed label and falls back to the model's display name for any
     * type not listed.
     */
    static String typeLabel(JSONObject property) {
        String type = MeshDeviceModel.getSpecType(property.optString("type"));
        switch (type) {
            case "on": return "开关状态";
            case "illumination": return "光照";
            case "motion-state": return "移动状态";
            case "temperature": return "温度";
            case "relative-humidity": return "湿度";
            case "pm2.5-density": return "PM2.5";
            case "battery-level": return "电量";
            case "current-position": return "当前位置";
            case "target-position": return "目标位置";
            case "brightness": return "亮度";
            case "mode": return "模式";
            case "status": return "运行状态";
            default: return MeshDeviceModel.getDisplayName(property);
        }
    }

    /**
     * A description that is empty or just a number, such as "1" or "-2.5", is replaced by a
     * generic label plus the raw value, so option labels stay readable.
     */
    static String describeValue(JSONObject value) {
        String text = value.optString("description");
        return text.isEmpty() || text.matches("[-+]?\\d+(?:\\.\\d+)?")
                ? "状态 " + value.optString("value") : text;
    }

    /**
     * A boolean reading of "true" or "false" gets state text chosen by the property type. Any
     * other value is looked up as the key of a "key=label" option, and if no option matches it is
     * shown with the unit symbol. A config that fails to parse simply skips the boolean branch.
     */
    static String formatValue(AutomationStore.PropertyRef condition, String value) {
        try {
            JSONObject config = new JSONObject(condition.mijia);
            if ("bool".equals(config.optString("format")) && ("true".equals(value)
                    || "false".equals(value))) {
                return TextFormatter.stateText(MeshDeviceModel.getSpecType(config.optString("property")),
                        Boolean.parseBoolean(value));
            }
        } catch (Exception ignored) {
        }
        for (String option : condition.extraValues) {
            int separator = option.indexOf('=');
            // separator > 0 skips entries that have no '=' or an empty key; the option "1=Auto"
            // matches the value "1".
            if (separator > 0 && option.substring(0, separator).equals(value)) {
                return TextFormatter.normalizeValue(option.substring(separator + 1));
            }
        }
        return value + (condition.displayUnit.isEmpty() ? "" : " " + TextFormatter.unitSymbol(condition.displayUnit));
    }

    /**
     * Unknown units pass through unchanged. parseConfig compares displayUnit against this same
     * result.
     */
    static String unitSymbol(String unit) {
        switch (unit) {
            case "celsius": return "℃";
            case "percentage": return "%";
            case "kelvin": return "K";
            case "none": return "";
            default: return unit;
        }
    }

    /**
     * Returns an empty list when the spec is for a different device type. Each readable property
     * with a positive service iid, a positive property iid and a listed format becomes one
     * condition. Properties with more than 64 listed values are dropped, which matches the
     * 64-option limit in parseConfig.
     */
    static List<AutomationStore.PropertyRef> buildProperties(String account,
                                                     MeshDeviceModel.DeviceInfo device,
                                                     JSONObject spec) throws Exception {
        List<AutomationStore.PropertyRef> conditions = new ArrayList<>();
        if (!device.specType.equals(spec.optString("type"))) {
            return conditions;
        }
        JSONArray services = MeshDeviceModel.optArray(spec, "services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            if (service.optInt("iid") <= 0) {
                continue;
            }
            JSONArray properties = MeshDeviceModel.optArray(service, "properties");
            for (int j = 0; j < properties.length(); j++) {
                JSONObject property = properties.getJSONObject(j);
                JSONArray access = MeshDeviceModel.optArray(property, "access");
                boolean readable = false;
                // A property counts as readable if any of its access entries is "read".
                for (int k = 0; k < access.length(); k++) {
                    readable |= "read".equals(access.optString(k));
                }
                String format = property.optString("format");
                if (!readable || property.optInt("iid") <= 0 || !Arrays.asList("bool", "uint8",
                        "uint16", "uint32", "int8", "int16", "int32", "float").contains(format)) {
                    continue;
                }
                JSONArray options = new JSONArray();
                JSONArray valueList = MeshDeviceModel.optArray(property, "value-list");
                if (valueList.length() > 64) {
                    continue;
                }
                // Boolean properties get exactly two options, worded as on/off when the type is
                // "on" and as yes/no otherwise. Other formats take only the value-list entries
                // whose value is a number.
                if ("bool".equals(format)) {
                    boolean on = "on".equals(MeshDeviceModel.getSpecType(property.optString("type")));
                    options.put("true=" + (on ? "开启" : "是"))
                            .put("false=" + (on ? "关闭" : "否"));
                } else {
                    for (int k = 0; k < valueList.length(); k++) {
                        JSONObject value = valueList.getJSONObject(k);
                        if (value.opt("value") instanceof Number) {
                            options.put(value.get("value") + "=" + describeValue(value));
                        }
                    }
                }
                // Exactly 11 keys are written here, the count parseConfig requires, so adding or
                // removing a key makes every stored condition fail validation.
                JSONObject config = new JSONObject().put("v", 1).put("account", account)
                        .put("did", device.did).put("model", device.model).put("urn", device.specType)
                        .put("siid", service.getInt("iid")).put("piid", property.getInt("iid"))
                        .put("format", format).put("property", property.getString("type"))
                        .put("unit", property.optString("unit")).put("options", options);
                AutomationStore.PropertyRef condition = new AutomationStore.PropertyRef();
                condition.source = PLATFORM_NAME;
                condition.mijia = config.toString();
                // The id is a hash of the config string, so identical configs get identical ids
                // and parseConfig can detect an edited config.
                condition.id = sha256Id(condition.mijia);
                condition.area = 0;
                condition.name = device.name + " · " + typeLabel(property);
                condition.displayName = condition.name;
                // dataType, descriptorType and displayUnit are checked again in parseConfig, so
                // both places must derive them the same way.
                condition.dataType = "bool".equals(format) ? "BOOLEAN" : "DOUBLE";
                condition.descriptorType = true;
                condition.displayUnit = unitSymbol(property.optString("unit"));
                for (int k = 0; k < options.length(); k++) {
                    condition.extraValues.add(options.getString(k));
                }
                conditions.add(condition);
            }
        }
        return conditions;
    }

    /**
     * Rebuilds extraValues from the options stored in the config. Any parse or validation failure
     * surfaces as one JSONException asking the user to select again.
     */
    static void loadOptions(AutomationStore.PropertyRef condition) throws JSONException {
        try {
            JSONObject config = parseConfig(condition);
            condition.extraValues.clear();
            JSONArray options = config.getJSONArray("options");
            for (int i = 0; i < options.length(); i++) {
                condition.extraValues.add(options.getString(i));
            }
        } catch (Exception e) {
            throw new JSONException("米家状态配置无效，请重新选择");
        }
    }

    /**
     * Rejects configs that are not MIJIA or are longer than 8192 characters. It then checks the
     * JSON shape written by buildProperties and, last, that the condition's derived fields still
     * agree with it. Each failure throws a plain Exception carrying a user-facing message.
     */
    static JSONObject parseConfig(AutomationStore.PropertyRef condition) throws Exception {
        if (!isMiotConfig(condition) || condition.mijia.length() > 8192) {
            throw new Exception("米家状态配置无效");
        }
        JSONObject config = new JSONObject(condition.mijia);
        if (config.length() != 11 || config.optInt("v") != 1
                || config.optString("account").isEmpty() || config.optString("did").isEmpty()
                || config.optString("model").isEmpty()
                || !config.optString("urn").startsWith("urn:miot-spec-v2:device:")
                || config.optInt("siid") <= 0 || config.optInt("piid") <= 0
                || !config.optString("property").startsWith("urn:miot-spec-v2:property:")
                || !Arrays.asList("bool", "uint8", "uint16", "uint32", "int8", "int16",
                "int32", "float").contains(config.optString("format"))
                || config.getJSONArray("options").length() > 64) {
            throw new Exception("米家状态配置不完整，请重新选择");
        }
        // The id must equal the hash of the config, area and the three flags must keep the values
        // buildProperties set, and the data type and unit must still follow from format and unit.
        if (condition.id != sha256Id(condition.mijia) || condition.area != 0
                || condition.nativeStatus || condition.compareDisplay || !condition.descriptorType
                || !condition.dataType.equals("bool".equals(config.getString("format")) ? "BOOLEAN" : "DOUBLE")
                || !condition.displayUnit.equals(unitSymbol(config.optString("unit")))) {
            throw new Exception("米家状态类型已改变，请重新选择");
        }
        return config;
    }

    /**
     * Returns the value unchanged if it fits the stored format and, when options exist, equals one
     * of their keys; otherwise it throws.
     */
    static Object validateValue(AutomationStore.PropertyRef condition, Object value) throws Exception {
        String format = parseConfig(condition).getString("format");
        if ("bool".equals(format)) {
            if (!(value instanceof Boolean)) {
                throw new Exception("米家状态类型不匹配");
            }
        } else if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())) {
            throw new Exception("米家状态不是有效数值");
        } else {
            double number = ((Number) value).doubleValue();
            if (!"float".equals(format)) {
                // 整数格式须为整数且落在对应位宽的取值范围内
                boolean unsigned = format.startsWith("uint");
                // The bit width is the digits after the prefix: "uint16" allows 0..65535 and
                // "int8" allows -128..127, so 3.5 or 128 fails for int8.
                int bits = Integer.parseInt(format.substring(unsigned ? 4 : 3));
                double minimum = unsigned ? 0D : -Math.pow(2, bits - 1);
                double maximum = Math.pow(2, unsigned ? bits : bits - 1) - 1;
                if (number != Math.rint(number) || number < minimum || number > maximum) {
                    throw new Exception("米家状态数值类型不匹配");
                }
            }
        }
        // Option keys are compared as text for booleans and as numbers otherwise, so the key "1"
        // matches a reading of 1.0.
        if (!condition.extraValues.isEmpty()) {
            boolean matched = false;
            for (String option : condition.extraValues) {
                String key = option.substring(0, option.indexOf('='));
                matched |= "bool".equals(format) ? key.equals(value.toString())
                        : Double.parseDouble(key) == ((Number) value).doubleValue();
            }
            if (!matched) {
                throw new Exception("米家设备返回了未知状态");
            }
        }
        return value;
    }

    /**
     * Only MIJIA conditions are checked and all others return at once. loadOptions runs first so
     * that the option list reflects the stored config before it is used below.
     */
    static void validateCondition(AutomationStore.ExtraCondition item) throws JSONException {
        if (!isMiotConfig(item.property)) {
            return;
        }
        loadOptions(item.property);
        // A hold time, or an operator outside the listed comparisons, is rejected because only a
        // single read is compared.
        if (item.holdMs != 0L || !Arrays.asList("eq", "neq", "lt", "lte", "gt", "gte", "between")
                .contains(item.operator)) {
            throw new JSONException("米家状态仅支持本次读值比较，暂不支持持续满足、变化或可用状态条件");
        }
        try {
            // With options, only eq or neq against a listed key is allowed. Without options, value
            // must parse to a finite number, and value2 must too for between.
            if (!item.property.extraValues.isEmpty()) {
                if (!"eq".equals(item.operator) && !"neq".equals(item.operator)) {
                    throw new JSONException("米家开关或枚举状态请选择等于或不等于");
                }
                boolean matched = false;
                for (String option : item.property.extraValues) {
                    matched |= option.startsWith(item.value + "=");
                }
                if (!matched) {
                    throw new JSONException("请选择设备提供的米家状态");
                }
            } else if (!Double.isFinite(Double.parseDouble(item.value))
                    || ("between".equals(item.operator)
                    && !Double.isFinite(Double.parseDouble(item.value2)))) {
                throw new Exception();
            }
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new JSONException("米家条件请填写有效数值");
        }
    }

    // 取 SHA-256 摘要前 8 字节，保证结果为正且非零
    private static long sha256Id(String value) throws Exception {
        // The AND with Long.MAX_VALUE clears the sign bit before the OR sets bit 0, so every id is
        // an odd positive long.
        return ByteBuffer.wrap(MessageDigest.getInstance("SHA-256")
                .digest(MeshDeviceModel.utf8Bytes(value))).getLong() & Long.MAX_VALUE | 1L;
    }
}
