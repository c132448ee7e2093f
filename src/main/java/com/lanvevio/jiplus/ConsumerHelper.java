/*
 * Passes any object to a raw Consumer, bypassing generic type checks.
 */
package com.lanvevio.jiplus;

import java.util.function.Consumer;

public final class ConsumerHelper {
    public static void acceptValue(Consumer consumer, Object value) {
        consumer.accept(value);
    }
}
