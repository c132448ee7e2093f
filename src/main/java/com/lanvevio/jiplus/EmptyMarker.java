package com.lanvevio.jiplus;

/**
 * Has no members, fields or behavior of its own.
 */
public final class EmptyMarker {
}
