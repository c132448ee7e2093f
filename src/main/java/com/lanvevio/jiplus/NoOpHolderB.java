package com.lanvevio.jiplus;

/**
 * Empty final class with no members and no behaviour.
 */
public final class NoOpHolderB {
  // Intentionally empty.
}
