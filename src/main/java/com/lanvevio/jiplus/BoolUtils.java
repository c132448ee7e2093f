/*
 * Evaluates a BooleanSupplier once and returns its result unchanged.
 */
package com.lanvevio.jiplus;

import java.util.function.BooleanSupplier;

public final class BoolUtils {
    public static boolean evaluate(BooleanSupplier supplier) {
        return supplier.getAsBoolean();
    }
}
