/*
 * Offers a static report method whose body ignores its listener, JSON and topic.
 */
package com.lanvevio.jiplus;

public final class KnobEventDefaults {
    public static void report(EvccClient.KnobListener listener, String json, String topic) {
    }
}
