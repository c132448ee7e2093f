/*
 * Offers static lookups on a DeviceRepository feature; isEnabled only delegates to the feature's
 * own isEnabled method.
 */
package com.lanvevio.jiplus;

public final class DisplayConfig {
    public static FunctionCatalog.Binding bindingFor(DeviceRepository feature, String key) {
        return null;
    }

    public static boolean isEnabled(DeviceRepository feature) {
        return feature.isEnabled();
    }
}
