/*
 * Parses positive numeric property IDs and picks a readable label for a property reference.
 */
package com.lanvevio.jiplus;

/**
 * 属性标识与字段描述辅助逻辑。
 */
final class PropertyHelper {

    /** 解析属性标识，只接受十进制整数或 0x 十六进制整数。 */
    static long parseAttributeId(String value) {
        String text = value.trim();
        long id;
        // A 0x or 0X prefix selects base 16, so 0x1F gives 31; other text is parsed as decimal.
        if (text.startsWith("0x") || text.startsWith("0X")) {
            id = Long.parseLong(text.substring(2), 16);
        } else {
            id = Long.parseLong(text);
        }
        if (id <= 0) throw new IllegalArgumentException("属性 ID 必须大于 0");
        return id;
    }

    static String describeField(AutomationStore.PropertyRef target) {
        // A non-blank display name wins, trimmed; otherwise three known names map to fixed labels,
        // and any other name is returned as is.
        if (!target.displayName.trim().isEmpty()) return target.displayName.trim();
        switch (target.name) {
            case "FUNC_TRUNK_DOOR_STATUS":
                return "后备箱状态";
            case "CURRENT_GEAR":
                return "档位";
            case "SETTING_FUNC_AUTO_HOLD_STATUS":
                return "自动驻车";
            default:
                return target.name;
        }
    }
}
