/*
 * Builds a one-line status label for an action: a non-empty last status wins, otherwise the
 * current value is mapped through the option labels or, when there are none, a boolean-like
 * fallback.
 */
package com.lanvevio.jiplus;

final class ActionLabelFormatter {
    static String formatStatusLabel(String propertyValue,
                                     String optionLabels,
                                     String currentValue,
                                     String lastStatus) {
        String action = propertyValue == null || propertyValue.trim().isEmpty()
                ? "当前功能" : propertyValue.trim();
        String status = "当前档位待确认";
        // Any non-empty lastStatus ends here. The one known pending status gives the neutral
        // "action · pending" label, and every other status is shown as a failed run.
        if (lastStatus != null && !lastStatus.isEmpty()) {
            return "已提交，当前档位待确认".equals(lastStatus)
                    ? action + " · " + status
                    : "未执行：" + action + " · " + lastStatus;
        }
        String current = currentValue == null ? "" : currentValue.trim();
        if (current.isEmpty()) return action + " · " + status;
        KeyValueList modes = KeyValueList.parse(optionLabels);
        int index = modes.indexOfValue(current);
        if (index >= 0) {
            status = modes.values[index];
        } else {
            status = "档位 " + current;
            // Boolean words are used only when there are no option keys. With no labels, "1" or
            // "TRUE" gives "action → 开启", while "5" keeps "档位 5".
            if (modes.keys.length == 0) {
                if ("true".equalsIgnoreCase(current) || "1".equals(current)) {
                    status = "开启";
                } else if ("false".equalsIgnoreCase(current) || "0".equals(current)) {
                    status = "关闭";
                }
            }
        }
        return action + " → " + status;
    }

    private ActionLabelFormatter() {
    }
}
