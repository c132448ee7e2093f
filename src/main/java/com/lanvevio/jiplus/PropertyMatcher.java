/*
 * Decides whether a live property record fits an automation property reference by comparing
 * normalized data types, and reports which data types count as numeric. A LONG reference that is
 * not a descriptor-type reference may also match an INT32 record.
 */
package com.lanvevio.jiplus;

import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccValue;

final class PropertyMatcher {
    static boolean matches(AutomationStore.PropertyRef ref, EvccPropertyRecord record) {
        if (record == null || record.descriptor == null) return false;
        if (ref.dataType.isEmpty()) return true;
        String actual = AutomationPropertyAction.normalizeDataType(record.descriptor.dataType);
        String expected = AutomationPropertyAction.normalizeDataType(ref.dataType);
        if (expected.equals(actual)) return true;
        // Past this line only a non-descriptor LONG reference against an INT32 record remains.
        // Uninitialised, unavailable or STATUS values are accepted, while a LONG value must fit in
        // int range.
        if (ref.descriptorType || !"LONG".equals(ref.dataType) || !"INT32".equals(actual)) return false;
        EvccValue value = record.value;
        if (value == null || !value.initialized || !"AVAILABLE".equals(value.status) || "STATUS".equals(value.type)) return true;
        if (!"LONG".equals(value.type) || value.longValue == null) return false;
        long number = value.longValue;
        return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE;
    }

    static boolean isNumericType(String dataType) {
        String normalized = AutomationPropertyAction.normalizeDataType(dataType);
        return "INT32".equals(normalized) || "LONG".equals(normalized) || "DOUBLE".equals(normalized);
    }
}
