package com.lanvevio.jiplus;

/**
 * Has no fields or methods and cannot be subclassed.
 */
public final class EmptyPlaceholder {}
