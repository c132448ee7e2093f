package com.lanvevio.jiplus;

/**
 * Declares no members and defines no behavior.
 */
public final class Placeholder {
}
