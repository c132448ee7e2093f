/*
 * A final class that declares no members at all.
 */
package com.lanvevio.jiplus.eva.ai;

public final class AiConstants {
}
