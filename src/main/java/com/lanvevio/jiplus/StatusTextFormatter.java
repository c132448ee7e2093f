/*
 * Builds a one-line status for a feature, preferring the confirmed result, then a delivery error,
 * then the requested target.
 */
package com.lanvevio.jiplus;

final class StatusTextFormatter {
    private StatusTextFormatter() {}

    static String buildStatusText(FunctionCatalog.Binding entry, String result,
                                  String target, String deliveryError) {
        String title = entry == null ? "当前功能" : VehicleLabels.functionLabel(entry);
        String actual = result == null ? "" : result.trim();
        String pending = deliveryError == null ? "" : deliveryError.trim();
        // This one delivery message counts as no error, so it adds neither the partial-completion
        // suffix nor the incomplete line.
        if ("已提交，当前档位待确认".equals(pending)) pending = "";
        // A result wins even alongside an error, which only appends a partial-completion note.
        if (!actual.isEmpty()) {
            return "当前：" + title + " " + formatValue(entry, actual)
                    + (pending.isEmpty() ? "" : "（部分调节未完成）");
        }
        if (!pending.isEmpty()) {
            return "调节未完成：" + title + " · " + pending;
        }
        String desired = target == null ? "" : target.trim();
        return title + (desired.isEmpty() ? " · 当前值待确认"
                : " → " + desired + "（当前值待确认）");
    }

    static String formatValue(FunctionCatalog.Binding entry, String rawValue) {
        if (rawValue == null || rawValue.trim().isEmpty()) return "";
        String value = rawValue.trim();
        // Numeric text such as 21.5 is also passed as a Double; non-numeric text passes null.
        Double numericValue = null;
        try {
            numericValue = Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
        }
        return FloatingSelector.formatTypedValue(entry, value, numericValue);
    }
}
