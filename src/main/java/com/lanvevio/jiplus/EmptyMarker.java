package com.lanvevio.jiplus;

/**
 * Has no members, fields or behavior of its own.
 * A type with no members, state or behaviour.
 */
public final class EmptyMarker {
}
