/*
 * Two-constant enum separating persistent states from transient events; getEntries returns one
 * read-only EnumEntries list built from values().
 */
package com.lanvevio.jiplus.scene;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum EventKind {
    PERSISTENT_STATE,
    TRANSIENT_EVENT;

    private static final EnumEntries<EventKind> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<EventKind> getEntries() {
        return ENTRIES;
    }
}
