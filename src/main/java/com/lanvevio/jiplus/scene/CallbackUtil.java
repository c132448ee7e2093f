/*
 * Empty final class in the scene package, with no members declared.
 */
package com.lanvevio.jiplus.scene;

public final class CallbackUtil {
}
