package com.lanvevio.jiplus;

/**
 * Has no fields or methods; only the implicit constructor exists.
 * Has no members and declares no constructor.
 */
public final class ReservedHolder {}
