package com.lanvevio.jiplus;

/**
 * Holds no members and no behaviour.
 */
public final class EmptyMarker2 {
}
