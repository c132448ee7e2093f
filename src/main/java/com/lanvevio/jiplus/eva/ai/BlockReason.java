/*
 * Four reasons an action can be blocked. getEntries returns an entry list built once from values()
 * when the class loads.
 */
package com.lanvevio.jiplus.eva.ai;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum BlockReason {

    BUSY,

    CONDITIONS,

    LIMITS,

    OTHER;

    private static final EnumEntries<BlockReason> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<BlockReason> getEntries() {
        return ENTRIES;
    }
}
