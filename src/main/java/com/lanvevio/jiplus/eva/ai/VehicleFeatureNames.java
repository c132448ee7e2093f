/*
 * Singleton holding a fixed set of ten vehicle feature names, including "all", that callers read
 * through INSTANCE.getFeatures().
 */
package com.lanvevio.jiplus.eva.ai;

import java.util.Set;

import kotlin.collections.SetsKt;

import org.jetbrains.annotations.NotNull;

/**
 * Vehicle feature names.
 */
public final class VehicleFeatureNames {
    @NotNull
    public static final VehicleFeatureNames INSTANCE = new VehicleFeatureNames();

    @NotNull
    private static final Set<String> features = SetsKt.setOf(new String[]{
            "charging",
            "speed",
            "gear",
            "battery",
            "lights",
            "climate",
            "windows",
            "seats",
            "drive_mode",
            "all"
    });

    private VehicleFeatureNames() {
    }

    /** Returns the set of vehicle feature names. */
    @NotNull
    public Set<String> getFeatures() {
        // Returns the same set instance on every call. It is built once from the ten literals when
        // the class loads.
        return features;
    }
}
