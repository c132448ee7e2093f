package com.lanvevio.jiplus;

/**
 * Declares no members and cannot be subclassed.
 * Final and empty: it declares no fields, methods or constructors.
 */
public final class Constants {}
