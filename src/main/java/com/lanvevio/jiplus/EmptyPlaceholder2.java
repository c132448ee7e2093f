/*
 * Empty final class with no members and no behavior.
 */
package com.lanvevio.jiplus;

public final class EmptyPlaceholder2 {
}
