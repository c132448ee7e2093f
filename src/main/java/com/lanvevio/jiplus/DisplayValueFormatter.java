/*
 * Turns an automation condition's parameter into display text. Geo conditions get a " 米" suffix,
 * and configs accepted by EnergyCheck.isMiotConfig are formatted by EnergyCheck. Boolean
 * conditions look up "key=label" or "key:label" aliases in extraValues and otherwise fall back to
 * 是 or 否.
 */
package com.lanvevio.jiplus;

final class DisplayValueFormatter {
    static boolean isBooleanParam(AutomationStore.PropertyRef condition) {
        return condition != null && "BOOLEAN".equals(
                AutomationPropertyAction.normalizeDataType(condition.dataType));
    }

    /** Returns the display text for a parameter value, using boolean aliases where present. */
    static String formatValue(
            AutomationStore.PropertyRef condition, String param, String rawValue) {
        if (GeoRules.isGeoProperty(condition)) return param + " 米";
        if (EnergyCheck.isMiotConfig(condition)) {
            return EnergyCheck.formatValue(condition, param);
        }
        String value = rawValue == null ? "" : rawValue.trim();
        if (isBooleanParam(condition)) {
            for (String alias : condition.extraValues) {
                int separator = alias.indexOf('=');
                // A colon is used only when there is no '='. A separator at index 0 means the key
                // is empty, so the entry is skipped; for example, "true=开启" with param "TRUE"
                // gives "开启".
                if (separator < 0) separator = alias.indexOf(':');
                if (separator <= 0
                        || !alias.substring(0, separator).trim().equalsIgnoreCase(param)) {
                    continue;
                }
                String displayed = alias.substring(separator + 1).trim();
                if (!displayed.isEmpty()) {
                    value = displayed;
                    break;
                }
            }
            // If no alias produced a label and the value is blank or a raw boolean literal, a
            // param of true or 1 shows 是 and false or 0 shows 否. Anything else falls through to
            // the raw value, or to param when the value is blank.
            if (value.isEmpty() || "true".equalsIgnoreCase(value)
                    || "false".equalsIgnoreCase(value) || "0".equals(value)
                    || "1".equals(value)) {
                if ("true".equalsIgnoreCase(param) || "1".equals(param)) return "是";
                if ("false".equalsIgnoreCase(param) || "0".equals(param)) return "否";
            }
        }
        return value.isEmpty() ? param : value;
    }

}
