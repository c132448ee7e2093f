/*
 * Declares an empty final class with no declared members.
 */
package com.lanvevio.jiplus;

public final class EmptyHolder3 {
}
