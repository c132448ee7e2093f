package com.lanvevio.jiplus;

/**
 * Declares no members and holds neither state nor behaviour.
 */
public final class Placeholder {
}
