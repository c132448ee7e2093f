/*
 * Keeps a fixed catalog of simulated knob, sticker and button devices and builds synthetic
 * ModelCodeChecker.AdvFrame packets for their gestures. Each DeviceModel gets an id with the
 * "SIM:" prefix, which isSimulatedId recognizes and findDevice matches exactly. A model's gesture
 * list comes from ButtonActions, and buildGestureEvent checks the requested gesture against it
 * before mapping it to a device code. isEmulator inspects Build values to tell whether the app
 * runs on an emulator.
 */
package com.lanvevio.jiplus;

import android.os.Build;

import java.util.List;
import java.util.Locale;

final class SimulatedDevices {
    /**
     * Twelve entries; only the UNIVERSAL entry sets the universal flag, and entries with an empty
     * model key pass that empty key to ButtonActions.
     */
    static final DeviceModel[] DEVICES = new DeviceModel[]{
            new DeviceModel("ULANZI", "优篮子 D100H · 7 键和旋钮", "knob", "ulanzi", "ulanzi_d100h", false),
            new DeviceModel("LYNK", "领克 StartX 旋钮", "knob", "lynk", "", false),
            new DeviceModel("ZEEKR", "极氪旋钮", "knob", "zeekr", "", false),
            new DeviceModel("STICKER", "极氪灵动贴", "sticker", "zeekr", "", false),
            new DeviceModel(
                    "MI_BUTTON",
                    "米家磁吸按钮 · 单键广播",
                    "mi",
                    "mi",
                    "",
                    false
            ),
            new DeviceModel("MI_MAGNETIC", "米家磁吸按键 · 单击和长按", "mi", "mi", "xiaomi_magnetic_o635yz", false),
            new DeviceModel("MI_WIRELESS", "小米无线开关 · 单击双击长按", "mi", "mi", "xiaomi_wireless_mcn001", false),
            new DeviceModel("MI_BTSW1", "米家蓝牙按键 btsw1", "mi", "mi", "mijia_ble_btsw1", false),
            new DeviceModel(
                    "UNIVERSAL",
                    "银河 E5 / 星越 8 原厂旋钮",
                    "knob",
                    "geely",
                    "",
                    true
            ),
            new DeviceModel("MI_V5", "米家 V5 八键开关", "mi", "mi", "mijia_mesh_generic", false),
            new DeviceModel("MI_WJWX8", "米家 WJWX8 八键开关", "mi", "mi", "debroglie_wjwx8", false),
            new DeviceModel("MI_KNOB", "米家 Mesh 旋钮", "mi", "mi", "mijia_mesh_knob", false)
    };

    /**
     * Passes fingerprint, model and hardware, in that order; any Throwable while reading Build
     * yields false instead of propagating.
     */
    static boolean isEmulator() {
        try {
            return matchesEmulatorBuild(Build.FINGERPRINT, Build.MODEL, Build.HARDWARE);
        }
        catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The first argument is read as the fingerprint, the second as the device model and the third
     * as the hardware name; String.valueOf turns null into "null", so null arguments do not throw.
     */
    static boolean matchesEmulatorBuild(String brand, String manufacturer, String model) {
        String fingerprint = String.valueOf(brand).toLowerCase(Locale.ROOT);
        String deviceModel = String.valueOf(manufacturer).toLowerCase(Locale.ROOT);
        String hardware = String.valueOf(model).toLowerCase(Locale.ROOT);
        boolean emulatorHardware = hardware.equals("ranchu") || hardware.equals("goldfish");
        boolean emulatorIdentity = fingerprint.startsWith("generic")
                || fingerprint.contains("sdk_gphone")
                || deviceModel.contains("sdk")
                || deviceModel.contains("emulator");
        // Both must hold, e.g. hardware "ranchu" with a fingerprint starting "generic" matches,
        // while hardware "ranchu" with an ordinary fingerprint and model does not.
        return emulatorHardware && emulatorIdentity;
    }

    /**
     * Uses direction 1, so a "rotate" gesture here yields code 53, never 54.
     */
    static ModelCodeChecker.AdvFrame simulateGesture(DeviceModel model, String action, int value) {
        return buildGestureEvent(model, action, value, 1);
    }

    static ModelCodeChecker.AdvFrame buildGestureEvent(
            DeviceModel model,
            String action,
            int value,
            int direction
    ) {
        // Throws for a null model or an action missing from the model's gesture list.
        if (model == null || !model.listGestures().contains(action)) {
            throw new IllegalArgumentException("设备不支持此手势");
        }

        ModelCodeChecker.AdvFrame packet = new ModelCodeChecker.AdvFrame();
        packet.source = "simulated";
        // rawType carries the caller's value unchanged; extra1 is set to -1.
        packet.rawType = value;
        packet.extra1 = -1;
        // Actions shaped like "mi_2_long" carry a slot number, e.g. slot 2, and continue as
        // "long", giving code 52.
        if (action.startsWith("mi_")) {
            String[] parts = action.split("_");
            packet.slot = Integer.parseInt(parts[1]);
            action = parts[2];
        }
        if ("click".equals(action) || "sticker".equals(action)) {
            packet.deviceCode = 49;
        }
        else if ("double".equals(action)) {
            packet.deviceCode = 50;
        }
        else if ("long".equals(action)) {
            packet.deviceCode = 52;
        }
        else {
            // "left", or "rotate" with a negative direction, gives 54; any other remaining action,
            // such as "rotate" with direction 1, gives 53; both also set extra5 to 1.
            packet.deviceCode = "left".equals(action) || ("rotate".equals(action) && direction < 0) ? 54 : 53;
            packet.extra5 = 1;
        }
        return packet;
    }

    /**
     * Only checks the prefix; an id can pass here and still have no match in findDevice.
     */
    static boolean isSimulatedId(String id) {
        return id != null && id.startsWith("SIM:");
    }

    /**
     * Compares against the full prefixed id, e.g. "SIM:UNIVERSAL", not the bare key; returns null
     * when nothing matches, including for null.
     */
    static DeviceModel findDevice(String id) {
        for (DeviceModel device : DEVICES) {
            if (device.simId.equals(id)) {
                return device;
            }
        }

        return null;
    }

    /**
     * category, universal and modelKey determine the gesture list; simId carries the "SIM:" prefix
     * added in the constructor.
     */
    static final class DeviceModel {
        final String simId;

        final String displayName;

        final String category;

        final String brand;

        final String modelKey;

        final boolean universal;

        /**
         * Rebuilt from ButtonActions on every call rather than cached.
         */
        List<String> listGestures() {
            return ButtonActions.buildActions(category, universal, modelKey);
        }

        DeviceModel(String id, String displayName, String category, String brand, String model, boolean universal) {
            this.simId = "SIM:" + id;
            this.displayName = displayName;
            this.category = category;
            this.brand = brand;
            this.modelKey = model;
            this.universal = universal;
        }
    }
}
