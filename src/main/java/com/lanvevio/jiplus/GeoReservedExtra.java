/*
 * Declares another empty final class that has no members at all.
 */
package com.lanvevio.jiplus;

public final class GeoReservedExtra {}
