package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccPropertyDescriptor;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;
import com.valrivex.evcc.evccapi.EvccValue;

import java.util.Locale;

/**
 * Every method is static; it works on the binding's read fields readPropertyId, readAreaId,
 * readPropertySource and readMapping.
 */
final class PropertyStateHelper {
    static EvccPropertySelector stateSelector(FunctionCatalog.Binding binding) {
        if (!hasPropertyId(binding)) {
            return FunctionFilter.selectorOf(binding);
        }
        // With a non-zero readPropertyId, the selector is built from it, readAreaId and the normalised
        // readPropertySource, with an empty
        // second argument and "AUTO_PRIORITY". Otherwise FunctionFilter builds it.
        return new EvccPropertySelector(
                (long) binding.readPropertyId,
                "",
                normalizeSource(binding.readPropertySource),
                binding.readAreaId,
                "AUTO_PRIORITY"
        );
    }

    /**
     * Only the four read fields are copied; every other field of target keeps its value.
     */
    static void copyStateFields(FunctionCatalog.Binding source, FunctionCatalog.Binding target) {
        target.readPropertyId = source.readPropertyId;
        target.readAreaId = source.readAreaId;
        target.readPropertySource = source.readPropertySource;
        target.readMapping = source.readMapping;
    }

    static String checkRecord(EvccPropertySelector selector, EvccPropertyRecord record) {
        // An empty return means the record matches. Any non-empty string is the message to show.
        if (record == null || record.descriptor == null) {
            return "EVCC 未返回属性描述";
        }
        EvccPropertyDescriptor descriptor = record.descriptor;
        // A null areaId on the selector accepts any area.
        if (selector.areaId != null && selector.areaId.intValue() != descriptor.areaId) {
            return "属性区域不一致";
        }
        // "AUTO" 表示任意来源；否则描述来源 descriptor.source 与记录解析到的来源 record.resolvedSource
        // 都须与期望来源一致。
        if (!"AUTO".equals(normalizeSource(selector.source))
                && !(AdaptApiNames.isSameAdaptApi(selector.source, descriptor.source)
                && AdaptApiNames.isSameAdaptApi(selector.source, record.resolvedSource))) {
            return "属性来源不一致";
        }
        try {
            // A blank nativeId falls back to canonicalId. Long.decode also takes "0x"/"#" hex and
            // leading-zero octal, so "0x1F" gives 31. The selector ID may equal either ID, and a
            // null selector ID never matches.
            long nativeId = descriptor.nativeId == null || descriptor.nativeId.isEmpty()
                    ? descriptor.canonicalId
                    : Long.decode(descriptor.nativeId);
            if (selector.id == null
                    || (selector.id.longValue() != nativeId && selector.id.longValue() != descriptor.canonicalId)) {
                return "属性 ID 不一致";
            }
            return "";
        } catch (NumberFormatException e) {
            return "无法核对属性 ID";
        }
    }

    /**
     * Text passes through unchanged unless there is a non-zero readPropertyId and a non-blank readMapping.
     * Otherwise text must be a value in the readMapping catalog, and that entry's value selects the write-catalog key with
     * an equal value.
     */
    static String formatState(FunctionCatalog.Binding binding, String text) {
        if (!hasPropertyId(binding) || binding.readMapping == null || binding.readMapping.trim().isEmpty()) {
            return text;
        }
        KeyValueList readCatalog = KeyValueList.parse(binding.readMapping);
        int index = readCatalog.indexOfValue(text);
        if (index < 0) {
            throw new IllegalArgumentException("读取值 " + text + " 未配置状态映射");
        }
        KeyValueList writeCatalog = KeyValueList.parse(KeyValueList.labelOf(binding));
        // With no write keys, the read value itself is returned, but only if it parses as a finite
        // number: "25" passes, while "NaN", "Infinity" or "low" throw.
        if (writeCatalog.keys.length == 0) {
            String value = readCatalog.values[index];
            try {
                double numeric = Double.parseDouble(value);
                if (Double.isNaN(numeric) || Double.isInfinite(numeric)) {
                    throw new NumberFormatException();
                }
                return value;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("读取状态需对应写入档位名称或数值");
            }
        }
        String writeValue = null;
        for (int i = 0; i < writeCatalog.values.length; i++) {
            if (writeCatalog.values[i].equals(readCatalog.values[index])) {
                // Two write entries with the same value would make the key ambiguous, so this
                // throws instead of picking one.
                if (writeValue != null) {
                    throw new IllegalArgumentException("写入档位名称重复，无法确定读取状态");
                }
                writeValue = writeCatalog.keys[i];
            }
        }
        if (writeValue == null) {
            throw new IllegalArgumentException("读取状态「" + readCatalog.values[index] + "」没有对应写入档位");
        }
        return writeValue;
    }

    /**
     * Validate that a queried property record matches the binding and holds a readable, non-write-only value.
     * Returns an empty string when the record is readable, or an explanatory message.
     */
    static String checkStateRecord(FunctionCatalog.Binding binding, EvccPropertyRecord record) {
        String mismatch = checkRecord(stateSelector(binding), record);
        if (!mismatch.isEmpty()) {
            return mismatch;
        }
        String access = record.descriptor.access == null
                ? ""
                : record.descriptor.access.toUpperCase(Locale.US);
        // The access check ignores case, so "w", "Write" and "write_only" are all rejected.
        if ("W".equals(access) || "WRITE".equals(access) || "WRITE_ONLY".equals(access)) {
            return "这是仅写属性，请填写可读的状态属性 ID";
        }
        if (record.value == null
                || !record.value.initialized
                || valueAsString(record).isEmpty()) {
            return "状态不可读";
        }
        // A null or empty status counts as readable. Otherwise only "AVAILABLE" or "OK" do.
        if (record.value.status != null
                && !record.value.status.isEmpty()
                && !"AVAILABLE".equals(record.value.status)
                && !"OK".equals(record.value.status)) {
            return "状态不可读";
        }
        return "";
    }

    /**
     * Uses readMapping when a property ID and a non-blank readMapping exist, otherwise the label catalog. Text with no
     * match comes back unchanged.
     */
    static String resolveReadState(FunctionCatalog.Binding binding, String text) {
        String catalog = hasPropertyId(binding) && binding.readMapping != null && !binding.readMapping.trim().isEmpty()
                ? binding.readMapping
                : KeyValueList.labelOf(binding);
        KeyValueList state = KeyValueList.parse(catalog);
        int index = state.indexOfValue(text);
        return index >= 0 ? state.values[index] : text;
    }

    /** A state feature is one with its own read property (readPropertyId). */
    static boolean isStateFeature(FunctionCatalog.Binding binding) {
        return hasPropertyId(binding);
    }

    static boolean hasPropertyId(FunctionCatalog.Binding binding) {
        // A readPropertyId of 0 means no property ID, and a null binding is treated the same way.
        return binding != null && binding.readPropertyId != 0L;
    }

    static String normalizeSource(String value) {
        // A blank source becomes "AUTO", which checkRecord treats as matching any source.
        if (value == null || value.trim().isEmpty()) {
            return "AUTO";
        }
        return AdaptApiNames.normalizeAdaptApi(value.trim());
    }

    static String rawValue(EvccPropertyRecord record) {
        return valueAsString(record);
    }

    static String valueAsString(EvccPropertyRecord record) {
        if (record == null || record.value == null) {
            return "";
        }
        // Precedence is boolean, then long, then double, then the trimmed raw value.
        if (record.value.booleanValue != null) {
            return String.valueOf(record.value.booleanValue);
        }
        if (record.value.longValue != null) {
            return String.valueOf(record.value.longValue);
        }
        if (record.value.doubleValue != null) {
            return String.valueOf(record.value.doubleValue);
        }
        return record.value.rawValue == null ? "" : record.value.rawValue.trim();
    }
}
