package com.lanvevio.jiplus;

/**
 * Has no fields or methods; only the implicit constructor exists.
 */
public final class ReservedHolder {}
