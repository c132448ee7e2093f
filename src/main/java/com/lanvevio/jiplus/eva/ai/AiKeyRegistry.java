package com.lanvevio.jiplus.eva.ai;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the set of valid AiKeys.
 */
public final class AiKeyRegistry {
    @NotNull
    public static final AiKeyRegistry INSTANCE = new AiKeyRegistry();

    private AiKeyRegistry() {
    }

    /** Returns the set of valid AiKeys (from CommandParser vehicle commands). */
    @NotNull
    public Set<String> getKeys() {
        // Delegates to CommandParser on every call, so the valid keys are exactly its current
        // vehicle commands.
        return CommandParser.INSTANCE.getVehicleCommands();
    }
}
