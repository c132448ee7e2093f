package com.lanvevio.jiplus;

/**
 * Final and empty: it declares no fields, methods or constructors.
 */
public final class Constants {}
