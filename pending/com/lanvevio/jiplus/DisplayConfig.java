package com.lanvevio.jiplus;

public final class DisplayConfig {
    public static Bindings.Binding bindingFor(Features.Feature feature, String key) {
        // Always null; no feature or key has a binding here.
        return null;
    }

    public static boolean isEnabled(Features.Feature feature) {
        return feature.isEnabled();
    }
}
