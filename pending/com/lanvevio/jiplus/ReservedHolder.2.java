package com.lanvevio.jiplus;

/**
 * Has no members and declares no constructor.
 */
public final class ReservedHolder {}
