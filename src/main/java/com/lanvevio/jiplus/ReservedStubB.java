/*
 * An empty public final class with no fields or methods either.
 */
package com.lanvevio.jiplus;

public final class ReservedStubB {}
