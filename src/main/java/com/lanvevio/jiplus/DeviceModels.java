/*
 * Maps device model ids to display names, key descriptions and setup notes for a set of button,
 * switch and knob remotes. MODEL_IDS and MODEL_NAMES are parallel arrays read by index, while the
 * other lookups compare the id directly and return a generic fallback text for anything unmatched.
 */
package com.lanvevio.jiplus;

final class DeviceModels {
    /**
     * Position i here pairs with MODEL_NAMES[i], and both arrays hold seven entries, so a new id
     * needs a name at the same position.
     */
    static final String[] MODEL_IDS = {"", "mijia_mesh_generic", "debroglie_wjwx8", "mijia_mesh_knob",
            "xiaomi_magnetic_o635yz", "xiaomi_wireless_mcn001", "mijia_ble_btsw1"};
    static final String[] MODEL_NAMES = {"米家按钮（普通广播）", "米家 V5 八键开关", "米家新协议八键",
            "米家 Mesh 旋钮", "米家磁吸按键（加密款）", "小米无线开关（蓝牙版）", "米家蓝牙按键（btsw1）"};
    /**
     * Compares against display names, not ids: null and empty count as known, as do six extra name
     * spellings and every entry of MODEL_NAMES.
     */
    static boolean isKnownModel(String model) {
        if (model == null || model.isEmpty() || "米家多键开关".equals(model) || "米家 多键开关".equals(model)
                || "米家 Mesh 旋钮".equals(model) || "米家磁吸按钮".equals(model) || "米家磁吸按钮（普通广播）".equals(model)
                || "米家新协议八键（de1.remote.wjwx8）".equals(model)) return true;
        for (String name : MODEL_NAMES) if (name.equals(model)) return true;
        return false;
    }

    /**
     * Linear scan of MODEL_IDS; a null or unlisted id gets the generic fallback name, because
     * equals never matches null.
     */
    static String getModelName(String model) {
        for (int i = 0; i < MODEL_IDS.length; i++) if (MODEL_IDS[i].equals(model)) return MODEL_NAMES[i];
        return "米家设备（类型待确认）";
    }

    static String getKeyDescription(String model) {
        if ("xiaomi_wireless_mcn001".equals(model) || "mijia_ble_btsw1".equals(model)) return "1 个按键，可设置单击、双击和长按。";
        if ("xiaomi_magnetic_o635yz".equals(model)) return "1 个按键，可设置单击和长按。";
        if ("mijia_mesh_knob".equals(model)) return "4 个按键及旋转；组合旋转取决于设备是否上报方向。";
        if (DeviceNameFormatter.isSupportedModel(model)) return "8 个按键，每键可设置单击、双击和长按。";
        return "一个按钮，直接设置要执行的功能。";
    }

    /**
     * Any id not listed below, including null, gets the plain-broadcast instructions.
     */
    static String getModelNotes(String model) {
        if ("mijia_ble_btsw1".equals(model)) {
            return "适用于 090615.remote.btsw1；单击、双击和长按。可从米家账号自动配对，手动配置时需使用本设备的 MAC 和 BindKey。";
        }
        if ("xiaomi_wireless_mcn001".equals(model)) {
            return "适用于 lumi.remote.mcn001 小米无线开关（蓝牙版）；单击、双击和长按，无旋转；需要本设备的 MAC 和 BindKey。极速单击模式只上报单击，多种操作请在米家选择多功能模式。";
        }
        if ("xiaomi_magnetic_o635yz".equals(model)) {
            return "适用于 xiaomi.remote.o635yz 磁吸物理按键；单击和长按，无旋转；需要本设备的 MAC 和 BindKey，每颗按键的密钥不同。";
        }
        if ("mijia_mesh_generic".equals(model)) return "8 个按键，每键单击、双击、长按；需要本设备的 MAC 和 BindKey。";
        if ("debroglie_wjwx8".equals(model)) return "仅适用于 de1.remote.wjwx8；8 个按键，每键单击、双击、长按；需要本设备的 MAC 和 BindKey。";
        if ("mijia_mesh_knob".equals(model)) return "4 个按键及旋转；需要本设备的 MAC 和 BindKey。组合旋转需收到后续方向数值帧，部分型号暂不支持。";
        return "按一下按钮后扫描添加；当前提供一个“按钮”绑定。仅支持已适配的普通广播，不需要 BindKey。加密型号不能套用八键或旋钮协议。";
    }
}
