/*
 * Checks and converts target values for a FunctionCatalog.Binding. The binding's option list comes
 * from KeyValueList.parse of its label, and its type comes from capabilityDataType, upper-cased,
 * with BOOL treated as BOOLEAN. normalizeValue maps a value to the display value of the matching
 * option, while validateValue returns a canonical form of the value (option key, true or false, or
 * the number text within bounds) or throws IllegalArgumentException with a message that begins
 * with the binding's title. valuesMatch is the shared comparison, so options are matched the same
 * way in both paths.
 */
package com.lanvevio.jiplus;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;

final class OptionMatcher {
    /**
     * Accepts true or false in any case, or 1 or 0, after trimming; anything else gives null.
     * Example: " TRUE " gives "true", "yes" gives null.
     */
    private static String parseBoolean(String value) {
        if (value == null) return null;
        String text = value.trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) return "true";
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) return "false";
        return null;
    }

    /**
     * 判断可选项的值与给定值是否相同：布尔值按开关含义比较，数值类型按数值大小比较。
     */
    private static boolean valuesMatch(String optionValue, String normalized, String type) {
        // Exact text match comes first; after that, BOOLEAN values compare by meaning ("1" matches
        // "true"), and numeric types compare with BigDecimal.compareTo, so "1.0" matches "1",
        // which equals would reject because the scales differ.
        if (optionValue.equals(normalized)) return true;
        if ("BOOLEAN".equals(type)) {
            String wanted = parseBoolean(optionValue);
            String actual = parseBoolean(normalized);
            return wanted != null && wanted.equals(actual);
        }
        if (isNumericType(type)) {
            try {
                return new BigDecimal(optionValue).compareTo(new BigDecimal(normalized)) == 0;
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        return false;
    }

    private static IllegalArgumentException invalidValue(FunctionCatalog.Binding entry, String message) {
        return new IllegalArgumentException("" + entry.title + "" + message);
    }

    /**
     * Returns the display value of the first option whose key matches; without an option match, a
     * parseable BOOLEAN value gets a fixed label, and anything else is returned unchanged.
     */
    static String normalizeValue(FunctionCatalog.Binding entry, String value) {
        KeyValueList modes = KeyValueList.parse(KeyValueList.labelOf(entry));
        for (int i = 0; i < modes.keys.length; i++) {
            if (valuesMatch(modes.keys[i], value, getValueType(entry))) return modes.values[i];
        }
        if ("BOOLEAN".equals(getValueType(entry))) {
            String parsed = parseBoolean(value);
            if (parsed != null) return "true".equals(parsed) ? "" : "";
        }
        return value;
    }

    private static boolean isNumericType(String type) {
        // ENUM counts as numeric for matching, but validateValue leaves it out of the range check.
        return Arrays.asList("INT", "INTEGER", "INT32", "ENUM", "INT64", "LONG", "FLOAT", "DOUBLE").contains(type);
    }

    private static String describeOptions(KeyValueList modes) {
        StringBuilder result = new StringBuilder();
        // Lists at most the first six options and then appends the total count. Example: with 10
        // options, six are shown, followed by 10.
        int visible = Math.min(6, modes.keys.length);
        for (int i = 0; i < visible; i++) {
            if (i > 0) result.append("");
            result.append(modes.values[i]).append("").append(modes.keys[i]).append("");
        }
        if (modes.keys.length > visible) result.append("").append(modes.keys.length).append("");
        return result.toString();
    }

    /**
     * Checks run in order: a blank value is rejected; if options exist, the value must match one
     * and the option key is returned, so "1.0" becomes "1"; then BOOLEAN values; then numeric
     * non-ENUM values; any other type must equal the trimmed writeValue.
     */
    static String validateValue(FunctionCatalog.Binding entry, String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) throw invalidValue(entry, "尚未填写目标值，请编辑这一步");
        String type = getValueType(entry);
        KeyValueList modes = KeyValueList.parse(KeyValueList.labelOf(entry));
        if (0 < modes.keys.length) {
            for (String allowed : modes.keys) if (valuesMatch(allowed, text, type)) return allowed;
            throw invalidValue(entry, "" + text + "」不在当前可选项中；可选：" + describeOptions(modes) + "。请重新选择这一步的目标值");
        }
        if ("BOOLEAN".equals(type)) {
            String boolValue = parseBoolean(text);
            if (boolValue == null) throw invalidValue(entry, "" + text + "」不是开关值，请选择开启（true）或关闭（false）");
            return boolValue;
        }
        if (isNumericType(type) && !"ENUM".equals(type)) {
            try {
                // The converted value is discarded; the call only serves to throw when the text
                // does not fit the property type.
                AutomationPropertyAction.toEvccValue(text, entry.capabilityDataType);
                BigDecimal numeric = new BigDecimal(text);
                // Blank bounds are skipped. Example: text "15" with maxValue "10" is rejected as
                // too high. A malformed bound throws NumberFormatException and gets the generic
                // message.
                if (entry.minValue != null && !entry.minValue.trim().isEmpty() && numeric.compareTo(new BigDecimal(entry.minValue.trim())) < 0) throw invalidValue(entry, "" + text + "」低于最小值 " + entry.minValue);
                if (entry.maxValue != null && !entry.maxValue.trim().isEmpty() && numeric.compareTo(new BigDecimal(entry.maxValue.trim())) > 0) throw invalidValue(entry, "" + text + "」高于最大值 " + entry.maxValue);
                return text;
            } catch (NumberFormatException invalid) {
                throw invalidValue(entry, "目标值或范围不是有效数字，请检查这一步及功能中心的数值设置");
            } catch (IllegalArgumentException invalid) {
                if (invalid.getMessage() != null && invalid.getMessage().startsWith("")) throw invalid;
                throw invalidValue(entry, "" + text + "」不符合属性类型 " + entry.capabilityDataType + "，请修改这一步");
            }
        }
        // 其余类型只接受与默认值一致的目标值
        if (entry.writeValue == null || entry.writeValue.trim().isEmpty() || !entry.writeValue.trim().equals(text)) {
            throw invalidValue(entry, "无法核对目标值「" + text + "」：缺少可选项或属性类型。请在功能中心核对该功能，再重新选择这一步");
        }
        return text;
    }

    private static String getValueType(FunctionCatalog.Binding entry) {
        // A null type becomes an empty string, which matches none of the type branches.
        String type = entry.capabilityDataType == null ? "" : entry.capabilityDataType.trim().toUpperCase(Locale.ROOT);
        return "BOOL".equals(type) ? "BOOLEAN" : type;
    }

    private OptionMatcher() {
    }
}
