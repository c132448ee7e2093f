/*
 * Singleton giving list and lookup helpers over SeatZone.REGISTRY: all zone ids, the non-null
 * display codes, and known-code checks through byEventId and byDoorId.
 */
package com.lanvevio.jiplus.scene;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class CodeRegistry {
    @NotNull
    public static final CodeRegistry INSTANCE = new CodeRegistry();

    /**
     * One id per zone in registry iteration order, with the list pre-sized from the collection
     * size or 10.
     */
    @NotNull
    public final List<Integer> allIds() {
        Iterable<SeatZone> zones = SeatZone.REGISTRY.all();
        ArrayList<Integer> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(zones, 10));
        for (SeatZone zone : zones) {
            list.add(zone.getId());
        }
        return list;
    }

    /**
     * True when byEventId finds a zone for the code.
     */
    public final boolean isKnownCode(int code) {
        return SeatZone.REGISTRY.byEventId(code) != null;
    }

    /**
     * True when byDoorId finds a zone, even though the name mentions display codes.
     */
    public final boolean isKnownDisplayCode(int code) {
        return SeatZone.REGISTRY.byDoorId(code) != null;
    }

    /**
     * Zones whose display code is null are skipped, so this list can be shorter than allIds.
     */
    @NotNull
    public final List<Integer> validIds() {
        Iterable<SeatZone> zones = SeatZone.REGISTRY.all();
        ArrayList<Integer> list = new ArrayList<>();
        for (SeatZone zone : zones) {
            Integer displayCode = zone.getDisplayCode();
            if (displayCode != null) {
                list.add(displayCode);
            }
        }
        return list;
    }

    /**
     * The private constructor leaves INSTANCE as the only instance.
     */
    private CodeRegistry() {
    }
}
