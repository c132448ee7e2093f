/*
 * Declares an empty final class that has no members.
 */
package com.lanvevio.jiplus;

public final class EmptyConfig {
}
