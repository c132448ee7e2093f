/*
 * Declares an empty, final public class that has no members or behavior.
 */
package com.lanvevio.jiplus;

public final class Placeholder4 {}
