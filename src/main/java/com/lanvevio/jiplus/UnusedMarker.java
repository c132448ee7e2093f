/*
 * Declares an empty final class that has no fields, constructors or methods.
 */
package com.lanvevio.jiplus;

public final class UnusedMarker {}
