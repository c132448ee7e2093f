/*
 * Works out which gesture names a button device offers and which configured keys it supports.
 * resolveActions prefers a simulated device's own list, otherwise builds one from the brand id and
 * then the saved kind; filterSupported trims configured keys to buttons present in that list.
 */
package com.lanvevio.jiplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ButtonActions {
    static List<String> resolveActions(DeviceRepository repo, String macAddress, String brand) {
        SimulatedDevices.DeviceModel device = SimulatedDevices.findDevice(macAddress);
        if (device != null) {
            return device.listGestures();
        }
        DeviceRepository.DeviceInfo saved = repo.findProfile(macAddress);
        String kind = saved == null ? "" : saved.kind;
        // With no saved profile kind is empty, so only the brand or the fixed address can produce
        // gestures.
        return buildActions(kind, "02:45:56:43:43:01".equals(macAddress), brand);
    }

    static List<String> buildActions(String kind, boolean mac, String brand) {
        List<String> ui = new ArrayList<>();
        if ("ulanzi_d100h".equals(brand)) {
            return DeviceConstants.buildButtonKeys();
        }
        if ("xiaomi_wireless_mcn001".equals(brand) || "mijia_ble_btsw1".equals(brand)) return new ArrayList<>(Arrays.asList("mi_1_click", "mi_1_double", "mi_1_long"));
        if ("xiaomi_magnetic_o635yz".equals(brand)) return new ArrayList<>(Arrays.asList("mi_1_click", "mi_1_long"));
        if (DeviceNameFormatter.isSupportedModel(brand)) {
            // The knob brand gets click, double and long on buttons 1–4 plus rotate on 5–9, 17
            // names; other supported models get 24 for buttons 1–8.
            int buttonCount = "mijia_mesh_knob".equals(brand) ? 4 : 8;
            for (int button = 1; button <= buttonCount; button++) {
                for (String base : new String[]{"click", "double", "long"}) ui.add("mi_" + button + "_" + base);
            }
            if ("mijia_mesh_knob".equals(brand)) {
                for (int button = 5; button <= 9; button++) ui.add("mi_" + button + "_rotate");
            }
            return ui;
        }
        // Brand checks run first; the fixed-address flag then outranks kind, and an unknown kind
        // returns an empty list.
        if (mac) ui.addAll(Arrays.asList("click", "long", "left", "right"));
        else if ("knob".equals(kind)) ui.addAll(Arrays.asList("click", "double", "long", "left", "right"));
        else if ("sticker".equals(kind)) ui.addAll(Arrays.asList("click", "double"));
        else if ("mi".equals(kind)) ui.add("sticker");
        return ui;
    }

    static boolean isMultiPress(List<String> actions) {
        // True for lists with click, left and right, such as the fixed-address and knob-kind
        // lists, but never when mi_7_click is present.
        return !actions.contains("mi_7_click") && actions.contains("click") && actions.contains("left") && actions.contains("right");
    }

    static List<String> resolveBindings(DeviceRepository repo, String macAddress, ActionConfig config, String configKey) {
        return filterSupported(config, configKey, resolveActions(repo, macAddress, repo.resolveBrand(macAddress)));
    }

    /**
     * Keeps the order of config.directSetKeys and drops names that are not keys of the grouped
     * actions.
     */
    static List<String> filterSupported(ActionConfig config, String configKey, List<String> actions) {
        List<String> visible = new ArrayList<>(config.directSetKeys(configKey));
        visible.retainAll(ActionUtil.groupByButton(actions).keySet());
        return visible;
    }
}
