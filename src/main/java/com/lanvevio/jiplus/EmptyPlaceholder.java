package com.lanvevio.jiplus;

/**
 * Final class with no members beyond the default constructor.
 */
public final class EmptyPlaceholder {}
