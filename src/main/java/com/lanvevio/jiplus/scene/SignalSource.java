/*
 * Five-constant enum from VHAL through UNAVAILABLE; ENTRIES caches a read-only EnumEntries list of
 * values(), which getEntries returns.
 */
package com.lanvevio.jiplus.scene;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum SignalSource {
    VHAL,
    VHAL_PROBE,
    REFERENCE_SIGNAL,
    SYSTEM_EVENT_ONLY,
    UNAVAILABLE;

    private static final EnumEntries<SignalSource> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<SignalSource> getEntries() {
        return ENTRIES;
    }
}
