/*
 * Provides a static configure hook whose body ignores all its arguments and returns immediately.
 */
package com.lanvevio.jiplus;

public final class UpgradeUtils {

    // 空实现，不做任何处理
    public static void configure(
            PickerKinds.OverlayCallback callback,
            int fotaVersion,
            int sotaVersion,
            int configureBaseVersion,
            int primaryNet
    ) {
    }
}
