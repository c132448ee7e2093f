/*
 * Declares only an empty final class with no members of its own.
 */
package com.lanvevio.jiplus;

public final class EmptyHolder7 {
}
