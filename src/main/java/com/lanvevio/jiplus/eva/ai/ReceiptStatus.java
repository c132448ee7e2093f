/*
 * Four receipt states. getEntries returns the EnumEntries list built once from values(), so every
 * call returns the same list instance.
 */
package com.lanvevio.jiplus.eva.ai;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum ReceiptStatus {

    SUBMITTED,

    REJECTED,

    STALE,

    UNCONFIRMED;

    private static final EnumEntries<ReceiptStatus> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<ReceiptStatus> getEntries() {
        return ENTRIES;
    }
}
