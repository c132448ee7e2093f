package com.lanvevio.jiplus;

/**
 * A type with no members, state or behaviour.
 */
public final class EmptyMarker {
}
