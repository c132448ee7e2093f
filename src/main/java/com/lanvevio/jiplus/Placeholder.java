package com.lanvevio.jiplus;

/**
 * Declares no members and holds neither state nor behaviour.
 * Declares no members and defines no behavior.
 * Final class with no members; it cannot be subclassed.
 * Declares no members and cannot be subclassed.
 */
public final class Placeholder {
}
