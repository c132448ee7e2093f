package com.lanvevio.jiplus;

/**
 * Final class with no members beyond the default constructor.
 * Has no fields or methods and cannot be subclassed.
 */
public final class EmptyPlaceholder {}
